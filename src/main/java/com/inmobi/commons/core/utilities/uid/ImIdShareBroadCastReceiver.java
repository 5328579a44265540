/*
 * Wraps a broadcast receiver's construction and onReceive in debug logging and start/stop timing
 * through the StartTimeStats singleton, gated on whether the "com.inmobi" SDK is enabled in
 * DexBridge. The public constructor logs through a static helper, the private constructor logs
 * again and starts the measure, and control then returns to the public constructor, which stops
 * it.
 */
package com.inmobi.commons.core.utilities.uid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LocationBridge;
import com.safedk.android.utils.Logger;

@Deprecated
public class ImIdShareBroadCastReceiver extends BroadcastReceiver {

    /**
     * Reached only from the public constructor, which stops the measure begun here once this
     * returns.
     */
    private ImIdShareBroadCastReceiver(StartTimeStats startTimeStats) {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.inmobi|Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;-><init>()V");
    }

    public ImIdShareBroadCastReceiver() {
        this(logInitAndGetStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;-><init>()V");
    }

    // Logs the constructor call before delegating, since nothing may run ahead of this(...)
    private static StartTimeStats logInitAndGetStats() {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;-><init>()V");
        return StartTimeStats.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // When the SDK is disabled, nothing is measured and the delegated handler is never called.
        if (!DexBridge.isSDKEnabled("com.inmobi")) {
            return;
        }
        // The incoming intent goes to location monitoring before timing starts, so that check
        // falls outside the measured span.
        LocationBridge.monitorLocationAccess("com.inmobi", intent, "onReceive");
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.inmobi",
                "Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        // The measured span covers only this delegated call, keyed by the same method descriptor
        // passed to startMeasure and stopMeasure.
        safedk_ImIdShareBroadCastReceiver_onReceive_e97fec7579dbc3d15855cc9e21a1c1b7(context, intent);
        instance.stopMeasure("Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }

    public void safedk_ImIdShareBroadCastReceiver_onReceive_e97fec7579dbc3d15855cc9e21a1c1b7(Context context, Intent intent) {
    }
}
