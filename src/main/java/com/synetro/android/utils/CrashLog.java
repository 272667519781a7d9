package com.synetro.android.utils;

import android.util.Log;

/**
 * Writes diagnostic lines to the log.
 */
public class CrashLog {

    private static final String TAG = "CrashLog";

    /**
     * Logs a line built with {@link String#format(String, Object...)}.
     */
    public static void log(String format, Object... args) {
        String message;
        try {
            message = String.format(format, args);
        } catch (Exception e) {
            // A bad format string must not crash the caller
            message = format;
        }
        Log.d(TAG, message);
    }
}
