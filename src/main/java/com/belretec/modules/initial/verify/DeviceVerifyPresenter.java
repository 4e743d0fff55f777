/*
 * Runs the device-verification screen by reading SIM state from the SimStateManager singleton and
 * telling the VerifyView what to show. validateDevice checks the SIMs and hands a DeviceDetails to
 * the view. handleDeviceResponse stores a CheckDeviceResponse and fills the view from it.
 * submitSim, submitUpdate and submitSecurityAnswer all read that stored response, so
 * handleDeviceResponse has to run before them. The response steps branch on the pair of
 * deviceStatus and simStatus, compared ignoring case.
 */
package com.belretec.modules.initial.verify;

import android.os.Bundle;

import com.belretec.R;
import com.belretec.common.BasePresenter;
import com.belretec.common.SimStateManager;
import com.belretec.common.UpiConstants;
import com.belretec.common.data.models.SimData;
import com.belretec.common.data.models.request.DeviceDetails;
import com.belretec.common.data.models.response.CheckDeviceResponse;
import com.belretec.common.data.preferences.SharedPreferenceHelper;
import com.belretec.modules.initial.verify.VerifyContract.VerifyView;

public class DeviceVerifyPresenter extends BasePresenter {
    int simSlot = 0;
    VerifyView view;
    /**
     * Null until chooseSim runs; while it is null, submitSim shows an error instead of saving.
     */
    SimData selectedSim;
    private String tag = this.getClass().getSimpleName();
    /**
     * Set only by handleDeviceResponse; submitUpdate and submitSecurityAnswer read its status
     * fields, so they must not run before a response has been handled.
     */
    CheckDeviceResponse deviceResponse;

    public DeviceVerifyPresenter(VerifyView view) {
        this.view = view;
    }

    /**
     * Position 1 always picks the first SIM. Any other position picks the second SIM unless the
     * first is inactive, in which case the first is picked anyway; for example, position 2 with
     * both SIMs active gives the second SIM's data.
     */
    public void chooseSim(int position) {
        if (position == 1) selectedSim = SimStateManager.getInstance().getFirstSimData();
        else {
            if (!SimStateManager.getInstance().isFirstSimActive())
                selectedSim = SimStateManager.getInstance().getFirstSimData();
            else
                selectedSim = SimStateManager.getInstance().getSecondSimData();
        }
    }


    public void validateDevice() {

        if (!SimStateManager.getInstance().hasSimCard()) {
            view.showNoSimError();
        } else {

            // With a SIM present, none of these checks returns early: each failing one makes its
            // own view call, and sendDeviceDetails runs after all four.
            if (!SimStateManager.getInstance().isDualSim()) {
                view.onSingleSim();
            }
            if (!SimStateManager.getInstance().isSimReady()) {
                view.onSimNotReady();
            }

            if (!SimStateManager.getInstance().isFirstSimActive()) {
                view.onFirstSimInactive();
            }

            if (!SimStateManager.getInstance().isSecondSimActive()) {
                view.onSecondSimInactive();
            }
            sendDeviceDetails();
        }
    }

    private void sendDeviceDetails() {
        DeviceDetails deviceDetails = new DeviceDetails();

        // Covers single-SIM devices whatever their active state, and dual-SIM devices whose first
        // SIM is active; for the latter, the dual-SIM branch below sets the same first-SIM values
        // again.
        if (!SimStateManager.getInstance().isDualSim() || SimStateManager.getInstance().isFirstSimActive()) {
            deviceDetails.primarySimData = SimStateManager.getInstance().getFirstSimData();
            view.showFirstSimName(deviceDetails.primarySimData.careerName);

        }

        if (SimStateManager.getInstance().isDualSim()) {

            // Only here, with both SIMs active, are both careerName values shown and
            // showSimSelection called; no other branch sets secondarySimData.
            if (SimStateManager.getInstance().isFirstSimActive() && SimStateManager.getInstance().isSecondSimActive()) {

                deviceDetails.primarySimData = SimStateManager.getInstance().getFirstSimData();
                view.showFirstSimName(deviceDetails.primarySimData.careerName);
                deviceDetails.secondarySimData = SimStateManager.getInstance().getSecondSimData();
                view.showSecondSimName(deviceDetails.secondarySimData.careerName);
                view.showSimSelection();

            } else {

                if (SimStateManager.getInstance().isFirstSimActive()) {

                    deviceDetails.primarySimData = SimStateManager.getInstance().getFirstSimData();
                    view.showFirstSimName(deviceDetails.primarySimData.careerName);


                } else if (SimStateManager.getInstance().isSecondSimActive()) {

                    deviceDetails.primarySimData = SimStateManager.getInstance().getFirstSimData();
                    view.showSecondSimName(deviceDetails.primarySimData.careerName);

                } else {
                    deviceDetails.primarySimData = SimStateManager.getInstance().getFirstSimData();
                    view.showFirstSimName(deviceDetails.primarySimData.careerName);
                }

            }
        }
        // Every path above sets primarySimData from getFirstSimData, so the view always receives
        // details with that field filled.
        view.onDeviceDetails(deviceDetails);
    }

    public SimData getSelectedSim() {
        return selectedSim;
    }

    public void submitSim() {
        if (selectedSim == null) {
            view.showError(R.string.yes_sdk_selecte_sim);
        } else {
            // Only the chosen SIM's simStatePair is saved; the stored deviceResponse goes to the
            // view as it is, which is null if handleDeviceResponse has not run.
            SharedPreferenceHelper.getInstance().saveSimStatePair(selectedSim.simStatePair);
            view.onSimConfirmed(deviceResponse);
        }
    }

    public void proceedFirst() {
        view.onProceedFirst();
    }

    public void proceedSecond() {
        view.onProceedSecond();
    }

    /**
     * Acts on two pairs, "DR" with "SNN" and "DN" with "SNM"; any other pair is stored but changes
     * nothing in the view. Both paths read userInfo and its securityQuestion, so these must be
     * non-null for them.
     */
    public void handleDeviceResponse(CheckDeviceResponse deviceResponse) {
        this.deviceResponse = deviceResponse;
        if (deviceResponse.deviceStatus.equalsIgnoreCase("DR") && deviceResponse.simStatus.equalsIgnoreCase("SNN")) {
            view.showUserInfo();
            view.setTempVpa(deviceResponse.userInfo.tempVPA);
            view.setMobileNumber(deviceResponse.userInfo.mobileNumber);
            view.setInfoText(UpiConstants.DEVICE_INFO_TEXT);
            view.setSecurityQuestion(deviceResponse.userInfo.securityQuestion.question);
        } else if (deviceResponse.deviceStatus.equalsIgnoreCase("DN") && deviceResponse.simStatus.equalsIgnoreCase("SNM")) {
            view.showDeviceChangeView();
            view.showUserInfo();
            view.hideInfoText();
            view.setTempVpa(deviceResponse.userInfo.tempVPA);
            view.setMobileNumber(deviceResponse.userInfo.mobileNumber);
            view.setSecurityQuestion(deviceResponse.userInfo.securityQuestion.question);
            view.showSecurityAnswerInput();
        }
    }

    /**
     * Uses the same two pairs as handleDeviceResponse: the first continues registration with the
     * stored response, the second only shows the answer input again, and any other pair does
     * nothing.
     */
    public void submitUpdate() {
        if (deviceResponse.deviceStatus.equalsIgnoreCase("DR") && deviceResponse.simStatus.equalsIgnoreCase("SNN")) {
            view.continueRegistration(deviceResponse);
        } else if (deviceResponse.deviceStatus.equalsIgnoreCase("DN") && deviceResponse.simStatus.equalsIgnoreCase("SNM")) {
            view.showSecurityAnswerInput();
        }
    }

    public void submitSecurityAnswer() {

        if (deviceResponse.deviceStatus.equalsIgnoreCase("DR") && deviceResponse.simStatus.equalsIgnoreCase("SNN")) {
            // For the first pair, the mobile number comes from user input and must be non-empty
            // and exactly 10 characters, and then the answer must be non-empty; a 9-character
            // number stops at the length check with its own error.
            if (view.getMobileNumberInput().isEmpty()) {
                view.showError(R.string.yes_sdk_invalid_mobilNo);
                return;
            }
            if (view.getMobileNumberInput().length() != 10) {
                view.showError(R.string.yes_sdk_enter_valid_mobileno);
                return;
            }
            if (view.getSecurityAnswerInput().isEmpty()) {
                view.showError(R.string.yes_sdk_invalid_answer);
                return;
            }

            String updateType = "M";

            Bundle bundle = new Bundle();
            bundle.putString("mobileNo", view.getMobileNumberInput());
            bundle.putString("updateType", updateType);
            // The question id is turned into a string by concatenation, so an id of 3 is sent as
            // "3".
            bundle.putString("secretQuestionId", deviceResponse.userInfo.securityQuestion.id + "");
            bundle.putString("secretAns", view.getSecurityAnswerInput());
            // add1 to add8 go out empty and add9 and add10 as "NA", the same in both branches.
            bundle.putString("add1", "");
            bundle.putString("add2", "");
            bundle.putString("add3", "");
            bundle.putString("add4", "");
            bundle.putString("add5", "");
            bundle.putString("add6", "");
            bundle.putString("add7", "");
            bundle.putString("add8", "");
            bundle.putString("add9", "NA");
            bundle.putString("add10", "NA");
            view.submitUpdateRequest(bundle);

        } else {

            // Every pair other than the first lands here, not only the second one; only the answer
            // is checked, and the mobile number is taken from the response instead of the input.
            if (view.getSecurityAnswerInput().isEmpty()) {
                view.showError(R.string.yes_sdk_invalid_answer);
                return;
            }

            String updateType="";

            // An addInfo1 of "I", ignoring case, gives updateType "I"; any other value gives "D".
            if (deviceResponse.addInfo.addInfo1.equalsIgnoreCase("I"))
                updateType = "I";
            else
                updateType = "D";

            Bundle bundle = new Bundle();
            bundle.putString("mobileNo", deviceResponse.userInfo.mobileNumber);
            bundle.putString("updateType", updateType);
            bundle.putString("secretQuestionId", deviceResponse.userInfo.securityQuestion.id + "");
            bundle.putString("secretAns", view.getSecurityAnswerInput());
            bundle.putString("add1", "");
            bundle.putString("add2", "");
            bundle.putString("add3", "");
            bundle.putString("add4", "");
            bundle.putString("add5", "");
            bundle.putString("add6", "");
            bundle.putString("add7", "");
            bundle.putString("add8", "");
            bundle.putString("add9", "NA");
            bundle.putString("add10", "NA");
            view.submitUpdateRequest(bundle);
        }

    }
}
