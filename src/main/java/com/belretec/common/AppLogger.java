package com.belretec.common;

import android.util.Log;

import java.lang.reflect.Field;

public class AppLogger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Logs each public field of the object with its value.
     */
    public static void dump(Object object) {
        String tag = object.getClass().getSimpleName();
        for (Field field : object.getClass().getFields()) {
            try {
                log(tag, field.getName() + " : " + field.get(object));
            } catch (IllegalAccessException e) {
                log(tag, field.getName() + " : " + e);
            }
        }
    }
}
