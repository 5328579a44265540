package com.pelvatix.ads;

import android.util.Log;

/**
 * Logs the messages of one class of the library through android.util.Log, under the class's name.
 */
public class Logger {
    // The tag whose log level says which levels are logged
    private static final String LIBRARY_TAG = "PelvatixAds";

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    /**
     * @param level An android.util.Log level, such as Log.DEBUG (3)
     * @return true if messages of the level are logged
     */
    public static boolean isLogLevelEnabled(int level) {
        return Log.isLoggable(LIBRARY_TAG, level);
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void w(String message) {
        Log.w(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
