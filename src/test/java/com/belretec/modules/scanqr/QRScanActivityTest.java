package com.belretec.modules.scanqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;


import com.belretec.R;
import com.belretec.common.BaseActivity;
import com.belretec.modules.IntentHandlerActivity;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {
    /**
     * Sub-element 00, placed first inside every payee and reference template below.
     */
    private static final String RID = tlv("00", "A000000524");

    static String tlv(String tag, String value) {
        // The length is the value's character count, zero-padded to two digits, so values must
        // stay under 100 characters; tlv of 01 and 12 gives 010212.
        return tag + String.format("%02d", value.length()) + value;
    }

    /** A dynamic QR with the given elements between the format indicator and the CRC. */
    static String qr(String... elements) {
        return "000201" + tlv("01", "12") + String.join("", elements) + tlv("63", "1A2B");
    }

    private static String vpaQr(String... elements) {
        // Template 26 holds the address shop@bank in sub-element 01, and template 27 holds the
        // reference REF1. Elements 52, 53 and 59 give 5411, 356 and Shop, which the expected URI
        // shows as mc=5411, cu=INR and pn=Shop.
        return qr(tlv("26", RID + tlv("01", "shop@bank")), tlv("27", RID + tlv("01", "REF1")),
                String.join("", elements), tlv("52", "5411"), tlv("53", "356"), tlv("59", "Shop"));
    }

    private static ActivityController<QRScanActivity> start(boolean cameraGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent launch = new Intent(app, QRScanActivity.class).putExtra("mid", "M1").putExtra("merchantKey", "K1");
        // setup runs onCreate, which starts the scanner at once when CAMERA is already granted.
        return Robolectric.buildActivity(QRScanActivity.class, launch).setup();
    }

    /** Starts the screen and hands back the scan result as the scanner would. */
    private static QRScanActivity scan(String contents) {
        QRScanActivity activity = start(true).get();
        ShadowActivity shadow = shadowOf(activity);
        Intent scanner = shadow.getNextStartedActivity();
        // Answers the scanner with the SCAN_RESULT extra, as the scanner library would.
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        // Idling the main looper runs any work the activity posted after the result, before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intentData handed to the payment screen, or null when none was started. */
    private static String intentDataFor(String contents) {
        ShadowActivity.IntentForResult payment = shadowOf(scan(contents)).getNextStartedActivityForResult();
        // Null when the scan started no payment, as happens for content the activity rejects.
        return payment == null ? null : payment.intent.getStringExtra("intentData");
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void assertEmptyResult(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Back presses and failed scans close with RESULT_OK and empty strings, not with missing
        // extras.
        assertEquals("", shadow.getResultIntent().getStringExtra(BaseActivity.RESULT_STATUS));
        assertEquals("", shadow.getResultIntent().getStringExtra(BaseActivity.RESULT_RESPONSE));
    }

    @Test
    public void cameraIsAskedForThenTheQrScannerStarts() {
        QRScanActivity activity = start(false).get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The camera request uses code 1, which the simulated answers below must repeat.
        assertEquals(0x01, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Drops anything started during setup, so the denial check below sees only new activities.
        shadow.clearNextStartedActivities();

        activity.onRequestPermissionsResult(0x01, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());

        activity.onRequestPermissionsResult(0x01, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scanner = shadow.getNextStartedActivityForResult();
        // The scanner is limited to QR codes, keeps its orientation locked, and gives up after
        // 60000 ms, which is one minute.
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        assertEquals(text(R.string.yes_sdk_compatible_with_qr), scanner.intent.getStringExtra("PROMPT_MESSAGE"));
        assertEquals("QR_CODE", scanner.intent.getStringExtra("SCAN_FORMATS"));
        assertTrue(scanner.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", false));
        assertEquals(60000L, scanner.intent.getLongExtra("TIMEOUT", 0));
    }

    @Test
    public void upiUriIsPassedUnchangedToThePaymentScreen() {
        String uri = "upi://pay?pa=shop@bank&am=5";
        ShadowActivity.IntentForResult payment = shadowOf(scan(uri)).getNextStartedActivityForResult();
        // Payment is started for a result under 101, with mid and merchantKey copied from the
        // launch intent.
        assertEquals(101, payment.requestCode);
        assertEquals(IntentHandlerActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertEquals("M1", payment.intent.getStringExtra("mid"));
        assertEquals("K1", payment.intent.getStringExtra("merchantKey"));
        assertEquals(uri, payment.intent.getStringExtra("intentData"));
        assertTrue(payment.intent.getBooleanExtra("isQrRequestType", false));
        // A plain URI carries no isRemarkEditable flag, while converted QRs set it.
        assertFalse(payment.intent.hasExtra("isRemarkEditable"));
    }

    @Test
    public void emvQrBecomesUpiIntent() {
        String qr = vpaQr(tlv("54", "10.00"), tlv("62", tlv("08", "Groceries")));
        ShadowActivity.IntentForResult payment = shadowOf(scan(qr)).getNextStartedActivityForResult();
        assertEquals(101, payment.requestCode);
        assertEquals("M1", payment.intent.getStringExtra("mid"));
        // The expected order is pa, URL-encoded so that @ becomes %40, then tr, mc, am, cu, pn and
        // tn, then mam defaulting to 0.0, and url written as the text null when the QR has none.
        assertEquals("upi://pay?pa=shop%40bank&tr=REF1&mc=5411&am=10.00&cu=INR&pn=Shop&tn=Groceries&mam=0.0&url=null",
                payment.intent.getStringExtra("intentData"));
        // With the plain note Groceries, the remark is not editable.
        assertFalse(payment.intent.getBooleanExtra("isRemarkEditable", true));
        assertTrue(payment.intent.getBooleanExtra("isQrRequestType", false));
    }

    @Test
    public void payeeComesFromAccountOrAadhaarAndNeedsReferenceId() {
        // Element 08 holds an 11-character code followed by the account number; the expected payee
        // is 998877%40ABCD0123456.ifsc.npci, with the account before the @ and the code after it.
        String account = tlv("08", "ABCD0123456" + "998877");
        String ref = tlv("27", RID + tlv("01", "REF9"));
        String rest = tlv("52", "5411") + tlv("53", "356") + tlv("59", "Shop");
        assertTrue(intentDataFor(qr(account, ref, rest)).startsWith("upi://pay?pa=998877%40ABCD0123456.ifsc.npci&tr=REF9&"));

        String aadhaar = tlv("28", RID + tlv("01", "123412341234"));
        assertTrue(intentDataFor(qr(aadhaar, ref, rest)).startsWith("upi://pay?pa=123412341234%40aadhaar.npci&tr=REF9&"));

        // For an account payee without template 27 there is no reference id, so no payment starts
        // and invalid_orderno is shown, whereas the address payee in categoryCodeAndCurrencyRules
        // needs no 27.
        assertNull(intentDataFor(qr(account, rest)));
        assertEquals(text(R.string.invalid_orderno), latestDialogMessage());
    }

    @Test
    public void identityAccountAndMobileNumbersStayOutOfTheLog() {
        String ref = tlv("27", RID + tlv("01", "REF9")) + tlv("52", "5411") + tlv("53", "356");
        // The account, identity and mobile numbers reach the payment intent, checked here through
        // the account number, yet none of them may appear in any log message.
        assertTrue(intentDataFor(qr(tlv("08", "ABCD0123456" + "998877"), tlv("28", RID + tlv("01", "123412341234")),
                ref, tlv("62", tlv("02", "9876543210")))).contains("998877"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // (?s) lets the dot match line breaks, so multi-line messages are searched whole.
            assertFalse(item.msg, item.msg.matches("(?s).*(998877|123412341234|9876543210).*"));
        }
    }

    @Test
    public void categoryCodeAndCurrencyRules() {
        // Category 0000 is refused with invalid_mcccode.
        String qr = qr(tlv("26", RID + tlv("01", "a@b")), tlv("52", "0000"), tlv("53", "356"));
        assertNull(intentDataFor(qr));
        assertEquals(text(R.string.invalid_mcccode), latestDialogMessage());

        qr = qr(tlv("26", RID + tlv("01", "a@b")), tlv("52", "5411"), tlv("53", "840"));
        // Currency 840 passes through as its number, whereas 356 became INR.
        assertTrue(intentDataFor(qr).contains("&cu=840&"));
    }

    @Test
    public void notesAndAmountRules() {
        // The note ***Rent* loses its asterisks to become tn=Rent and leaves the remark editable;
        // with no element 54, the amount is 0.0.
        QRScanActivity activity = scan(vpaQr(tlv("62", tlv("08", "***Rent*"))));
        Intent payment = shadowOf(activity).getNextStartedActivity();
        String data = payment.getStringExtra("intentData");
        assertTrue(data, data.contains("&am=0.0&") && data.contains("&tn=Rent&") && data.endsWith("&mam=0.0&url=null"));
        assertTrue(payment.getBooleanExtra("isRemarkEditable", false));

        // Sub-element 02 of template 26 sets the minimum amount, shown as mam=5, while amount 20
        // stays as written; with no note, tn is empty.
        data = intentDataFor(qr(tlv("26", RID + tlv("01", "a@b") + tlv("02", "5")), tlv("52", "5411"),
                tlv("53", "356"), tlv("54", "20")));
        assertTrue(data, data.contains("&am=20&") && data.contains("&tn=&") && data.endsWith("&mam=5&url=null"));

        // A non-numeric amount starts no payment and shows the invalid-QR dialog.
        ShadowAlertDialog.reset();
        assertNull(intentDataFor(vpaQr(tlv("54", "ten"))));
        assertEquals(text(R.string.yes_sdk_invalid_qr), latestDialogMessage());
    }

    @Test
    public void unreadableQrShowsErrorAndGoBackReturnsEmptyResult() {
        // Empty text, plain text and a QR cut off right after element 01's length are all treated
        // as unreadable.
        for (String contents : new String[]{"", "hello", "0002010102"}) {
            ShadowAlertDialog.reset();
            QRScanActivity activity = scan(contents);
            // contents serves as the assertion message, naming the input that failed.
            assertEquals(contents, text(R.string.yes_sdk_invalid_qr), latestDialogMessage());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Pressing the dialog's button closes the screen with the empty result.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEmptyResult(activity);
        }
    }

    @Test
    public void cancelledScanClosesAndBackReturnsEmptyResult() {
        QRScanActivity activity = start(true).get();
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled scan that returns an empty Intent closes the screen as RESULT_CANCELED.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

        activity = start(true).get();
        // Back closes the screen with the empty result.
        activity.onBackPressed();
        assertEmptyResult(activity);

        activity = start(true).get();
        // The same cancellation with null data closes with RESULT_OK and empty strings instead.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEmptyResult(activity);
    }

    @Test
    public void paymentResultIsHandedBackToTheMerchantApp() {
        QRScanActivity activity = scan("upi://pay?pa=shop@bank");
        Intent paymentIntent = shadowOf(activity).getNextStartedActivity();
        // Runs the real payment screen on the intent the scan screen built, to take its result as
        // it comes.
        IntentHandlerActivity payment = Robolectric.buildActivity(IntentHandlerActivity.class, paymentIntent).setup().get();
        ShadowActivity paymentShadow = shadowOf(payment);

        // Feeding that result back should close the scan screen with status NOT_PAID and the
        // scanned URI as the response, both unchanged.
        shadowOf(activity).receiveResult(paymentIntent, paymentShadow.getResultCode(), paymentShadow.getResultIntent());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(IntentHandlerActivity.NOT_PAID, result.getStringExtra(BaseActivity.RESULT_STATUS));
        assertEquals("upi://pay?pa=shop@bank", result.getStringExtra(BaseActivity.RESULT_RESPONSE));
    }
}
