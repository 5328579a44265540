// Replacement for the SafeDK monitor's logger (outside code, not served by any registry):
// writes the monitor's messages to android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
