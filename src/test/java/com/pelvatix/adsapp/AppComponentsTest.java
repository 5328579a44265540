/*
 * Tests that each ad SDK component is monitored and gated by the comma-separated SDK list in the
 * DexBridge.DISABLED_SDKS_PROPERTY system property. The component classes are the init provider,
 * reached through its content authority, the plug-in service, built by Robolectric, and the
 * ID-share receiver, reached by broadcast. Each pair of tests runs one component with its SDK
 * enabled and then disabled, and checks both its answers and the SafeDK lines written to the log.
 * The enabled run expects a Timing line tagged with the SDK, and the disabled run expects empty
 * answers and no such Timing line.
 */
package com.pelvatix.adsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.mintegral.msdk.pluginFramework.a;
import com.mintegral.msdk.shell.MTGService;
import com.safedk.android.internal.DexBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppComponentsTest {
    /**
     * The resolver routes this URI by its authority to the init provider; the path after the
     * authority is not relied on.
     */
    private static final Uri PROVIDER_URI = Uri.parse("content://com.pelvatix.adsapp.mobileadsinitprovider/ads");
    /**
     * The action the ID-share receiver listens for, so that sendBroadcast reaches it.
     */
    private static final String RECEIVER_ACTION = "com.inmobi.share.id";

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a test that disables an SDK does not leak that setting into the
     * next one; clearing the property brings back the default in which every SDK is enabled.
     */
    @After
    public void enableAllSdks() {
        System.clearProperty(DexBridge.DISABLED_SDKS_PROPERTY);
    }

    /**
     * Joins the message of every captured log entry, one per line, without tags, so the tests
     * match on message text alone.
     */
    private static String logged() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    @Test
    public void providerHandsItsCallsToTheAdsSdk() {
        ContentResolver resolver = application.getContentResolver();
        // With the SDK enabled the calls reach the ads SDK delegate, which answers null for
        // getType and for query.
        assertNull(resolver.getType(PROVIDER_URI));
        assertNull(resolver.query(PROVIDER_URI, null, null, null, null));
        String log = logged();
        assertTrue(log.contains("com.google.ads|SafeDK: Timing> Lcom/google/android/gms/ads/MobileAdsInitProvider;->onCreate()Z"));
        assertTrue(log.contains("com.google.ads|SafeDK: Timing> Lcom/google/android/gms/ads/MobileAdsInitProvider;->getType("));
    }

    @Test
    public void disabledProviderAnswersEmptyObjects() {
        System.setProperty(DexBridge.DISABLED_SDKS_PROPERTY, "com.google.ads");
        ContentResolver resolver = application.getContentResolver();
        // When disabled, the provider answers with the empty objects DexBridge.generateEmptyObject
        // makes: "" for a String, and a cursor with no columns and no rows for a Cursor.
        assertEquals("", resolver.getType(PROVIDER_URI));
        try (Cursor cursor = resolver.query(PROVIDER_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        String log = logged();
        // A line naming onCreate is still expected, but no Timing line tagged com.google.ads,
        // since startMeasureIfSDKEnabled opens measures only for enabled SDKs.
        assertTrue(log.contains("MobileAdsInitProvider;->onCreate()Z"));
        assertFalse(log.contains("com.google.ads|SafeDK: Timing>"));
    }

    @Test
    public void serviceRunsThePlugin() {
        Intent intent = new Intent(application, MTGService.class);
        ServiceController<MTGService> controller = Robolectric.buildService(MTGService.class, intent).create();
        MTGService service = controller.get();
        // The plug-in's start command answers START_STICKY only once its b() has run, so this
        // shows the service started its plug-in.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
        // PluginService.onCreate stores the plug-in in the static a.a, so its binder must be the
        // exact object the service returns from onBind.
        assertSame(a.a.a(), service.onBind(intent));
        controller.destroy();
        // Destroying the service closes the open measure for onDestroy, and
        // StartTimeStats.stopMeasure logs it as a Timing line.
        assertTrue(logged().contains("com.mintegral.msdk|SafeDK: Timing> Lcom/mintegral/msdk/shell/MTGService;->onDestroy()V"));
    }

    @Test
    public void disabledServiceStopsItself() {
        System.setProperty(DexBridge.DISABLED_SDKS_PROPERTY, "com.mintegral.msdk");
        Intent intent = new Intent(application, MTGService.class);
        MTGService service = Robolectric.buildService(MTGService.class, intent).create().get();
        // A disabled service is expected to stop itself during create, then answer 0 to a start
        // command and bind with some binder other than the plug-in's.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, service.onStartCommand(intent, 0, 1));
        assertNotSame(a.a.a(), service.onBind(intent));
    }

    @Test
    public void receiverTakesTheBroadcast() {
        // The "where" extra holds a Location, so LocationBridge logs "com.inmobi|SafeDK: Location>
        // onReceive received location data in extra 'where'".
        application.sendBroadcast(new Intent(RECEIVER_ACTION).putExtra("where", new Location("gps")));
        // Broadcasts are delivered on the main looper; idling it runs the pending delivery before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        String log = logged();
        assertTrue(log.contains("com.inmobi|SafeDK: Location> onReceive received location data"));
        assertTrue(log.contains("com.inmobi|SafeDK: Timing> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive("));
    }

    @Test
    public void disabledReceiverDoesNothing() {
        System.setProperty(DexBridge.DISABLED_SDKS_PROPERTY, "com.inmobi");
        application.sendBroadcast(new Intent(RECEIVER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String log = logged();
        // The receiver is still entered, which leaves an Execution line, but with its SDK disabled
        // no Timing measure is opened or logged.
        assertTrue(log.contains("Execution> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive("));
        assertFalse(log.contains("Timing> Lcom/inmobi/commons/core/utilities/uid/ImIdShareBroadCastReceiver;->onReceive("));
    }
}
