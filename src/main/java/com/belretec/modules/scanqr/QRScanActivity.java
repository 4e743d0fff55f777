package com.belretec.modules.scanqr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belretec.R;
import com.belretec.common.AppLogger;
import com.belretec.common.BaseActivity;
import com.belretec.common.UpiConstants;
import com.belretec.common.dialog.DialogCallback;
import com.belretec.common.dialog.DialogUtils;
import com.belretec.common.data.models.PayeeDetails;
import com.belretec.common.data.models.TransactDetail;
import com.belretec.modules.IntentHandlerActivity;

public class QRScanActivity extends BaseActivity {
    private static final String LOG_TAG = QRScanActivity.class.getSimpleName();
    /**
     * Copied from the launching intent and passed on unchanged in both kinds of bundle sent to
     * IntentHandlerActivity.
     */
    private String merchantId;
    private String merchantKey;
    private TransactDetail transactDetail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        merchantId = getIntent().getStringExtra("mid");
        merchantKey = getIntent().getStringExtra("merchantKey");

        requestCameraPermission();
        transactDetail = new TransactDetail();

    }

    private void requestCameraPermission() {
        // When this returns false, starting the scanner is left to onRequestPermissionsResult
        // under the same request code 0x01.
        if (checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, 0x01)) {
            startQrScanner();
        }
    }

    private void startQrScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getResources().getString(R.string.yes_sdk_compatible_with_qr));
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientationLocked(true); // default is false i.e all possibles screen orientations
        // Scanning stops after 60000 ms, that is, one minute.
        integrator.setTimeout(60000);
        integrator.initiateScan();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single denial returns without starting the scanner; the scanner starts only when every
        // result is a grant and there is one result per requested permission.
        if (requestCode == 0x01) {

            for (int i = 0; i <= grantResults.length - 1; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }

            if (permissions.length == grantResults.length) {
                startQrScanner();
            }
        }
    }

    /**
     * Also counts the literal text "null", in any letter case, as blank.
     */
    public boolean isBlank(String val) {
        if (val == null || val.isEmpty() || val.equals("") || val.equalsIgnoreCase("null")) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back ends the activity through finishWithResult with two empty strings;
        // super.onBackPressed is not called.
        finishWithResult(
                "", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult");
        // 101 is the request code used to start IntentHandlerActivity; only its successful result
        // that carries data goes to onPaymentResult.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            onPaymentResult(bundle);
        } else {
            // A result without data, from either activity, ends with an empty result.
            if (data == null) {
                finishWithResult(
                        "", "");
            } else {
                // parseActivityResult returns null when the request code is not the scanner's own,
                // and that leads to the invalid-QR dialog below.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (result != null) {
                    // Null contents mean the scan ended without a code, and the activity finishes
                    // without calling finishWithResult.
                    if (null == result.getContents()) {
                        finish();
                    } else {
                        String qrString = result.getContents();
                        AppLogger.log(LOG_TAG, "qrString : " + qrString);
                        UpiQrParser upiQrParser = new UpiQrParser();

                        // Rejects blank strings and strings that start neither with
                        // UpiConstants.UPI_SCHEME nor with the "000201" header that isUpiQr looks
                        // for.
                        if (isBlank(qrString) || (!qrString.startsWith(UpiConstants.UPI_SCHEME) && !upiQrParser.isUpiQr(qrString))) {
                            showErrorDialog(R.string.yes_sdk_invalid_qr);
                        } else {
                            try {
                                // A scheme string is forwarded untouched; a tag-length-value
                                // string is first rebuilt into a pay URI.
                                if (qrString.startsWith(UpiConstants.UPI_SCHEME)) {
                                    openPaymentIntent(qrString);
                                } else if (upiQrParser.isUpiQr(qrString)) {
                                    buildUpiPaymentIntent(qrString);
                                } else {
                                    showErrorDialog(R.string.yes_sdk_invalid_qr);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showErrorDialog(R.string.yes_sdk_invalid_qr);
                                finish();
                            }

                        }
                    }
                } else {
                    showErrorDialog(R.string.yes_sdk_invalid_qr);
                }
            }
        }
    }

    /**
     * Sends the scanned string itself as intentData with isQrRequestType set; unlike
     * buildUpiPaymentIntent, it adds no isRemarkEditable flag.
     */
    private void openPaymentIntent(String qrString) {
        Bundle bundle = new Bundle();
        bundle.putString("mid", this.merchantId);
        bundle.putString("merchantKey", this.merchantKey);
        bundle.putString("intentData", qrString);
        bundle.putBoolean("isQrRequestType", true);
        Intent intent = new Intent(this.getApplicationContext(), IntentHandlerActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 101);
    }

    /**
     * A parse failure shows the invalid-QR dialog, and so does any later exception, such as a
     * non-numeric amount.
     */
    private void buildUpiPaymentIntent(String qrString) {
        try {
            UpiQrParser upiQrParser = new UpiQrParser();
            try{
                upiQrParser.parseQrString(qrString.trim());
                AppLogger.dump(upiQrParser);
            }catch (Exception ex){
                showErrorDialog(R.string.yes_sdk_invalid_qr);
                return;
            }

            // A fresh TransactDetail replaces the one made in onCreate, so nothing from an earlier
            // scan carries over.
            transactDetail = new TransactDetail();
            PayeeDetails payeeDetails = new PayeeDetails();
            // Payee is taken from the VPA, else the account number, else the Aadhaar number
            if (upiQrParser.vpa != null && !upiQrParser.vpa.isEmpty() && !upiQrParser.vpa.equalsIgnoreCase("null")) {
                payeeDetails.vpaType = "VA";
                payeeDetails.virtualAddress = upiQrParser.vpa;
            } else if (upiQrParser.accountNumber != null && !upiQrParser.accountNumber.isEmpty() && !upiQrParser.accountNumber.equalsIgnoreCase("null")) {
                payeeDetails.vpaType = "AC";
                payeeDetails.virtualAddress = upiQrParser.accountNumber + "@" + upiQrParser.ifsc + ".ifsc.npci";
                payeeDetails.accountNo = upiQrParser.accountNumber;
                payeeDetails.ifsc = upiQrParser.ifsc;
                // Account and aadhaarNo payees need a refId, which comes from tag 27 sub-tag 01; a
                // VPA payee does not.
                if (upiQrParser.refId == null) {
                    showErrorDialog(R.string.invalid_orderno);
                    return;
                }
            } else if (upiQrParser.aadhaarNo != null && !upiQrParser.aadhaarNo.isEmpty() && !upiQrParser.aadhaarNo.equalsIgnoreCase("null")) {
                payeeDetails.vpaType = "AA";
                payeeDetails.virtualAddress = upiQrParser.aadhaarNo + "@aadhaar.npci";
                payeeDetails.aadharNo = upiQrParser.aadhaarNo;
                if (upiQrParser.refId == null) {
                    showErrorDialog(R.string.invalid_orderno);
                    return;
                }
            }


            // A merchantCategoryCode of "0000" is refused. A QR without tag 52 leaves the field
            // null, the call here throws, and the outer catch turns that into the invalid-QR
            // dialog.
            if (upiQrParser.merchantCategoryCode.equalsIgnoreCase("0000")) {
                showErrorDialog(R.string.invalid_mcccode);
                return;
            } else {
                transactDetail.amount = upiQrParser.amount;
            }


            // "356" is the numeric currency code for Indian rupees and is turned into "INR"; any
            // other code is passed on as it stands.
            if (upiQrParser.currencyCode.equalsIgnoreCase("356")) {
                transactDetail.currencyCode = "INR";
            } else {
                transactDetail.currencyCode = upiQrParser.currencyCode;
            }

            payeeDetails.name = upiQrParser.merchantName;
            // transactDetail.payeeDetails is set only when a merchant name is present.
            // payeeDetails is used below to build the URI either way.
            if (upiQrParser.merchantName != null && !upiQrParser.merchantName.equalsIgnoreCase("")) {
                transactDetail.payeeDetails = payeeDetails;
            }

            if (upiQrParser.transactionNote != null) {
                // This first assignment is always replaced by the nested check below, which
                // decides the final note.
                transactDetail.transactionNote = upiQrParser.transactionNote.startsWith("***") ? "" : upiQrParser.transactionNote;


                // A note starting with "***" marks the remark as editable
                if (upiQrParser.transactionNote != null && (!upiQrParser.transactionNote.equalsIgnoreCase("") && !upiQrParser.transactionNote.equalsIgnoreCase("null"))) {
                    if (upiQrParser.transactionNote.startsWith("***")) {
                        // replace removes every asterisk, not only the leading three, so "***Table
                        // *5" becomes "Table 5".
                        transactDetail.transactionNote = upiQrParser.transactionNote.replace("*", "");
                        transactDetail.isRemarkEditable = true;
                    } else {
                        transactDetail.transactionNote = upiQrParser.transactionNote;
                        transactDetail.isRemarkEditable = false;
                    }

                } else {
                    // A note that is empty or the text "null" leaves an empty, editable remark.
                    transactDetail.transactionNote = "";
                    transactDetail.isRemarkEditable = true;
                }

            } else {
                transactDetail.transactionNote = "";
                transactDetail.isRemarkEditable = true;
            }

            if (upiQrParser.refId != null) {
                transactDetail.refId = upiQrParser.refId;
            }

            transactDetail.merchantCatCode = upiQrParser.merchantCategoryCode;

            transactDetail.minAmount = upiQrParser.minAmount;
            AppLogger.log(LOG_TAG, "transactDetail.minAmount : " + transactDetail.minAmount);
            transactDetail.refUrl = upiQrParser.refUrl;
            // The amount starts locked; the two checks below may unlock it.
            transactDetail.isAmountEditable = false;

            // A missing, "null", "absent" or non-positive amount becomes an editable "0.0"; for
            // example, "0" or "-5" gives "0.0" with isAmountEditable true. The "absent" test is
            // case-sensitive.
            if (transactDetail.amount == null || transactDetail.amount.isEmpty() || transactDetail.amount.equals("null") || transactDetail.amount.equals("absent") || Double.parseDouble(transactDetail.amount) <= 0) {
                transactDetail.isAmountEditable = true;
                transactDetail.amount = "0.0";
            }

            AppLogger.log(LOG_TAG, "transactDetail.isAmountEditable : " + transactDetail.isAmountEditable);

            // The amounts are compared as numbers: a minimum equal to the amount, such as "10"
            // against "10.00", locks it, and any other minimum makes it editable.
            if (transactDetail.minAmount == null || transactDetail.minAmount.isEmpty() || transactDetail.minAmount.equals("null") || transactDetail.minAmount.equals("absent") || !(Double.parseDouble(transactDetail.minAmount) > 0)) {
                // A missing or non-positive minimum is sent as "0.0" and leaves editability as the
                // check above set it.
                transactDetail.minAmount = "0.0";
            } else if (Double.parseDouble(transactDetail.minAmount) != Double.parseDouble(transactDetail.amount)) {
                transactDetail.isAmountEditable = true;
            } else {
                transactDetail.isAmountEditable = false;
            }
            // Each value goes through Uri.encode, so spaces and separators such as "&" in the name
            // or note cannot split the query; the name "A & B" goes out as "A%20%26%20B".
            StringBuilder sb = new StringBuilder();
            sb.append("upi://pay?");
            sb.append("pa=" + Uri.encode(payeeDetails.virtualAddress));
            sb.append("&tr=" + Uri.encode(transactDetail.refId));
            sb.append("&mc=" + Uri.encode(transactDetail.merchantCatCode));
            sb.append("&am=" + Uri.encode(transactDetail.amount));
            sb.append("&cu=" + Uri.encode(transactDetail.currencyCode));
            sb.append("&pn=" + Uri.encode(payeeDetails.name));
            sb.append("&tn=" + Uri.encode(transactDetail.transactionNote));
            sb.append("&mam=" + Uri.encode(transactDetail.minAmount));
            sb.append("&url=" + Uri.encode(transactDetail.refUrl));
            // Request code 101 brings the payment result back to onActivityResult, which hands it
            // to onPaymentResult.
            Bundle bundle = new Bundle();
            bundle.putString("mid", this.merchantId);
            bundle.putString("merchantKey", this.merchantKey);
            bundle.putString("intentData", sb.toString());
            bundle.putBoolean("isRemarkEditable", transactDetail.isRemarkEditable);
            bundle.putBoolean("isQrRequestType", true);
            Intent intent = new Intent(this.getApplicationContext(), IntentHandlerActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 101);
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorDialog(R.string.yes_sdk_invalid_qr);
        }
    }

    private void showErrorDialog(int message) {
        // Confirming ends the activity with an empty result; cancelling runs no code here.
        DialogUtils.showDialog(QRScanActivity.this, getString(message), getString(R.string.yes_sdk_go_back), new DialogCallback() {
            @Override
            public void onConfirm() {
                QRScanActivity.this.finishWithResult("", "");
            }

            @Override
            public void onCancel() {

            }
        });

    }


}
