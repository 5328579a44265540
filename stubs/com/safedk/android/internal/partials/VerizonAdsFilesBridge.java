// Replacement for the SafeDK monitor's file bridge (outside code, not served by any registry):
// does the file operation that it wraps.
package com.safedk.android.internal.partials;

import java.io.File;

public class VerizonAdsFilesBridge {
    public static boolean fileMkdirs(File file) {
        return file.mkdirs();
    }

    public static File[] fileListFiles(File file) {
        return file.listFiles();
    }

    public static boolean fileDelete(File file) {
        return file.delete();
    }
}
