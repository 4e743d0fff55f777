/*
 * Callback for a one-button dialog: onConfirm runs for the button, and onCancel runs when the
 * dialog is cancelled instead.
 */
package com.belretec.common.dialog;

public interface DialogCallback {
    void onConfirm();

    void onCancel();
}
