/*
 * Builds and shows a platform alert dialog whose single button and whose cancel action both report
 * to one DialogCallback.
 */
package com.belretec.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

    /**
     * Shows the message with one button, which calls onConfirm; cancelling calls onCancel.
     */
    public static void showDialog(Activity activity, String message, String buttonText, DialogCallback callback) {
        // The button dismisses the dialog without cancelling it, so each user action reaches only
        // one of the two callback methods; the callback is first used only then.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> callback.onConfirm())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }
}
