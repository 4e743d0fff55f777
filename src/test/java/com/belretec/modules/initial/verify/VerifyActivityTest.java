/*
 * Drives VerifyActivity end to end under Robolectric, using shadowed telephony services and a
 * BankServer whose canned answer and last requests the tests set and read. Each test builds a
 * phone with two ready slots and chosen active subscriptions, grants READ_PHONE_STATE, and starts
 * the screen. It then checks messages, visible panels, the saved SIM pair, toasts, the update
 * request and the closing result. Together the tests pin down how the device and SIM status codes
 * and addInfo1 choose between continuing and asking for the security answer, and which fields the
 * update request carries.
 */
package com.belretec.modules.initial.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belretec.R;
import com.belretec.common.UpiConstants;
import com.belretec.common.data.models.request.DeviceDetails;
import com.belretec.common.data.models.response.CheckDeviceResponse;
import com.belretec.common.data.remote.BankServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    /**
     * The shadowed application whose system services and preferences file the activity under test
     * also uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetBankServer() {
        // BankServer keeps static state, so each test starts with no canned answer and no recorded
        // requests.
        BankServer.answerWith(null);
        BankServer.lastDeviceDetails = null;
        BankServer.lastUpdateRequest = null;
    }

    /** A phone with two slots, each holding a ready SIM, and these active subscriptions. */
    private void phoneWith(SubscriptionInfo... active) {
        // Both slots read as ready whatever subscriptions are active, so an inactive SIM shows up
        // only as missing from the active list.
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setPhoneCount(2);
        telephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony.setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(active);
    }

    private static SubscriptionInfo sim(int slot, int id, String carrier) {
        // Only slot, id and carrier are set; they become SimData's careerName and its slot_id
        // pair, so slot 1 with id 12 yields 1_12.
        return SubscriptionInfoBuilder.newBuilder().setSimSlotIndex(slot).setId(id).setCarrierName(carrier).buildSubscriptionInfo();
    }

    private VerifyActivity start() {
        // Granting before setup lets onCreate start verification directly, without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup runs create, start and resume, so the device check has already happened when this
        // returns.
        return Robolectric.buildActivity(VerifyActivity.class).setup().get();
    }

    /**
     * Builds a server answer with fixed user info; the tests vary only the two status codes and
     * addInfo1.
     */
    private static CheckDeviceResponse answer(String deviceStatus, String simStatus, String addInfo1) {
        CheckDeviceResponse response = new CheckDeviceResponse();
        response.deviceStatus = deviceStatus;
        response.simStatus = simStatus;
        response.userInfo = new CheckDeviceResponse.UserInfo();
        response.userInfo.tempVPA = "temp@bank";
        response.userInfo.mobileNumber = "9876543210";
        response.userInfo.securityQuestion = new CheckDeviceResponse.SecurityQuestion();
        // Id 7 later appears in the update request as the text 7.
        response.userInfo.securityQuestion.id = 7;
        response.userInfo.securityQuestion.question = "First school?";
        response.addInfo = new CheckDeviceResponse.AddInfo();
        response.addInfo.addInfo1 = addInfo1;
        return response;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * Reads the same file and key that SharedPreferenceHelper writes, returning null while nothing
     * has been saved.
     */
    private String savedSimStatePair() {
        return app.getSharedPreferences("upi_sdk_preferences", Context.MODE_PRIVATE).getString("sim_state_pair", null);
    }

    /**
     * A closed screen is one that is finishing with RESULT_OK; the result intent itself is not
     * checked here.
     */
    private static void assertClosedWithOk(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void phoneStateIsAskedForThenNoSimShowsOnlyTheError() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setPhoneCount(2);
        // With both slots absent, the screen should show only the no-SIM message and never reach
        // the server.
        telephony.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        telephony.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        // Permission is not granted here, so onCreate only asks for it and shows nothing.
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertEquals("", text(activity, R.id.verify_message));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Simulates the user granting the request; the activity then starts verification by
        // itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.verify_no_sim) + "\n", text(activity, R.id.verify_message));
        // No device details reached BankServer, so the check stopped before onDeviceDetails.
        assertNull(BankServer.lastDeviceDetails);
    }

    @Test
    public void twoActiveSimsOfferTheChoiceAndSendBoth() {
        // With both SIMs active, no message is added, the choice panel shows both carrier names,
        // and both SIMs go to the server as primary and secondary.
        phoneWith(sim(0, 11, "Airtel"), sim(1, 12, "Jio"));
        VerifyActivity activity = start();
        assertEquals("", text(activity, R.id.verify_message));
        assertTrue(shown(activity, R.id.verify_sim_selection));
        assertEquals("Airtel", text(activity, R.id.verify_first_sim));
        assertEquals("Jio", text(activity, R.id.verify_second_sim));
        DeviceDetails details = BankServer.lastDeviceDetails;
        assertEquals("Airtel", details.primarySimData.careerName);
        assertEquals("Jio", details.secondarySimData.careerName);
        // BankServer has no canned answer here, and the user panel stays hidden.
        assertFalse(shown(activity, R.id.verify_user_info));
    }

    @Test
    public void inactiveSimIsNoticedAndTheOtherProceeds() {
        // Only slot 1 is active, so the first SIM counts as inactive while the lone active SIM is
        // sent as primary.
        phoneWith(sim(1, 12, "Jio"));
        VerifyActivity activity = start();
        assertEquals(app.getString(R.string.verify_first_sim_inactive) + "\n", text(activity, R.id.verify_message));
        assertFalse(shown(activity, R.id.verify_sim_selection));
        assertFalse(shown(activity, R.id.verify_proceed_first));
        assertTrue(shown(activity, R.id.verify_proceed_second));
        assertEquals(app.getString(R.string.verify_proceed_with, "Jio"), text(activity, R.id.verify_proceed_second));
        assertEquals("Jio", BankServer.lastDeviceDetails.primarySimData.careerName);
        assertNull(BankServer.lastDeviceDetails.secondarySimData);

        click(activity, R.id.verify_proceed_second);
        // Proceeding with the second SIM saves slot 1 and id 12 as 1_12 and closes the screen.
        assertEquals("1_12", savedSimStatePair());
        assertClosedWithOk(activity);
    }

    @Test
    public void submittingSimNeedsAChoiceThenSavesItsStatePair() {
        phoneWith(sim(0, 11, "Airtel"), sim(1, 12, "Jio"));
        VerifyActivity activity = start();
        // Confirming before choosing only toasts yes_sdk_selecte_sim; nothing is saved and the
        // screen stays open.
        click(activity, R.id.verify_confirm_sim);
        assertEquals(app.getString(R.string.yes_sdk_selecte_sim), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(savedSimStatePair());

        click(activity, R.id.verify_second_sim);
        click(activity, R.id.verify_confirm_sim);
        // Choice 2 maps to the second active subscription, so its slot 1 and id 12 are saved.
        assertEquals("1_12", savedSimStatePair());
        assertClosedWithOk(activity);
    }

    @Test
    public void registeredDeviceShowsUserAndContinues() {
        phoneWith(sim(0, 11, "Airtel"));
        BankServer.answerWith(answer("DR", "SNN", "I"));
        VerifyActivity activity = start();
        assertTrue(shown(activity, R.id.verify_user_info));
        assertEquals("temp@bank", text(activity, R.id.verify_temp_vpa));
        assertEquals("9876543210", text(activity, R.id.verify_mobile_number));
        assertEquals(UpiConstants.DEVICE_INFO_TEXT, text(activity, R.id.verify_info_text));
        assertTrue(shown(activity, R.id.verify_info_text));
        assertEquals("First school?", text(activity, R.id.verify_security_question));

        click(activity, R.id.verify_continue);
        assertClosedWithOk(activity);
        // Continuing on a registered device sends no update request.
        assertNull(BankServer.lastUpdateRequest);
    }

    @Test
    public void changedDeviceAsksTheSecurityAnswer() {
        for (String[] addInfoAndType : new String[][]{{"i", "I"}, {"X", "D"}}) {
            phoneWith(sim(0, 11, "Airtel"));
            // DN with SNM is the changed-device case, which hides the registered-device notice and
            // focuses the answer field.
            BankServer.answerWith(answer("DN", "SNM", addInfoAndType[0]));
            VerifyActivity activity = start();
            assertTrue(text(activity, R.id.verify_message).contains(app.getString(R.string.verify_device_changed)));
            assertTrue(shown(activity, R.id.verify_user_info));
            assertFalse(shown(activity, R.id.verify_info_text));
            assertEquals("First school?", text(activity, R.id.verify_security_question));
            assertTrue(activity.findViewById(R.id.verify_security_answer_input).isFocused());

            click(activity, R.id.verify_submit);
            // An empty answer is refused with a toast, and nothing is sent.
            assertEquals(app.getString(R.string.yes_sdk_invalid_answer), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            type(activity, R.id.verify_security_answer_input, "Hill School");
            click(activity, R.id.verify_submit);
            Bundle request = BankServer.lastUpdateRequest;
            // The request is a Bundle of strings: question id 7 arrives as the text 7, the
            // server's mobile number is used, and add10 is NA.
            assertEquals(addInfoAndType[1], request.getString("updateType"));
            assertEquals("9876543210", request.getString("mobileNo"));
            assertEquals("7", request.getString("secretQuestionId"));
            assertEquals("Hill School", request.getString("secretAns"));
            assertEquals("NA", request.getString("add10"));
            assertClosedWithOk(activity);
        }
    }

    @Test
    public void registeredDeviceSecurityAnswerChecksNumberAndAnswer() {
        phoneWith(sim(0, 11, "Airtel"));
        BankServer.answerWith(answer("DR", "SNN", "I"));
        VerifyActivity activity = start();
        // On a registered device the typed mobile number is checked before the answer. Empty gives
        // yes_sdk_invalid_mobilNo, five digits give yes_sdk_enter_valid_mobileno, and only once a
        // ten-digit number is typed does the empty answer get yes_sdk_invalid_answer.
        click(activity, R.id.verify_submit);
        assertEquals(app.getString(R.string.yes_sdk_invalid_mobilNo), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.verify_mobile_number_input, "98765");
        click(activity, R.id.verify_submit);
        assertEquals(app.getString(R.string.yes_sdk_enter_valid_mobileno), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.verify_mobile_number_input, "9123456789");
        click(activity, R.id.verify_submit);
        assertEquals(app.getString(R.string.yes_sdk_invalid_answer), ShadowToast.getTextOfLatestToast());
        assertNull(BankServer.lastUpdateRequest);

        type(activity, R.id.verify_security_answer_input, "Hill School");
        click(activity, R.id.verify_submit);
        // The request carries updateType M with the typed number, not the one the server returned.
        assertEquals("M", BankServer.lastUpdateRequest.getString("updateType"));
        assertEquals("9123456789", BankServer.lastUpdateRequest.getString("mobileNo"));
        assertClosedWithOk(activity);
    }
}
