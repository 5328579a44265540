/*
 * Robolectric tests of a native ad built over a real controller. setUp prepares a controller with
 * a required title and image, a card sub-bundle and an image served by AssetServer, loads its
 * resources, and wraps it in a NativeAd at 50 percent whose listener records each event as a
 * string. The tests check component caching and the UI-thread rule, sub-bundle JSON lookup,
 * viewability events as views are shown and hidden, release, and zero measurement while the SDK is
 * disabled by system property.
 */
package com.pelvatix.ads.nativeplacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.AssetServer;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeAdAdapter;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeController;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeControllerPlugin;
import com.safedk.android.internal.DexBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeComponentsTest {
    private final List<String> events = new ArrayList<>();
    private AssetServer server;
    private VerizonNativeController controller;
    private Activity activity;
    private NativeAd nativeAd;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the static application context that the assets are downloaded under, before
        // loadResources runs.
        new VerizonNativeControllerPlugin(activity);
        server = new AssetServer();
        controller = new VerizonNativeController();
        controller.prepare(new AdContent("{\"adInfo\":{},\"requiredComponents\":[\"title\",\"image\"],\"components\":{"
                + "\"title\":{\"text\":\"Hello\"},\"image\":{\"url\":\"" + server.url("/image.png") + "\"},"
                + "\"card\":{\"components\":{\"body\":{\"text\":\"Inside\"}}}}}"));
        CompletableFuture<Object> loaded = new CompletableFuture<>();
        // The future receives the listener's error info, null on success, and the get below bounds
        // the wait.
        controller.loadResources(false, 0, loaded::complete);
        assertNull(loaded.get(10, TimeUnit.SECONDS));
        nativeAd = new NativeAd(new VerizonNativeAdAdapter(controller), 50, new NativeAd.NativeAdListener() {
            @Override
            public void onRequiredComponentsViewed(NativeAd ad) {
                events.add("viewed");
            }

            @Override
            public void onViewable(NativeAd ad, boolean viewable) {
                events.add("viewable " + viewable);
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the disable property in case a failed assertion left it set, so later tests see
        // the SDK enabled.
        System.clearProperty(DexBridge.DISABLED_SDKS_PROPERTY);
        server.close();
        controller.release();
    }

    // Shows the views in the activity, or hides them, and lets the main looper lay them out
    private void show(View[] views, boolean shown) {
        if (shown) {
            LinearLayout layout = new LinearLayout(activity);
            for (View view : views) {
                // Fixed 200x100 sizes give each view a nonzero area.
                layout.addView(view, 200, 100);
            }
            activity.setContentView(layout);
        }
        for (View view : views) {
            // GONE hides the views without detaching them.
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        // Idling the main looper runs the layout and draw passes, and any work they post, before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View[] requiredComponents() {
        return new View[] {nativeAd.getText(activity, "title"), nativeAd.getDisplayMedia(activity, "image")};
    }

    @Test
    public void componentsAreBuiltOnceOnTheUiThread() throws Exception {
        // Expects null off the UI thread: components are only built on the main thread.
        CompletableFuture<Object> offUiThread = CompletableFuture.supplyAsync(() -> nativeAd.getText(activity, "title"));
        assertNull(offUiThread.get(10, TimeUnit.SECONDS));
        VASTextView title = nativeAd.getText(activity, "title");
        assertEquals("Hello", title.getText().toString());
        // The same instance on a second call shows the component is built once and cached.
        assertSame(title, nativeAd.getText(activity, "title"));
        VASDisplayMediaView image = nativeAd.getDisplayMedia(activity, "image");
        assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
        assertSame(image, nativeAd.getDisplayMedia(activity, "image"));
        NativeComponentBundle card = nativeAd.getBundle("card");
        assertSame(card, nativeAd.getBundle("card"));
        // Each getter returns null for a component of the wrong kind: title is text and card is a
        // bundle.
        assertNull(nativeAd.getBundle("title"));
        assertNull(nativeAd.getDisplayMedia(activity, "card"));
    }

    @Test
    public void subBundleReadsItsComponent() throws Exception {
        NativeComponentBundle card = nativeAd.getBundle("card");
        assertSame(nativeAd, card.getParentBundle());
        // The top-level bundle's JSON is the controller's own object.
        assertSame(controller.getNativeJSON(), nativeAd.getJSON());
        assertEquals("Inside", card.getJSON().getJSONObject("components").getJSONObject("body").getString("text"));
        assertEquals("Inside", card.getJSON("body").getString("text"));
        // Only the card's direct children are listed, not the top-level ids.
        assertEquals(new HashSet<>(Arrays.asList("body")), card.getComponentIds());
        assertEquals(new HashSet<>(Arrays.asList("title", "image", "card")), nativeAd.getComponentIds());
        assertEquals("Inside", card.getText(activity, "body").getText().toString());
    }

    @Test
    public void requiredComponentsInViewMakeTheAdViewable() {
        View[] views = requiredComponents();
        show(views, true);
        // One "viewable true" when the required views come into view, then "viewed" once every
        // required view has been viewable.
        assertEquals(Arrays.asList("viewable true", "viewed"), events);
        show(views, false);
        // Hiding both gives a single "viewable false", and "viewed" is not repeated.
        assertEquals(Arrays.asList("viewable true", "viewed", "viewable false"), events);
    }

    @Test
    public void releaseDetachesAndStopsWatching() {
        View[] views = requiredComponents();
        show(views, true);
        nativeAd.release();
        // Release removes the component views from their layout.
        assertNull(views[0].getParent());
        assertNull(views[1].getParent());
        show(views, true);
        show(views, false);
        // No new events although the views are shown and hidden again, so watching stopped with
        // release.
        assertEquals(Arrays.asList("viewable true", "viewed"), events);
    }

    @Test
    public void viewsMeasureToNothingWhileTheSdkIsDisabled() {
        View[] views = {new VASTextView(activity), new VASDisplayMediaView(activity) {
        }};
        int exactly100 = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        for (View view : views) {
            // Set before each measure so both view kinds are checked disabled and enabled; the
            // EXACTLY spec of 100 would otherwise force a width of 100.
            System.setProperty(DexBridge.DISABLED_SDKS_PROPERTY, "com.pelvatix.ads");
            view.measure(exactly100, exactly100);
            assertEquals(0, view.getMeasuredWidth());
            System.clearProperty(DexBridge.DISABLED_SDKS_PROPERTY);
            view.measure(exactly100, exactly100);
            assertEquals(100, view.getMeasuredWidth());
        }
    }
}
