/*
 * Shared screen behaviour for the SDK's activities. Permission checks collect every permission not
 * yet granted and ask for all of them in a single request. Results always close the screen with
 * RESULT_OK and an intent holding a status and a response, either built from two strings or copied
 * whole from the payment screen's bundle.
 */
package com.belretec.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's screens: runtime permissions and the result handed back to the merchant app.
 */
public class BaseActivity extends Activity {
    /**
     * Extra keys under which finishWithResult places the outcome for the calling app;
     * onPaymentResult expects the same keys in the bundle it copies.
     */
    public static final String RESULT_STATUS = "status";
    public static final String RESULT_RESPONSE = "response";

    /**
     * Returns true when every permission is granted. Otherwise asks for the missing ones under
     * requestCode and returns false; the answer comes to onRequestPermissionsResult.
     */
    protected boolean checkAndRequestPermissions(String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested, and since an empty list already returned
        // true, no empty request is ever made.
        requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    protected void finishWithResult(String status, String response) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_STATUS, status);
        intent.putExtra(RESULT_RESPONSE, response);
        // setResult must come before finish, or the caller would not receive this intent.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The payment screen's result carries RESULT_STATUS and RESULT_RESPONSE and is handed back as
     * it came.
     */
    protected void onPaymentResult(Bundle bundle) {
        setResult(RESULT_OK, new Intent().replaceExtras(bundle));
        finish();
    }
}
