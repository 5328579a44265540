// Replacement for the SafeDK monitor's location bridge (outside code, not served by any
// registry): reports an intent handed to an SDK that carries location data.
package com.safedk.android.internal.partials;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

public class LocationBridge {
    public static void monitorLocationAccess(String sdk, Intent intent, String method) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof Location) {
                Logger.d(sdk + "|SafeDK: Location> " + method + " received location data in extra '" + key + "'");
            }
        }
    }
}
