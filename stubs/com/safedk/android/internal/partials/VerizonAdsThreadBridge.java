// Replacement for the SafeDK monitor's thread bridge (outside code, not served by any registry):
// does the thread operation that it wraps.
package com.safedk.android.internal.partials;

import java.util.concurrent.ExecutorService;

public class VerizonAdsThreadBridge {
    public static void threadStart(Thread thread) {
        thread.start();
    }

    public static void executorExecute(ExecutorService executorService, Runnable runnable) {
        executorService.execute(runnable);
    }
}
