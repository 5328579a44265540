package com.pelvatix.ads.verizonnativecontroller;

import android.content.Context;

/**
 * The native controller plug-in, which the app sets up with its context before loading resources.
 */
public class VerizonNativeControllerPlugin {
    // The application's context, under whose external files the assets are downloaded
    static Context applicationContext;

    public VerizonNativeControllerPlugin(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
