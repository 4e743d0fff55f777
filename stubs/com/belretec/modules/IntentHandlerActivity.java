package com.belretec.modules;

import android.os.Bundle;

import com.belretec.common.BaseActivity;

/**
 * STAND-IN for the UPI payment screen. The payment itself (the bank, the payment network, PIN
 * entry) can't be had here, so this screen pays nothing: it answers RESULT_OK with the status
 * NOT_PAID and, as the response, the "intentData" it was started with. Nothing sets it to paid.
 */
public class IntentHandlerActivity extends BaseActivity {
    public static final String NOT_PAID = "NOT_PAID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishWithResult(NOT_PAID, getIntent().getStringExtra("intentData"));
    }
}
