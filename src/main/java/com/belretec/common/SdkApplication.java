/*
 * Runs init on both singletons before any screen can call getInstance, because each getInstance
 * returns null until its init has run.
 */
package com.belretec.common;

import android.app.Application;

import com.belretec.common.data.preferences.SharedPreferenceHelper;

/**
 * Hands the application context to the SDK's singletons once, when the app starts.
 */
public class SdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SimStateManager.init(this);
        SharedPreferenceHelper.init(this);
    }
}
