/*
 * Android Service built on PluginService whose lifecycle callbacks run their work only when
 * DexBridge reports the com.mintegral.msdk SDK as enabled. Each callback logs itself, checks that
 * switch, and on the enabled path times a matching safedk_ method that calls into a.a; onBind and
 * onStartCommand also pass their Intent to LocationBridge.monitorLocationAccess first. On the
 * disabled path the service calls the superclass where it overrides one and, in every callback but
 * onDestroy, calls stopSelf(). Construction is timed from the static beginInit(), which runs
 * before super(), to a stop call after it.
 */
package com.mintegral.msdk.shell;

import android.content.Intent;
import android.os.IBinder;

import com.mintegral.msdk.base.utils.g;
import com.mintegral.msdk.mtgdownload.c;
import com.mintegral.msdk.pluginFramework.PluginService;
import com.mintegral.msdk.pluginFramework.a;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LocationBridge;
import com.safedk.android.utils.Logger;

public class MTGService extends PluginService {
    // Receives the measurement started by beginInit(), which runs before the superclass constructor.
    private MTGService(StartTimeStats startTimeStats) {
        super();
    }

    public MTGService() {
        // beginInit() is evaluated as the argument before super() runs, so the timed span covers
        // PluginService construction.
        this(beginInit());
        StartTimeStats.getInstance().stopMeasure("Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
    }

    private static StartTimeStats beginInit() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.mintegral.msdk|Lcom/mintegral/msdk/shell/MTGService;-><init>()V");
        return startTimeStats;
    }

    /**
     * Superclass setup runs first, so PluginService's onCreate has completed when a.a.b() is
     * reached.
     */
    public void safedk_MTGService_onCreate_dca3d5f9e3e56878fc0e4fb64b4f1245() {
        super.onCreate();
        a.a.b();
    }

    /**
     * Builds the result from a new c wrapped in a.a_2; any Exception during that is logged under
     * the Download tag and turned into a null return, so callers must handle null.
     */
    @Override
    public final a a() {
        try {
            return new a(new a.a_2(new c()));
        } catch (Exception e) {
            g.c("Download", "Find Provider Error", e);
            return null;
        }
    }

    public IBinder safedk_MTGService_onBind_570220577d96a28f6f6b3123ccbb54fd(Intent intent) {
        return a.a.a();
    }

    public int safedk_MTGService_onStartCommand_dbe22e94bc12de196a4946ebfceb637e(Intent intent, int flags, int startId) {
        return a.a.a(intent);
    }

    /**
     * Only a.a.c() runs here; super.onDestroy() is called only from the disabled branch of
     * onDestroy.
     */
    public void safedk_MTGService_onDestroy_ae19b3ec6b6a540cd5235971226ec777() {
        a.a.c();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            // Disabled: the service requests its own stop and returns the object
            // generateEmptyObject makes for the IBinder descriptor.
            stopSelf();
            return (IBinder) DexBridge.generateEmptyObject("Landroid/os/IBinder;");
        }

        // The Intent goes to location monitoring before timing starts, so that call lies outside
        // the measured span.
        LocationBridge.monitorLocationAccess("com.mintegral.msdk",intent,"onBind");
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.mintegral.msdk","Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        IBinder binder = safedk_MTGService_onBind_570220577d96a28f6f6b3123ccbb54fd(intent);
        startTimeStats.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onBind(Landroid/content/Intent;)Landroid/os/IBinder;");
        return binder;
    }

    @Override // com.mintegral.msdk.pluginFramework.PluginService, android.app.Service
    public void onCreate() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            super.onCreate();
            // super.onCreate() runs before stopSelf(), so normal creation completes even though
            // the service then asks to be stopped.
            stopSelf();
            return;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.mintegral.msdk","Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
        safedk_MTGService_onCreate_dca3d5f9e3e56878fc0e4fb64b4f1245();
        startTimeStats.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onCreate()V");
    }

    @Override // com.mintegral.msdk.pluginFramework.PluginService, android.app.Service
    public void onDestroy() {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            super.onDestroy();
            return;
        }

        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.mintegral.msdk","Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
        safedk_MTGService_onDestroy_ae19b3ec6b6a540cd5235971226ec777();
        startTimeStats.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V");
    }

    @Override // com.mintegral.msdk.pluginFramework.PluginService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("Mintegral|SafeDK: Execution> Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        if (!DexBridge.isSDKEnabled("com.mintegral.msdk")) {
            super.onStartCommand(intent, flags, startId);
            stopSelf();
            // Returns 0, the value of Service.START_STICKY_COMPATIBILITY, after the superclass has
            // handled the command and stopSelf() was requested.
            return 0;
        }

        LocationBridge.monitorLocationAccess("com.mintegral.msdk",intent,"onStartCommand");
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.mintegral.msdk","Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        // The value from a.a.a(intent) goes back to the system unchanged as the start mode.
        int result = safedk_MTGService_onStartCommand_dbe22e94bc12de196a4946ebfceb637e(intent, flags, startId);
        startTimeStats.stopMeasure("Lcom/mintegral/msdk/shell/MTGService;->onStartCommand(Landroid/content/Intent;II)I");
        return result;
    }
}
