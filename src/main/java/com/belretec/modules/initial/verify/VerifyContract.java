/*
 * View side of the verify screen, implemented by VerifyActivity and handed to
 * DeviceVerifyPresenter in its constructor. Its methods append messages, reveal panels, fill texts
 * and read the two inputs. In VerifyActivity, onDeviceDetails and submitUpdateRequest are where
 * the bank server is called, and onSimConfirmed, continueRegistration and submitUpdateRequest each
 * close the screen.
 */
package com.belretec.modules.initial.verify;

import android.os.Bundle;

import com.belretec.common.data.models.request.DeviceDetails;
import com.belretec.common.data.models.response.CheckDeviceResponse;

public interface VerifyContract {

    interface VerifyView {
        void showNoSimError();

        void onSingleSim();

        void onSimNotReady();

        void onFirstSimInactive();

        void onSecondSimInactive();

        void showFirstSimName(String name);

        void showSecondSimName(String name);

        void showSimSelection();

        void onDeviceDetails(DeviceDetails deviceDetails);

        /**
         * Takes a string resource id, not the text itself.
         */
        void showError(int message);

        void onSimConfirmed(CheckDeviceResponse deviceResponse);

        void onProceedFirst();

        void onProceedSecond();

        void showUserInfo();

        void showDeviceChangeView();

        void setTempVpa(String tempVpa);

        void setMobileNumber(String mobileNumber);

        void setInfoText(String infoText);

        void hideInfoText();

        void setSecurityQuestion(String question);

        void showSecurityAnswerInput();

        void continueRegistration(CheckDeviceResponse deviceResponse);

        String getMobileNumberInput();

        String getSecurityAnswerInput();

        void submitUpdateRequest(Bundle bundle);
    }
}
