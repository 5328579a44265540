/*
 * Runs the whole app flow once and prints each step to standard output. First it drives the three
 * host-facing components through their framework entry points: the provider through a resolver,
 * the service through its lifecycle and the receiver by broadcast. Then it serves an image from a
 * local HTTP server and uses the Verizon native controller to prepare the ad JSON and download its
 * assets. It then builds views from the components through NativeAd, runs the post event
 * experience, and releases everything. A custom PEX handler is registered first so the ad's
 * "landing" experience resolves to LandingHandler. That handler's release counts down a static
 * latch, which holds the end of run until the release has been reported.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mintegral.msdk.shell.MTGService;
import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.PEXRegistry;
import com.pelvatix.ads.nativeplacement.NativeAd;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.nativeplacement.VASTextView;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeAdAdapter;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeController;
import com.pelvatix.ads.verizonnativecontroller.VerizonNativeControllerPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app's components as the host does, then shows a native ad as an app would.
 * Run it with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Counted down in LandingHandler.release and awaited near the end of run, so the final check
     * happens only after the experience has been released or 30 seconds have passed.
     */
    private static final CountDownLatch experienceReleased = new CountDownLatch(1);

    @Test
    public void run() throws Exception {
        // Sends SafeDK log lines to standard output, so they appear in order between the step
        // headings.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();

        step("The host queries the ads init provider through its authority");
        ContentResolver resolver = application.getContentResolver();
        Uri uri = Uri.parse("content://com.pelvatix.adsapp.mobileadsinitprovider/init");
        // Each of the five calls goes through the resolver to the provider for the authority, and
        // the answers are printed as they come back.
        print("query: " + resolver.query(uri, null, null, null, null) + ", getType: " + resolver.getType(uri)
                + ", insert: " + resolver.insert(uri, new ContentValues()) + ", update: " + resolver.update(uri, new ContentValues(), null, null)
                + ", delete: " + resolver.delete(uri, null, null));

        step("The host creates, starts, binds and destroys the plug-in service");
        // The chained calls run create, start, bind and destroy in that order on one service
        // instance.
        Robolectric.buildService(MTGService.class, new Intent(application, MTGService.class)).create().startCommand(0, 1).bind().destroy();

        step("The host delivers the ID-share broadcast");
        // No extras are put on this intent, so LocationBridge finds nothing to report.
        application.sendBroadcast(new Intent("com.inmobi.share.id"));
        shadowOf(Looper.getMainLooper()).idle();

        step("The app serves the ad's image on 127.0.0.1 and registers its post event experience handler");
        byte[] image = read("image.png");
        // Port 0 lets the operating system pick a free port, which is read back below to build the
        // ad's URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            // The image's exact byte count is sent as the content length, and closing the exchange
            // ends the response.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        new VerizonNativeControllerPlugin(application);
        // The handler is registered as a constructor reference, so the registry can create
        // handlers for the "example/landing" id.
        PEXRegistry.registerHandler("example/landing", LandingHandler::new);

        step("The app prepares the ad and loads its resources");
        AdContent adContent = new AdContent(new String(read("ad.json"), StandardCharsets.UTF_8)
                .replace("{server}", "http://127.0.0.1:" + server.getAddress().getPort()));
        VerizonNativeController controller = new VerizonNativeController();
        // Concatenation operands are evaluated left to right, so prepare has run before the ad
        // type and component ids are read.
        print("accepts: " + VerizonNativeController.accepts(adContent) + ", prepare: " + controller.prepare(adContent)
                + ", ad type: " + controller.getAdType() + ", components: " + controller.getComponentIds(null)
                + ", required: " + controller.getRequiredComponentIds());
        CompletableFuture<ErrorInfo> loaded = new CompletableFuture<>();
        // The callback completes the future with the reported ErrorInfo; get below waits at most
        // 30 seconds and throws TimeoutException if the callback never arrives.
        controller.loadResources(false, 10000, loaded::complete);
        print("loadResources: " + loaded.get(30, TimeUnit.SECONDS));
        // After loading, the image component's JSON holds the path of the downloaded file under
        // ASSET_KEY.
        File asset = new File(controller.getComponentJSON(null, "image").getString(VerizonNativeController.ASSET_KEY));
        print("image asset: " + asset + " (" + asset.length() + " bytes)");

        step("The app builds the ad's components and shows them");
        // setup takes the activity through create, start and resume, so the ad views can be
        // attached to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAd nativeAd = new NativeAd(new VerizonNativeAdAdapter(controller), 50, new NativeAd.NativeAdListener() {
            @Override
            public void onRequiredComponentsViewed(NativeAd ad) {
                print("onRequiredComponentsViewed");
            }

            @Override
            public void onViewable(NativeAd ad, boolean viewable) {
                print("onViewable: " + viewable);
            }
        });
        VASTextView headline = nativeAd.getText(activity, "headline");
        VASDisplayMediaView media = nativeAd.getDisplayMedia(activity, "image");
        NativeComponentBundle details = nativeAd.getBundle("details");
        print("headline: " + headline.getText() + ", media: " + ((ImageView) media.getChildAt(0)).getDrawable().getIntrinsicWidth() + " px wide image" + ", details: " + details.getComponentIds()
                + ", body: " + details.getText(activity, "body").getText() + ", cta: " + details.getText(activity, "cta").getText());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(headline);
        // The media view is given a fixed 200 by 200 size, so it has an area on screen.
        layout.addView(media, 200, 200);
        activity.setContentView(layout);
        // Advances the main looper by a second so timed main-thread work can run, first with the
        // media shown and then, after it is hidden, again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        media.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        step("The user taps the ad: the post event experience runs");
        // LandingHandler.execute never calls the listener, so an empty one is enough here.
        controller.getLoadedPostEventExperience("landing").execute(activity, new PEXHandler.PEXHandlerListener() {
        }, new JSONObject());

        step("The app releases the ad");
        nativeAd.release();
        controller.release();
        // Bounds the wait to 30 seconds; the result is not checked, so the run goes on either way.
        experienceReleased.await(30, TimeUnit.SECONDS);
        // Reports whether releasing the ad detached the media view and whether the downloaded
        // asset's folder survived.
        print("media detached: " + (media.getParent() == null) + ", assets folder still there: " + asset.getParentFile().exists());
        server.stop(0);
    }

    /**
     * prepare stores the experience data and reports completion at once; execute reads landingUrl
     * from that data, so it relies on prepare having run first.
     */
    static class LandingHandler implements PEXHandler {
        private JSONObject data;

        @Override
        public void prepare(PEXPrepareListener listener, boolean cacheable, JSONObject data) {
            this.data = data;
            print("experience prepared with " + data);
            listener.onComplete(null);
        }

        @Override
        public void execute(Context context, PEXHandlerListener listener, JSONObject landingOptions) {
            print("experience executed: opens " + data.optString("landingUrl"));
        }

        @Override
        public void release() {
            print("experience released");
            experienceReleased.countDown();
        }
    }

    private static byte[] read(String name) throws Exception {
        // The named file must be on the test classpath under /example/; the stream is closed after
        // all its bytes are read.
        try (InputStream in = AppExample.class.getResourceAsStream("/example/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void step(String title) {
        System.out.println("\n== " + title);
    }

    private static void print(String line) {
        System.out.println("-> " + line);
    }
}
