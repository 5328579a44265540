// Plain stand-in for the plug-in SDK's service base (an ad SDK, not rebuilt): onCreate makes the
// plug-in through a() and hands it to the static a.a, which the subclass uses next.
package com.mintegral.msdk.pluginFramework;

import android.app.Service;

public abstract class PluginService extends Service {
    public abstract a a();

    @Override
    public void onCreate() {
        super.onCreate();
        a.a = a();
    }
}
