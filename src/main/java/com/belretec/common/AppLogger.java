/*
 * Debug logging helpers: log writes a message under a tag only when Android reports that tag
 * loggable at DEBUG, and dump sends each public field of an object through log, all under the
 * object's simple class name.
 */
package com.belretec.common;

import android.util.Log;

import java.lang.reflect.Field;

public class AppLogger {

    /**
     * Writes only when the tag is loggable at DEBUG, which no tag is by default on a device, so the
     * scanned identity, account and mobile numbers stay out of the log.
     */
    public static void log(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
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
                // A field that cannot be read logs the exception text in place of its value, and
                // the loop goes on to the next field.
                log(tag, field.getName() + " : " + e);
            }
        }
    }
}
