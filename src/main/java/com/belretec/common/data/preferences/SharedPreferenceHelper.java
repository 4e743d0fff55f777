/*
 * Wraps one private preferences file for the SDK, built once by init from the application context;
 * getInstance returns null before init. saveSimStatePair stores the chosen SIM's slot_subscription
 * pair under KEY_SIM_STATE_PAIR, so it outlasts the process.
 */
package com.belretec.common.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    public static final String PREFERENCES_NAME = "upi_sdk_preferences";
    public static final String KEY_SIM_STATE_PAIR = "sim_state_pair";
    private static SharedPreferenceHelper instance;
    private final SharedPreferences preferences;

    private SharedPreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new SharedPreferenceHelper(context.getApplicationContext());
    }

    public static SharedPreferenceHelper getInstance() {
        return instance;
    }

    public void saveSimStatePair(String simStatePair) {
        // apply writes to disk in the background and reports no failure, but later reads in this
        // process see the value at once.
        preferences.edit().putString(KEY_SIM_STATE_PAIR, simStatePair).apply();
    }
}
