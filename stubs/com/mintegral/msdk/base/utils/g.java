// Plain stand-in for the plug-in SDK's log utility (an ad SDK, not rebuilt): logs an error.
package com.mintegral.msdk.base.utils;

import android.util.Log;

public class g {
    public static void c(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
