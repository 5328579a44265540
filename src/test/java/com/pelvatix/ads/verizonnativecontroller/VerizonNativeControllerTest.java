/*
 * Robolectric tests of the native controller's lifecycle: prepare validates the ad JSON,
 * loadResources downloads component assets from AssetServer and prepares post event experiences
 * through handlers registered in PEXRegistry, and release stops threads, releases handlers and
 * deletes the ad's asset folder. The ad and pex helpers build the ad JSON from fragments, and code
 * turns each result into one int to compare. Timeouts are driven by advancing Robolectric's system
 * clock rather than by real waiting.
 */
package com.pelvatix.ads.verizonnativecontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.AssetServer;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.PEXRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class VerizonNativeControllerTest {
    /**
     * The registry is static, so this registration outlives each test and every setUp replaces it.
     */
    private static final String PEX_TYPE = "test/pex";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every handler the factory makes, in creation order, so tests can inspect the one the
     * controller asked for.
     */
    private final List<RecordingHandler> handlers = new ArrayList<>();
    private AssetServer server;
    private VerizonNativeController controller;

    @Before
    public void setUp() throws Exception {
        new VerizonNativeControllerPlugin(application);
        // Registered anew each test so the factory adds to this test instance's own list.
        PEXRegistry.registerHandler(PEX_TYPE, () -> {
            RecordingHandler handler = new RecordingHandler();
            handlers.add(handler);
            return handler;
        });
        server = new AssetServer();
        controller = new VerizonNativeController();
    }

    @After
    public void tearDown() {
        server.close();
        controller.release();
    }

    static AdContent ad(String requiredComponents, String components, String postEventExperiences) {
        // The three fragments are spliced in as raw JSON text, so callers must pass valid JSON.
        return new AdContent("{\"adInfo\":{\"type\":\"inline\",\"omSessionType\":\"native\",\"omVendors\":[{\"vendorKey\":\"v\"}]},"
                + "\"requiredComponents\":" + requiredComponents + ",\"components\":" + components
                + ",\"postEventExperiences\":" + postEventExperiences + "}");
    }

    static String pex(String id, String contentType) {
        // Each experience carries data {"k":"v"}, which the handler's prepare should receive.
        return "{\"id\":\"" + id + "\",\"cacheable\":true,\"contentType\":\"" + contentType + "\",\"secret\":false,\"data\":{\"k\":\"v\"}}";
    }

    // The error code of a result, 0 for success
    static int code(ErrorInfo errorInfo) {
        return errorInfo == null ? 0 : errorInfo.getErrorCode();
    }

    private CompletableFuture<ErrorInfo> startLoad(boolean skipAssets, int timeout) {
        CompletableFuture<ErrorInfo> result = new CompletableFuture<>();
        // Returns at once; the listener completes the future from whatever thread the controller
        // uses.
        controller.loadResources(skipAssets, timeout, result::complete);
        return result;
    }

    private int load(String requiredComponents, String components) throws Exception {
        // Prepare must succeed, returning null, before loading; no experiences are included, so
        // only assets are loaded.
        assertNull(controller.prepare(ad(requiredComponents, components, "[]")));
        return code(startLoad(false, 0).get(10, TimeUnit.SECONDS));
    }

    private File assetOf(String componentId) throws Exception {
        // A null bundle JSON means the top level; the asset key holds the downloaded file's path.
        return new File(controller.getComponentJSON(null, componentId).getString(VerizonNativeController.ASSET_KEY));
    }

    @Test
    public void acceptsContentWithAdInfoAndComponents() {
        assertTrue(VerizonNativeController.accepts(ad("[]", "{}", "[]")));
        assertFalse(VerizonNativeController.accepts(new AdContent("{\"adInfo\":{},\"components\":[]}")));
        assertFalse(VerizonNativeController.accepts(new AdContent("not json")));
        assertFalse(VerizonNativeController.accepts(null));
    }

    @Test
    public void prepareNeedsEveryRequiredComponent() {
        // A required id missing from components fails prepare, and the failed prepare leaves no ad
        // type behind.
        assertEquals(VerizonNativeController.ERROR_MISSING_REQUIRED_ASSET,
                code(controller.prepare(ad("[\"title\",\"icon\"]", "{\"title\":{}}", "[]"))));
        assertNull(controller.getAdType());
        // An empty required list fails with the same code, so at least one required component is
        // expected.
        assertEquals(VerizonNativeController.ERROR_MISSING_REQUIRED_ASSET, code(controller.prepare(ad("[]", "{\"title\":{}}", "[]"))));
        // Unparseable content gives a different code.
        assertEquals(VerizonNativeController.ERROR_CREATING_ASSETS, code(controller.prepare(new AdContent("{"))));
        assertNull(controller.prepare(ad("[\"title\"]", "{\"title\":{}}", "[]")));
    }

    @Test
    public void gettersReadTheBundle() throws Exception {
        assertNull(controller.prepare(ad("[\"title\"]", "{\"title\":{\"text\":\"Hi\"},"
                + "\"cta\":{\"variants\":{\"short\":{\"text\":\"Go\"}}},\"card\":{\"components\":{\"body\":{\"text\":\"B\"}}}}", "[]")));
        assertEquals("inline", controller.getAdType());
        assertEquals("native", controller.getOMSessionType());
        assertEquals("v", controller.getOMVendors().getJSONObject(0).getString("vendorKey"));
        assertEquals("Hi", controller.getComponentJSON(null, "title").getString("text"));
        // A third argument picks a variant from the component's "variants"; an unknown variant
        // gives null.
        assertEquals("Go", controller.getComponentJSON(null, "cta", "short").getString("text"));
        assertNull(controller.getComponentJSON(null, "cta", "long"));
        assertNull(controller.getComponentJSON(null, "none"));
        JSONObject card = controller.getComponentJSON(null, "card");
        // Passing a sub-bundle's JSON first looks up inside its own components.
        assertEquals("B", controller.getComponentJSON(card, "body").getString("text"));
        assertEquals(new HashSet<>(Arrays.asList("title", "cta", "card")), controller.getComponentIds(null));
        assertEquals(new HashSet<>(Arrays.asList("body")), controller.getComponentIds(card));
        assertEquals(new HashSet<>(Arrays.asList("title")), controller.getRequiredComponentIds());
    }

    @Test
    public void loadDownloadsEveryAsset() throws Exception {
        // Both the top-level image and the icon nested in the card sub-bundle are downloaded.
        assertEquals(0, load("[\"image\"]", "{\"image\":{\"url\":\"" + server.url("/a.png")
                + "\"},\"card\":{\"components\":{\"icon\":{\"url\":\"" + server.url("/b.png") + "\"}}}}"));
        assertArrayEquals(server.image, Files.readAllBytes(assetOf("image").toPath()));
        JSONObject icon = controller.getComponentJSON(controller.getComponentJSON(null, "card"), "icon");
        File iconFile = new File(icon.getString(VerizonNativeController.ASSET_KEY));
        assertArrayEquals(server.image, Files.readAllBytes(iconFile.toPath()));
        // Each ad's assets sit in their own folder under the root path in external files, hence
        // two getParentFile steps.
        assertEquals(new File(application.getExternalFilesDir(null), "com.pelvatix.ads/VerizonNativeController/assets"),
                iconFile.getParentFile().getParentFile());
    }

    @Test
    public void onlyAFailedRequiredAssetFailsTheLoad() throws Exception {
        // A failed required download fails the load, and the ad's asset folder is removed.
        assertEquals(VerizonNativeController.ERROR_LOADING_REQUIRED_ASSET, load("[\"image\"]",
                "{\"image\":{\"url\":\"" + server.url("/missing") + "\"}}"));
        assertFalse(assetOf("image").getParentFile().exists());
        // A failed optional download still lets the load succeed; the folder stays and the failing
        // component still has an asset path.
        assertEquals(0, load("[\"title\"]", "{\"title\":{},\"image\":{\"url\":\"" + server.url("/missing") + "\"}}"));
        assertTrue(assetOf("image").getParentFile().exists());
    }

    @Test
    public void loadTimesOutAndAllowsOneAtATime() throws Exception {
        // The "/hang" request gets no answer until the server closes, so the load stays in
        // progress.
        assertNull(controller.prepare(ad("[\"image\"]", "{\"image\":{\"url\":\"" + server.url("/hang") + "\"}}", "[]")));
        CompletableFuture<ErrorInfo> first = startLoad(false, 5000);
        // Waiting until the server has the request ensures the first load is downloading before
        // the second starts.
        assertTrue(server.hangRequested.await(10, TimeUnit.SECONDS));
        // A second load while one is running is refused at once.
        assertEquals(VerizonNativeController.ERROR_ASSET_LOAD_IN_PROGRESS, code(startLoad(false, 0).get(10, TimeUnit.SECONDS)));
        assertFalse(first.isDone());
        // Advancing the shadow clock by exactly the 5000 ms timeout is expected to end the first
        // load with a timeout.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertEquals(VerizonNativeController.ERROR_LOAD_TIMED_OUT, code(first.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void aTimedOutLoadLeavesTheNextLoadAlone() throws Exception {
        BlockingQueue<PEXHandler.PEXPrepareListener> prepares = new LinkedBlockingQueue<>();
        // This handler keeps its listener, so the test decides when each prepare completes.
        PEXRegistry.registerHandler("test/held", () -> new RecordingHandler() {
            @Override
            public void prepare(PEXPrepareListener listener, boolean cacheable, JSONObject data) {
                prepares.add(listener);
            }
        });
        assertNull(controller.prepare(ad("[\"title\"]", "{\"title\":{}}", "[" + pex("p1", "test/held") + "]")));
        // Skipping assets leaves only the experience to prepare.
        CompletableFuture<ErrorInfo> first = startLoad(true, 5000);
        PEXHandler.PEXPrepareListener firstPrepare = prepares.poll(10, TimeUnit.SECONDS);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertEquals(VerizonNativeController.ERROR_LOAD_TIMED_OUT, code(first.get(10, TimeUnit.SECONDS)));
        CompletableFuture<ErrorInfo> second = startLoad(true, 0);
        PEXHandler.PEXPrepareListener secondPrepare = prepares.poll(10, TimeUnit.SECONDS);
        // The timed-out load's late completion comes first; the second load must still succeed and
        // not be settled by it.
        firstPrepare.onComplete(null);
        secondPrepare.onComplete(null);
        assertEquals(0, code(second.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void aFailedAssetFolderDoesNotBlockTheNextLoad() throws Exception {
        File root = VerizonNativeController.getRootAssetsDir();
        root.getParentFile().mkdirs();
        // A plain file at the root path keeps the asset folder from being made, so the load fails.
        assertTrue(root.createNewFile());
        String components = "{\"image\":{\"url\":\"" + server.url("/a.png") + "\"}}";
        assertEquals(VerizonNativeController.ERROR_NOT_CREATED, load("[\"image\"]", components));
        assertTrue(root.delete());
        // Once the file is gone the same load succeeds, so the failure left nothing blocking.
        assertEquals(0, load("[\"image\"]", components));
    }

    @Test
    public void releaseStopsTheControllerThreads() throws Exception {
        assertNull(controller.prepare(ad("[\"title\"]", "{\"title\":{}}", "[" + pex("p1", PEX_TYPE) + "]")));
        CompletableFuture<Thread> controllerThread = new CompletableFuture<>();
        // The listener records the thread it runs on, taken as the controller's worker thread.
        controller.loadResources(true, 0, errorInfo -> controllerThread.complete(Thread.currentThread()));
        // The handler's prepare recorded its own thread; both threads must end after release.
        Thread[] threads = {controllerThread.get(10, TimeUnit.SECONDS), handlers.get(0).preparedOn};
        controller.release();
        for (Thread thread : threads) {
            // join bounds the wait at 10 seconds, and the thread's name labels a failure.
            thread.join(10000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void loadNeedsPrepare() throws Exception {
        // Loading without a prepared ad fails.
        assertEquals(VerizonNativeController.ERROR_NOT_CREATED, code(startLoad(true, 0).get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void experiencesAreLoadedExecutedAndReleased() throws Exception {
        assertNull(controller.prepare(ad("[\"image\"]", "{\"image\":{\"url\":\"" + server.url("/a.png") + "\"}}",
                "[" + pex("p1", PEX_TYPE) + "]")));
        assertEquals(0, code(startLoad(false, 0).get(10, TimeUnit.SECONDS)));
        RecordingHandler handler = handlers.get(0);
        // The handler received the experience's data object.
        assertEquals("v", handler.data.getString("k"));
        controller.getLoadedPostEventExperience("p1").execute(application, new PEXHandler.PEXHandlerListener() {
        }, null);
        assertTrue(handler.executed);
        File assetsDir = assetOf("image").getParentFile();
        controller.release();
        // Waits on the latch because the handler may be released on another thread.
        assertTrue(handler.released.await(10, TimeUnit.SECONDS));
        // Release also deletes the ad's asset folder.
        assertFalse(assetsDir.exists());
    }

    @Test
    public void experienceWithoutHandlerFailsTheLoad() throws Exception {
        assertNull(controller.prepare(ad("[\"title\"]", "{\"title\":{}}", "[" + pex("p2", "unregistered/type") + "]")));
        // An experience whose content type has no registered handler fails the load.
        assertEquals(VerizonNativeController.ERROR_NO_SUCH_EXPERIENCE, code(startLoad(true, 0).get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void abortStopsTheLoadWithoutCallingItsListener() throws Exception {
        assertNull(controller.prepare(ad("[\"image\"]", "{\"image\":{\"url\":\"" + server.url("/hang") + "\"}}", "[]")));
        CompletableFuture<ErrorInfo> aborted = startLoad(false, 0);
        assertTrue(server.hangRequested.await(10, TimeUnit.SECONDS));
        // Aborting while the download hangs frees the controller for a new load.
        controller.abortLoadAssets();
        assertEquals(0, code(startLoad(true, 0).get(10, TimeUnit.SECONDS)));
        // The aborted load's listener has not been called.
        assertFalse(aborted.isDone());
    }

    @Test
    public void loadSweepsExpiredAssetFolders() throws Exception {
        File root = VerizonNativeController.getRootAssetsDir();
        File expired = new File(root, "expired");
        File recent = new File(root, "recent");
        assertTrue(expired.mkdirs() && recent.mkdirs());
        // Backdated 13 hours, old enough to be swept, while the untouched folder is kept.
        assertTrue(expired.setLastModified(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13)));
        assertEquals(0, load("[\"title\"]", "{\"title\":{}}"));
        assertFalse(expired.exists());
        assertTrue(recent.exists());
    }

    /**
     * Completes prepare at once on the calling thread and records what it was given; the fields
     * are volatile because the controller calls it from its own threads.
     */
    static class RecordingHandler implements PEXHandler {
        final CountDownLatch released = new CountDownLatch(1);
        volatile JSONObject data;
        volatile boolean executed;
        volatile Thread preparedOn;

        @Override
        public void prepare(PEXPrepareListener listener, boolean cacheable, JSONObject data) {
            this.data = data;
            preparedOn = Thread.currentThread();
            // Completing with null means success.
            listener.onComplete(null);
        }

        @Override
        public void execute(android.content.Context context, PEXHandlerListener listener, JSONObject landingOptions) {
            executed = true;
        }

        @Override
        public void release() {
            released.countDown();
        }
    }
}
