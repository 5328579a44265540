// Replacement for the SafeDK monitor's bridge (outside code, not served by any registry): gates
// each SDK on the system property "safedk.disabledSdks" (a comma-separated list of SDK names; all
// are enabled by default), starts measures for enabled SDKs and makes the empty answers of
// disabled ones.
package com.safedk.android.internal;

import android.content.ContentProvider;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.utils.Logger;

import java.util.Arrays;

public class DexBridge {
    public static final String DISABLED_SDKS_PROPERTY = "safedk.disabledSdks";

    public static boolean isSDKEnabled(String sdk) {
        String disabled = System.getProperty(DISABLED_SDKS_PROPERTY, "");
        return !Arrays.asList(disabled.split("\\s*,\\s*")).contains(sdk);
    }

    // The argument is "sdk|method signature".
    public static void startMeasureIfSDKEnabled(String sdkAndMethod) {
        int separator = sdkAndMethod.indexOf('|');
        String sdk = sdkAndMethod.substring(0, separator);
        if (isSDKEnabled(sdk)) {
            StartTimeStats.getInstance().startMeasure(sdk, sdkAndMethod.substring(separator + 1));
        }
    }

    // An empty object of the type with the given JVM descriptor, or null for other types.
    public static Object generateEmptyObject(String typeDescriptor) {
        switch (typeDescriptor) {
            case "Ljava/lang/String;":
                return "";
            case "Landroid/net/Uri;":
                return Uri.EMPTY;
            case "Landroid/database/Cursor;":
                return new MatrixCursor(new String[0]);
            case "Landroid/os/IBinder;":
                return new Binder();
            default:
                return null;
        }
    }

    // Runs before a monitored provider's own onCreate: the monitor starts with the first provider.
    public static void providerOnCreateBefore(ContentProvider provider) {
        Logger.d("SafeDK: Provider> onCreate of " + provider.getClass().getName());
    }
}
