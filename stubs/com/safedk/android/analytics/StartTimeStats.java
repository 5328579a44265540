// Replacement for the SafeDK monitor's start-time statistics (outside code, not served by any
// registry): times each measured call of an SDK, per thread and method signature, and logs it.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    private static final StartTimeStats INSTANCE = new StartTimeStats();

    // Open measures of the calling thread, by method signature; a stack, since calls may nest.
    private final ThreadLocal<Map<String, Deque<Measure>>> openMeasures = new ThreadLocal<Map<String, Deque<Measure>>>() {
        @Override
        protected Map<String, Deque<Measure>> initialValue() {
            return new HashMap<>();
        }
    };

    public static StartTimeStats getInstance() {
        return INSTANCE;
    }

    public void startMeasure(String sdk, String method) {
        Map<String, Deque<Measure>> measures = openMeasures.get();
        Deque<Measure> stack = measures.get(method);
        if (stack == null) {
            stack = new ArrayDeque<>();
            measures.put(method, stack);
        }
        stack.push(new Measure(sdk, System.nanoTime()));
    }

    // A stop with no open measure, as after the constructor of a disabled SDK, does nothing.
    public void stopMeasure(String method) {
        Deque<Measure> stack = openMeasures.get().get(method);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Measure measure = stack.pop();
        long micros = (System.nanoTime() - measure.startNanos) / 1000;
        Logger.d(measure.sdk + "|SafeDK: Timing> " + method + " took " + micros + " us");
    }

    private static class Measure {
        final String sdk;
        final long startNanos;

        Measure(String sdk, long startNanos) {
            this.sdk = sdk;
            this.startNanos = startNanos;
        }
    }
}
