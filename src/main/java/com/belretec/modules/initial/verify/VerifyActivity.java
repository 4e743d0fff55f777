/*
 * Runs the SIM and device check against the bank once READ_PHONE_STATE is granted, either at once
 * or in onRequestPermissionsResult, by creating DeviceVerifyPresenter and calling validateDevice.
 * The presenter then drives this screen through the VerifyView methods, which append messages,
 * reveal the SIM choice, the proceed buttons and the user panel, and fill in texts. Every click
 * goes back to the presenter. The device details the presenter hands over are sent to
 * BankServer.checkDevice here, and the answer is passed straight back to handleDeviceResponse.
 */
package com.belretec.modules.initial.verify;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belretec.R;
import com.belretec.common.BaseActivity;
import com.belretec.common.data.models.request.DeviceDetails;
import com.belretec.common.data.models.response.CheckDeviceResponse;
import com.belretec.common.data.remote.BankServer;
import com.belretec.modules.initial.verify.VerifyContract.VerifyView;

/**
 * The SIM and device verification screen. Once READ_PHONE_STATE is granted it checks the device
 * through DeviceVerifyPresenter, and it closes with RESULT_OK when the SIM is confirmed or the
 * registration can go on.
 */
public class VerifyActivity extends BaseActivity implements VerifyView {
    /**
     * Request code that matches the permission answer to this screen's own request.
     */
    private static final int PHONE_STATE_REQUEST = 0x02;
    /**
     * Created only in startVerification; the click listeners read this field at click time rather
     * than capturing it, so they use whichever presenter exists when clicked.
     */
    private DeviceVerifyPresenter presenter;
    private TextView message;
    private View simSelection;
    private TextView firstSim;
    private TextView secondSim;
    private Button proceedFirst;
    private Button proceedSecond;
    private View userInfo;
    private TextView tempVpa;
    private TextView mobileNumber;
    private TextView infoText;
    private TextView securityQuestion;
    private EditText mobileNumberInput;
    private EditText securityAnswerInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        message = findViewById(R.id.verify_message);
        simSelection = findViewById(R.id.verify_sim_selection);
        firstSim = findViewById(R.id.verify_first_sim);
        secondSim = findViewById(R.id.verify_second_sim);
        proceedFirst = findViewById(R.id.verify_proceed_first);
        proceedSecond = findViewById(R.id.verify_proceed_second);
        userInfo = findViewById(R.id.verify_user_info);
        tempVpa = findViewById(R.id.verify_temp_vpa);
        mobileNumber = findViewById(R.id.verify_mobile_number);
        infoText = findViewById(R.id.verify_info_text);
        securityQuestion = findViewById(R.id.verify_security_question);
        mobileNumberInput = findViewById(R.id.verify_mobile_number_input);
        securityAnswerInput = findViewById(R.id.verify_security_answer_input);

        // SIM choices reach the presenter as 1 and 2, not as the 0-based slot indices.
        firstSim.setOnClickListener(v -> presenter.chooseSim(1));
        secondSim.setOnClickListener(v -> presenter.chooseSim(2));
        findViewById(R.id.verify_confirm_sim).setOnClickListener(v -> presenter.submitSim());
        proceedFirst.setOnClickListener(v -> presenter.proceedFirst());
        proceedSecond.setOnClickListener(v -> presenter.proceedSecond());
        findViewById(R.id.verify_continue).setOnClickListener(v -> presenter.submitUpdate());
        findViewById(R.id.verify_submit).setOnClickListener(v -> presenter.submitSecurityAnswer());

        // With the permission already granted, verification starts now; otherwise it waits for
        // onRequestPermissionsResult.
        if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST)) {
            startVerification();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_STATE_REQUEST) {
            // A single denial stops here with no message and no presenter.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            startVerification();
        }
    }

    private void startVerification() {
        presenter = new DeviceVerifyPresenter(this);
        presenter.validateDevice();
    }

    /**
     * Messages accumulate one per line, so with no SIM the view reads the verify_no_sim text
     * followed by a line break, and several notices can stack up.
     */
    private void showMessage(int text) {
        message.append(getString(text) + "\n");
    }

    @Override
    public void showNoSimError() {
        showMessage(R.string.verify_no_sim);
    }

    @Override
    public void onSingleSim() {
        showMessage(R.string.verify_single_sim);
    }

    @Override
    public void onSimNotReady() {
        showMessage(R.string.verify_sim_not_ready);
    }

    @Override
    public void onFirstSimInactive() {
        showMessage(R.string.verify_first_sim_inactive);
        // With the first SIM inactive, only the second SIM can go on, so its proceed button is
        // revealed; the mirror case below reveals the first.
        proceedSecond.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSecondSimInactive() {
        showMessage(R.string.verify_second_sim_inactive);
        proceedFirst.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFirstSimName(String name) {
        firstSim.setText(name);
        // The button label comes from the verify_proceed_with format string, with the carrier name
        // as its argument.
        proceedFirst.setText(getString(R.string.verify_proceed_with, name));
    }

    @Override
    public void showSecondSimName(String name) {
        secondSim.setText(name);
        proceedSecond.setText(getString(R.string.verify_proceed_with, name));
    }

    @Override
    public void showSimSelection() {
        simSelection.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceDetails(DeviceDetails deviceDetails) {
        // checkDevice returns its answer directly, so the calling thread waits for the check
        // before the presenter handles the response.
        presenter.handleDeviceResponse(BankServer.checkDevice(deviceDetails));
    }

    @Override
    public void showError(int message) {
        // message is a string resource id; the tests compare the toast with getString of that id.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSimConfirmed(CheckDeviceResponse deviceResponse) {
        // Closes with RESULT_OK and no result intent.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onProceedFirst() {
        // This follows the same path as tapping a SIM and then confirming: the choice must be set
        // before submitSim, which toasts instead when no SIM is chosen.
        presenter.chooseSim(1);
        presenter.submitSim();
    }

    @Override
    public void onProceedSecond() {
        presenter.chooseSim(2);
        presenter.submitSim();
    }

    @Override
    public void showUserInfo() {
        userInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDeviceChangeView() {
        showMessage(R.string.verify_device_changed);
    }

    @Override
    public void setTempVpa(String tempVpa) {
        this.tempVpa.setText(tempVpa);
    }

    @Override
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber.setText(mobileNumber);
    }

    @Override
    public void setInfoText(String infoText) {
        this.infoText.setText(infoText);
    }

    @Override
    public void hideInfoText() {
        // GONE takes the notice out of the layout, as happens for a changed device.
        infoText.setVisibility(View.GONE);
    }

    @Override
    public void setSecurityQuestion(String question) {
        securityQuestion.setText(question);
    }

    @Override
    public void showSecurityAnswerInput() {
        securityAnswerInput.setVisibility(View.VISIBLE);
        // Focus moves to the answer field, so typing goes straight there.
        securityAnswerInput.requestFocus();
    }

    @Override
    public void continueRegistration(CheckDeviceResponse deviceResponse) {
        // Registration goes on in the calling app; this screen only closes with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public String getMobileNumberInput() {
        // Returns the raw typed text, which may be empty.
        return mobileNumberInput.getText().toString();
    }

    @Override
    public String getSecurityAnswerInput() {
        return securityAnswerInput.getText().toString();
    }

    @Override
    public void submitUpdateRequest(Bundle bundle) {
        // The update request is sent before the screen closes, and the result code is set before
        // finish so the caller sees RESULT_OK.
        BankServer.updateDevice(bundle);
        setResult(RESULT_OK);
        finish();
    }
}
