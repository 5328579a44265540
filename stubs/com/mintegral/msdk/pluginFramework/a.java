// Plain stand-in for the plug-in SDK's plug-in (an ad SDK, not rebuilt): it is started, binds,
// takes start commands and is destroyed, and does nothing more.
package com.mintegral.msdk.pluginFramework;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mintegral.msdk.mtgdownload.c;

public class a {
    // The plug-in of the running service.
    public static a a;

    private final IBinder binder = new Binder();
    private boolean started;

    public a(a_2 provider) {
    }

    // Starts the plug-in.
    public void b() {
        started = true;
    }

    // Binds to the plug-in.
    public IBinder a() {
        return binder;
    }

    // A start command: the plug-in stays running until it is stopped.
    public int a(Intent intent) {
        return started ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    // Destroys the plug-in.
    public void c() {
        started = false;
    }

    // Made with the download manager provider that the plug-in uses.
    public static class a_2 {
        public a_2(c provider) {
        }
    }
}
