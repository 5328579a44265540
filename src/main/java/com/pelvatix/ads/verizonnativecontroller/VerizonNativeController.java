package com.pelvatix.ads.verizonnativecontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.VerizonAdsFilesBridge;
import com.safedk.android.internal.partials.VerizonAdsThreadBridge;
import com.safedk.android.utils.Logger;
import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.PEXRegistry;
import com.pelvatix.ads.PostEventExperience;
import com.pelvatix.ads.utils.HttpUtils;
import com.pelvatix.ads.utils.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String.format calls in this class use the default locale.
 */
@SuppressLint("DefaultLocale")
public class VerizonNativeController {

    public static final String ASSET_KEY = "asset";
    private static String WHO;
    private static com.pelvatix.ads.Logger logger;
    private static final String COMPONENTS_OBJECT = "components";
    private static final String VARIANTS_OBJECT = "variants";
    private static final String URL_KEY = "url";
    private static final String ADINFO_OBJECT = "adInfo";
    /**
     * Downloads and experience preparations share this pool. At most three run at once, and the
     * rest wait in its queue.
     */
    private static final int MAX_THREADS = 3;
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is twelve hours and fits in an int.
     */
    private static final int ASSET_EXPIRATION_TIME = 1000 * 60 * 60 * 12;

    private static final int LOAD_RESOURCES = 0;
    private static final int LOAD_TIMED_OUT = 1;
    private static final int RESOURCE_LOADED = 2;
    private static final int ABORT_LOAD = 3;
    private static final int LOAD_RESOURCES_COMPLETE = 4;
    private static final int RELEASE_RESOURCES = 5;

    public static final int ERROR_CREATING_ASSETS = -1;
    public static final int ERROR_LOADING_REQUIRED_ASSET = -2;
    public static final int ERROR_LOAD_TIMED_OUT = -3;
    public static final int ERROR_ASSET_LOAD_IN_PROGRESS = -4;
    public static final int ERROR_NOT_CREATED = -5;
    public static final int ERROR_NO_SUCH_EXPERIENCE = -6;
    public static final int ERROR_MISSING_REQUIRED_ASSET = -7;
    public static final int ERROR_ABORTED = -8;
    private final Handler handler;
    private final ExecutorService executorService;
    private Map<String, LoadedPostEventExperience> loadedPostEventExperiences;
    private JSONObject nativeJSON;
    private File assetsDir;
    private LoadResourcesMessage activeLoadResourcesMessage;

    // The static fields are only initialized when the SDK is enabled
    static {
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/verizonnativecontroller/VerizonNativeController;-><clinit>()V");
        if (DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            StartTimeStats startTimeStats = StartTimeStats.getInstance();
            startTimeStats.startMeasure("com.pelvatix.ads",
                    "Lcom/pelvatix/ads/verizonnativecontroller/VerizonNativeController;-><clinit>()V");
            safedk_VerizonNativeController_clinit_eba4e5bfbea3ef16801973244ec38857();
            startTimeStats.stopMeasure("Lcom/pelvatix/ads/verizonnativecontroller/VerizonNativeController;-><clinit>()V");
        }
    }

    static void safedk_VerizonNativeController_clinit_eba4e5bfbea3ef16801973244ec38857() {
        logger = com.pelvatix.ads.Logger.getInstance(VerizonNativeController.class);
        WHO = VerizonNativeController.class.getName();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// CONSTRUCTOR AND ACCEPTS ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor for Verizon native controller instances.
     */
    public VerizonNativeController() {
        // Every message handler below runs on this single thread, so loads, timeouts, aborts and
        // releases are applied one at a time in posting order.
        HandlerThread handlerThread = new HandlerThread(WHO);
        VerizonAdsThreadBridge.threadStart(handlerThread);
        // getLooper waits for a started thread to prepare its looper, so the thread has to be
        // started before this line.
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg == null) {
                    return true;
                }
                switch (msg.what) {
                    case LOAD_RESOURCES:
                        onLoadResources((LoadResourcesMessage) msg.obj);
                        break;
                    case LOAD_TIMED_OUT:
                        onLoadTimedOut((LoadResourcesMessage) msg.obj);
                        break;
                    case RESOURCE_LOADED:
                        onResourceLoaded((ResourceLoadedMessage) msg.obj);
                        break;
                    case ABORT_LOAD:
                        onLoadAborted();
                        break;
                    case LOAD_RESOURCES_COMPLETE:
                        onLoadResourcesComplete((LoadResourcesMessage) msg.obj);
                        break;
                    case RELEASE_RESOURCES:
                        onReleaseAssets();
                        break;
                    default:
                        logger.w(String.format("Received unexpected message with what = %d", msg.what));
                        break;
                }
                return true;
            }
        });
        executorService = Executors.newFixedThreadPool(MAX_THREADS);
        loadedPostEventExperiences = new HashMap<String, LoadedPostEventExperience>();
    }

    /**
     * Determines if this controller accepts the content.
     *
     * @param adContent AdContent to check.
     * @return true if accepts and false otherwise.
     */
    public static boolean accepts(AdContent adContent) {
        if ((adContent == null) || (adContent.getContent() == null)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(adContent.getContent());
            // getJSONObject throws rather than returning null when a key is missing or is not an
            // object. Any missing part ends in the catch and yields false.
            if ((json.getJSONObject(ADINFO_OBJECT) != null) && (json.getJSONObject(COMPONENTS_OBJECT) != null)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// VERIZON NATIVE CONTROLLER ////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Prepares the Verizon native controller for use with the given ad content.
     *
     * @param adContent AdContent to be used with this Verizon native controller.
     * @return null on success or an ErrorInfo instance on failure.
     */
    public ErrorInfo prepare(AdContent adContent) {
        ErrorInfo errorInfo = null;
        try {
            // Assigned before validation because the two getters below read this field and return
            // empty sets while it is null. A null adContent or unparsable content lands in the
            // catch as ERROR_CREATING_ASSETS.
            nativeJSON = new JSONObject(adContent.getContent());

            // Validate required component ids
            Set<String> requiredComponentIds = getRequiredComponentIds();
            Set<String> loadedComponentIds = getComponentIds(nativeJSON);
            if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Advertiser required component ids: %s", requiredComponentIds));
            }
            // An absent, non-array or unreadable "requiredComponents" also ends up empty here and
            // is reported the same way.
            if (requiredComponentIds.isEmpty()) {
                errorInfo = new ErrorInfo(WHO, "Required components is missing or empty", ERROR_MISSING_REQUIRED_ASSET);
            } else if (!loadedComponentIds.containsAll(requiredComponentIds)) {
                // A non-empty set here is the HashSet built by convertJSONArrayToSet, so it can be
                // modified. After removal it holds only the missing ids for the message.
                requiredComponentIds.removeAll(loadedComponentIds);
                errorInfo = new ErrorInfo(WHO, String.format("Missing advertiser required components: %s", requiredComponentIds), ERROR_MISSING_REQUIRED_ASSET);
            }
        } catch (Exception e) {
            errorInfo = new ErrorInfo(WHO, "Error creating assets", ERROR_CREATING_ASSETS);
        }
        if (errorInfo != null) {
            // Clearing the JSON makes every getter return null or empty, and a later loadResources
            // reports ERROR_NOT_CREATED.
            nativeJSON = null;
            logger.e(String.format("Failed to prepare controller: %s", errorInfo.toString()));
        }
        return errorInfo;
    }

    /**
     * Retrieves the ad type from the ad bundle.
     *
     * @return String with the ad type or null if the json has not yet been created.
     */
    public String getAdType() {
        if (nativeJSON == null) {
            return null;
        }
        try {
            JSONObject adInfoObject = nativeJSON.getJSONObject(ADINFO_OBJECT);
            return adInfoObject.getString("type");
        } catch (Exception e) {
            logger.e("Error retrieving ad type", e);
        }
        // Reached when "adInfo" or its "type" is missing. Callers see "unknown" for a malformed
        // bundle and null only before a successful prepare.
        return "unknown";
    }

    /**
     * Retrieves the Open Measurement session type parameter from the ad bundle.
     *
     * @return String with the type of OMID session, or
     * null if not found or the json has not yet been created.
     */
    public String getOMSessionType() {
        if (nativeJSON == null) {
            return null;
        }
        try {
            JSONObject adInfoObject = nativeJSON.getJSONObject(ADINFO_OBJECT);
            return adInfoObject.getString("omSessionType");
        } catch (Exception e) {
            logger.e("Error retrieving OM Session type", e);
        }
        return null;
    }

    public JSONObject getNativeJSON() {
        return nativeJSON;
    }

    /**
     * Gets a JSONObject from the bundle representing the response component with the given componentId.
     * An optional parameter, parentJSON, may be provided, in which case this object is used instead of the bundle
     * created from the response object.
     *
     * @param parentJSON Optional JSONObject holding a component with one or more child components.
     * @param componentId String containing component ID
     * @return JSONObject or null if the component does not exist or the json has not yet been created.
     */
    public JSONObject getComponentJSON(JSONObject parentJSON, String componentId) {
        return getComponentJSON(parentJSON, componentId, null);
    }

    /**
     * Gets a JSONObject from the bundle representing the response component with the given componentId.
     * An optional parameter, parentJSON, may be provided, in which case this object is used instead of the bundle
     * created from the response object.
     *
     * @param parentJSON Optional JSONObject holding a component with one or more child components.
     * @param componentId String containing component ID
     * @param variantId   String containing the variant ID
     * @return JSONObject:
     * null if the json has not yet been created
     * or if the component is not in the bundle
     * or if the Variant does not exist.
     */
    public JSONObject getComponentJSON(JSONObject parentJSON, String componentId, String variantId) {
        // Checked even when parentJSON is given, so nothing is found after a release or a failed
        // prepare.
        if (nativeJSON == null) {
            return null;
        }
        JSONObject componentsJSON;
        JSONObject componentJSON;
        try {
            if (parentJSON == null) {
                componentsJSON = nativeJSON.getJSONObject(COMPONENTS_OBJECT);
            } else {
                componentsJSON = parentJSON.getJSONObject(COMPONENTS_OBJECT);
            }
        } catch (Exception ex) {
            logger.w("Bundle does not contain components");
            return null;
        }
        try {
            componentJSON = componentsJSON.getJSONObject(componentId);
        } catch (Exception e) {
            logger.w(String.format("Component '%s' does not exist in bundle", componentId));
            return null;
        }
        try {
            if ((variantId != null) && (componentJSON != null)) {
                JSONObject variantsJSON = componentJSON.getJSONObject(VARIANTS_OBJECT);
                return variantsJSON.getJSONObject(variantId);
            }
            return componentJSON;
        } catch (Exception ex) {
            logger.w(String.format("Variant '%s' does not exist for component id '%s'",
                    variantId, componentId));
            return null;
        }
    }

    /**
     * Retrieves the component IDs from the ad bundle.
     *
     * @param parentJSON Optional JSONObject holding a component with one or more child components.
     * @return a set of component ids or an empty set if the json has not yet been created.
     */
    public Set<String> getComponentIds(JSONObject parentJSON) {
        if (nativeJSON == null) {
            return Collections.emptySet();
        }
        JSONObject componentsObject;
        try {
            if (parentJSON == null) {
                componentsObject = nativeJSON.getJSONObject(COMPONENTS_OBJECT);
            } else {
                componentsObject = parentJSON.getJSONObject(COMPONENTS_OBJECT);
            }
            // names() gives null for an empty object; the resulting exception is caught and an
            // empty set is returned.
            JSONArray keys = componentsObject.names();
            return convertJSONArrayToSet(keys);
        } catch (Exception e) {
            logger.w("Invalid JSON structure for 'components'");
        }
        return Collections.emptySet();
    }

    /**
     * Retrieves the required component IDs from the ad bundle.
     *
     * @return A set of required component ids or an empty set if the json is unavailable or invalid.
     */
    public Set<String> getRequiredComponentIds() {
        if (nativeJSON == null) {
            return Collections.emptySet();
        }
        try {
            JSONArray requiredComponents = nativeJSON.getJSONArray("requiredComponents");
            return convertJSONArrayToSet(requiredComponents);
        } catch (Exception e) {
            logger.e("Missing or invalid JSON structure for 'requiredComponents'");
        }
        return Collections.emptySet();
    }

    /**
     * Retrieves the OMVendors JSONArray from the ad bundle.
     *
     * @return JSONArray containing all definitions of vendors for Open Measurement
     * or null if the json has not yet been created or is invalid.
     */
    public JSONArray getOMVendors() {
        if (nativeJSON == null) {
            return null;
        }
        try {
            JSONObject adinfo = nativeJSON.getJSONObject(ADINFO_OBJECT);
            return adinfo.getJSONArray("omVendors");
        } catch (Exception e) {
            logger.e("Invalid JSON structure for 'omVendors'");
        }
        return null;
    }

    /**
     * Gets the LoadedPostEventExperience instance associated with the given id.
     *
     * @return The LoadedPostEventExperience instance associated with the given id.
     * LoadedPostEventExperience not found, return null.
     */
    public LoadedPostEventExperience getLoadedPostEventExperience(String pexId) {
        return loadedPostEventExperiences.get(pexId);
    }

    /**
     * Returns a set of PostEventExperiences retrieved from the ad bundle.
     *
     * @return Set of PostEventExperiences.
     */
    Set<PostEventExperience> getPostEventExperiences() {
        Set<PostEventExperience> experienceSet = new HashSet<PostEventExperience>();
        if (nativeJSON == null) {
            return experienceSet;
        }
        // An absent or non-array "postEventExperiences" means there are none.
        JSONArray experiencesArray = nativeJSON.optJSONArray("postEventExperiences");
        if (experiencesArray != null) {
            for (int i = 0; i < experiencesArray.length(); i++) {
                PostEventExperience postEventExperience;
                try {
                    // id, cacheable, contentType and secret must all be present. An entry missing
                    // any of them is skipped and not counted toward the load. Only data is
                    // optional.
                    JSONObject experienceJson = experiencesArray.getJSONObject(i);
                    postEventExperience = new PostEventExperience();
                    postEventExperience.id = experienceJson.getString("id");
                    postEventExperience.cacheable = experienceJson.getBoolean("cacheable");
                    postEventExperience.contentType = experienceJson.getString("contentType");
                    postEventExperience.secret = experienceJson.getBoolean("secret");
                    postEventExperience.data = experienceJson.optJSONObject("data");
                } catch (JSONException e) {
                    logger.e("Error occurred processing Experience json.", e);
                    continue;
                }
                experienceSet.add(postEventExperience);
            }
        }
        return experienceSet;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Create and Download Assets ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Downloads any remote assets from the ad content.
     *
     * @param skipAssets       If true the asset downloads may be skipped. This however does not skip
     *                         processing of post event experiences or validation of required components.
     * @param timeout          The timeout for the load request and for each asset download. A value of 0
     *                         sets no overall timeout for the load request.
     * @param loadRequestCompleteListener A callback function receiving status and load results upon request complete.
     */
    public void loadResources(boolean skipAssets, int timeout, LoadResourcesListener loadRequestCompleteListener) {
        // A null listener is rejected with no callback, since nothing could receive the result.
        if (loadRequestCompleteListener == null) {
            logger.e("LoadResourcesListener cannot be null");
            return;
        }
        LoadResourcesMessage loadAssetsMessage = new LoadResourcesMessage(skipAssets, timeout, loadRequestCompleteListener);
        // Returns at once. The result arrives later through the listener, which is called on the
        // controller thread.
        handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES, loadAssetsMessage));
    }

    /**
     * Downloads all assets queued for loading. This will also create an associated assets directory.
     * Errors encountered will be reported via ErrorInfo to the LoadResourcesListener.
     *
     * @param loadAssetsMessage LoadAssetsMessage object.
     */
    private void onLoadResources(LoadResourcesMessage loadAssetsMessage) {

        // Checked before the active-request gate, so an unprepared controller never becomes busy.
        if (nativeJSON == null) {
            loadAssetsMessage.errorInfo = new ErrorInfo(WHO, "Native JSON object has not been created", ERROR_NOT_CREATED);
            notifyLoadResourcesCompleted(loadAssetsMessage);
            return;
        }

        // Failing here reports ERROR_ASSET_LOAD_IN_PROGRESS to the new listener at once and leaves
        // the running request untouched.
        if (!setActiveLoadAssetsRequest(loadAssetsMessage)) {
            return;
        }

        // Sweeps every directory under the shared root that is older than twelve hours, including
        // those of other instances, before this load creates its own.
        deleteExpiredAssetsDirectories();

        Map<String, QueuedAsset> assetQueue = new HashMap<String, QueuedAsset>();

        // With skipAssets no directory is created and no component receives an "asset" path. Post
        // event experiences are still loaded and counted.
        if (!loadAssetsMessage.skipAssets) {
            // Create an assets directory for this instance
            assetsDir = createAssetsDirectoryForInstance();
            if (assetsDir == null) {
                loadAssetsMessage.errorInfo = new ErrorInfo(WHO, "Unable to create assets directory", ERROR_NOT_CREATED);
                activeLoadResourcesMessage = null;
                notifyLoadResourcesCompleted(loadAssetsMessage);
                return;
            }

            // Queue assets for downloading
            buildQueueOfAssetsToLoad(nativeJSON.optJSONObject(COMPONENTS_OBJECT), assetQueue, getRequiredComponentIds());
        }

        // Retrieve the post event experiences
        Set<PostEventExperience> postEventExperiences = getPostEventExperiences();

        // Set number of requests to expect
        loadAssetsMessage.numRequested = assetQueue.size() + postEventExperiences.size();


        // Check for possibility that a no assets were found to be downloaded
        if (loadAssetsMessage.numRequested == 0) {
            logger.d("No resources to load");
            handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES_COMPLETE, loadAssetsMessage));
            return;
        }
        if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Requesting load of %d resources", loadAssetsMessage.numRequested));
        }

        // Start delayed message if a non-zero timeout is set
        if (loadAssetsMessage.timeout > 0) {
            // The delay is in milliseconds, and the same value also bounds each single download.
            // Zero or a negative value means no overall timeout.
            handler.sendMessageDelayed(handler.obtainMessage(LOAD_TIMED_OUT, loadAssetsMessage), loadAssetsMessage.timeout);
        }

        // Process asset downloads
        for (Map.Entry<String, QueuedAsset> entry : assetQueue.entrySet()) {
            downloadAsset(entry.getKey(), entry.getValue(), loadAssetsMessage);
        }

        for (final PostEventExperience postEventExperience : postEventExperiences) {
            loadPostEventExperience(postEventExperience, loadAssetsMessage);
        }

    }

    /**
     * Starts an http file download request on the thread allocated from the executor on the service.
     *
     * @param url               URL of the asset to download
     * @param asset             File descriptor and required status of the asset to download
     * @param loadAssetsMessage High level container object for asset load data
     */
    private void downloadAsset(final String url, final QueuedAsset asset, final LoadResourcesMessage loadAssetsMessage) {
        VerizonAdsThreadBridge.executorExecute(executorService, new Runnable() {
            @Override
            public void run() {
                ErrorInfo errorInfo = null;
                if (url == null) {
                    // No url. Log this but don't report as an error.
                    logger.w("url is null -- skipping asset download");
                } else if (loadAssetsMessage.errorInfo != null) {
                    // Abort and failure handling is done where the error was set.
                    logger.d("Asset loading encountered an error -- skipping asset download");
                } else {
                    HttpUtils.Response response = HttpUtils.getFileFromGetRequest(url, asset.file, loadAssetsMessage.timeout);
                    if (response.file == null) {
                        // Only a required asset fails the load. An optional failure is logged and
                        // counts as a successful response.
                        if (asset.required) {
                            errorInfo = new ErrorInfo(WHO,
                                    String.format("File download failed for required asset with code %d: %s", response.code, url),
                                    ERROR_LOADING_REQUIRED_ASSET);
                            logger.w(errorInfo.toString());
                        } else {
                            logger.w(String.format("File download failed for optional asset with code %d: %s", response.code, url));
                        }
                    }
                }
                // Posted in every branch, including a null url or an already failed request, so
                // the response count always reaches numRequested.
                handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED, new ResourceLoadedMessage(loadAssetsMessage, errorInfo)));
            }
        });
    }

    /**
     * Scans a component data structure for asset urls, updates the asset queue with files associated
     * with those urls, and updates the component definitions in the data structure with the path to the
     * downloaded asset so that views may be created from it later.
     *
     * @param components   JSONObject holding a component with one or more child components, variants,
     *                     or assets.
     * @param assetQueue   HashMap mapping queued downloads to their associate download urls. The actual
     *                     queue is formed in the onLoadResources method.
     * @param requiredKeys Set of string keys to required components. Pass null if no keys are
     *                     available. The load fails if a required asset can not be retrieved.
     */
    @SuppressWarnings("null")
    void buildQueueOfAssetsToLoad(JSONObject components, Map<String, QueuedAsset> assetQueue, Set<String> requiredKeys) {
        //No components no assets
        if (components == null) {
            return;
        }

        String key;
        JSONObject componentDefinition;
        Iterator<String> keys = components.keys();

        while (keys.hasNext()) {
            //Retrieve the definition of the component represented by this key
            key = keys.next();

            try {
                // A non-object entry is skipped, and the rest of this level is still scanned.
                componentDefinition = components.getJSONObject(key);
            } catch (Exception e) {
                logger.e(String.format("Component definition for key '%s' is not valid - skipping", key));
                continue;
            }

            // Queue component url for asset download
            if (componentDefinition.has(URL_KEY)) {
                String componentURL = componentDefinition.optString(URL_KEY, null);
                if (!TextUtils.isEmpty(componentURL)) {
                    try {
                        boolean required = (requiredKeys != null) && requiredKeys.contains(key);
                        File compFile = queueAssetForLoading(componentURL, assetQueue, required);
                        if (compFile != null) {
                            // Written into the component JSON, which is part of nativeJSON, at
                            // queue time before any download runs. The path is therefore present
                            // even if that download later fails.
                            componentDefinition.put(ASSET_KEY, compFile.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        logger.w("Error adding asset to queue");
                    }
                }
            // Else looking for nested variants object
            } else if (componentDefinition.has(VARIANTS_OBJECT)) {
                JSONObject variantsJSON = componentDefinition.optJSONObject(VARIANTS_OBJECT);
                // Recursively handle objects with child variants
                buildQueueOfAssetsToLoad(variantsJSON, assetQueue, requiredKeys);
            // Else looking for nested components object
            } else if (componentDefinition.has(COMPONENTS_OBJECT)) {
                JSONObject childComponents = componentDefinition.optJSONObject(COMPONENTS_OBJECT);
                // Recursively handle objects with child components
                buildQueueOfAssetsToLoad(childComponents, assetQueue, null);
            }
        }
    }

    /**
     * Adds the given component URL to the asset download queue and returns the File destination
     * so that it can be associated with the JSON object it came from.
     *
     * @param url           URL string for component download and queue key.
     * @param assetQueue    Queue holding associated file details and requirement status.
     * @param requiredAsset Flag indicating if the asset is required to display the creative.
     *                      The requirement status of the asset is updated if the same url is referenced
     *                      multiple times with different requirement flags.
     * @return File location of the asset to be downloaded, null if the queued entry for this url is null.
     */
    private File queueAssetForLoading(String url, Map<String, QueuedAsset> assetQueue, boolean requiredAsset) {
        QueuedAsset queuedAsset;
        // The same url referenced by several components maps to one file and one download. The
        // required flag can only be raised to true here, never lowered.
        if (assetQueue.containsKey(url)) {
            if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Asset already queued for downloading: %s", url));
            }
            queuedAsset = assetQueue.get(url);
            if (queuedAsset == null) {
                return null;
            }
            if (requiredAsset) {
                queuedAsset.required = true;
            }
        } else {
            if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Queuing asset for downloading: %s", url));
            }
            // The name comes from the queue size before insertion, so distinct urls get
            // asset-1.tmp, asset-2.tmp and so on in discovery order. For example, the third new
            // url sees size 2 and gets asset-3.tmp. Names stay unique because nothing is removed
            // from the queue while it is built.
            String fileName = String.format("asset-%d.tmp", assetQueue.size() + 1);
            queuedAsset = new QueuedAsset(new File(assetsDir, fileName), requiredAsset);
            assetQueue.put(url, queuedAsset);
        }
        return queuedAsset.file;
    }

    /**
     * If an error has not been generated previously for this load request, evaluate and store the
     * result message (error/success). When an error occurs, the load process is still allowed to
     * continue for any remaining assets and the error is reported once all responses are received.
     * The assets directory, and any assets in it, are deleted on assets load failures.
     *
     * @param assetMessage High level container object with asset load data.
     */
    private void onResourceLoaded(ResourceLoadedMessage assetMessage) {
        LoadResourcesMessage loadAssetsMessage = assetMessage.loadResourcesMessage;
        // Counted even in the error state. A request that failed early therefore still reaches
        // completion once every outstanding response is back, and cleanup runs then.
        loadAssetsMessage.numReceived++;

        // If load is already in an error state, don't process new data
        if (loadAssetsMessage.errorInfo != null) {
            logger.d(String.format("Load resource response %d ignored after error", loadAssetsMessage.numReceived));

        // If a current message contains and error update loadAssetsMessage
        } else if (assetMessage.errorInfo != null) {

            if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Load resource response %d failed with error %s",
                        loadAssetsMessage.numReceived, assetMessage.errorInfo.toString()));
            }
            // Set loader class error info that will now place it in an error state
            loadAssetsMessage.errorInfo = assetMessage.errorInfo;
        } else {
            // Generic report of success, this does not indicate successful download of all assets
            if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Load resource response %d succeeded", loadAssetsMessage.numReceived));
            }
        }

        // If the number of expected assets and messages does not match continue waiting
        if (loadAssetsMessage.numReceived == loadAssetsMessage.numRequested) {
            handler.sendMessage(handler.obtainMessage(LOAD_RESOURCES_COMPLETE, loadAssetsMessage));
        }
    }

    /**
     * Verifies that the controller is not currently loading assets and sets the active state
     * so that no other asset load request can be made.
     *
     * @param loadAssetsMessage high level container object with asset load callback and commensurate data
     * @return true if set active ok and false otherwise
     */
    private boolean setActiveLoadAssetsRequest(LoadResourcesMessage loadAssetsMessage) {
        if (activeLoadResourcesMessage != null) {
            loadAssetsMessage.errorInfo = new ErrorInfo(WHO, "Only one active load request allowed at a time", ERROR_ASSET_LOAD_IN_PROGRESS);
            notifyLoadResourcesCompleted(loadAssetsMessage);
            return false;
        }
        activeLoadResourcesMessage = loadAssetsMessage;
        return true;
    }

    /**
     * Aborts the active resource load. A subsequent call to loadResources is necessary to
     * download any remaining assets.
     */
    public void abortLoadAssets() {
        handler.sendMessage(handler.obtainMessage(ABORT_LOAD));
    }

    /**
     * Marks the active request as aborted and cancels its pending timeout.
     */
    private void onLoadAborted() {
        if (activeLoadResourcesMessage == null) {
            logger.d("No active load to abort");
            return;
        }
        // Setting the error lets download tasks that have not started skip their work. Each task
        // still posts its response, so the count still reaches numRequested. The listener is not
        // called here, and onLoadResourcesComplete skips it later because the request is no longer
        // active.
        activeLoadResourcesMessage.errorInfo = new ErrorInfo(WHO, "Load resources aborted", ERROR_ABORTED);
        activeLoadResourcesMessage = null;
        handler.removeMessages(LOAD_TIMED_OUT);
    }

    /**
     * Records a timeout for the active request and calls notifyLoadResourcesCompleted to complete the request.
     *
     * @param loadAssetsMessage LoadAssetsMessage object
     */
    private void onLoadTimedOut(LoadResourcesMessage loadAssetsMessage) {
        // Identity check: a timeout for a request that has already finished or was aborted is
        // ignored.
        if (activeLoadResourcesMessage != loadAssetsMessage) {
            logger.d("Asset load request timed out but is no longer the active request");
            return;
        }
        loadAssetsMessage.errorInfo = new ErrorInfo(WHO, "Load resources timed out", ERROR_LOAD_TIMED_OUT);
        // Cleared before the outstanding responses arrive. Those responses are still counted
        // against this message object.
        activeLoadResourcesMessage = null;
        notifyLoadResourcesCompleted(loadAssetsMessage);
    }

    /**
     * Runs once all responses for a request are in, or straight after onLoadResources when nothing
     * was requested.
     */
    private void onLoadResourcesComplete(LoadResourcesMessage loadAssetsMessage) {
        // A request that timed out or was aborted while a newer load became active leaves that
        // load's directory, experiences, state and timeout alone. Its own directory goes with the
        // expiry sweep.
        if ((activeLoadResourcesMessage != null) && (activeLoadResourcesMessage != loadAssetsMessage)) {
            return;
        }
        if (loadAssetsMessage.errorInfo == null) {
            logger.d("Resource loading completed successfully");
        } else {
            // On any error, this instance's asset directory is deleted and every registered
            // experience is released.
            deleteAssetsDirectory(assetsDir);
            releaseLoadedPostExperiences();
        }
        // After a timeout or an abort the request is no longer active. A timeout has already
        // called the listener, and an aborted request gets no call. Only the directory and
        // experience cleanup above still runs.
        if (activeLoadResourcesMessage == loadAssetsMessage) {
            notifyLoadResourcesCompleted(loadAssetsMessage);
        }
        activeLoadResourcesMessage = null;
        // Drops only the pending timeout: a loadResources, abortLoadAssets or release call posted
        // meanwhile is still handled.
        handler.removeMessages(LOAD_TIMED_OUT);
        // A controller released during this load stops its thread now that the cleanup is done.
        if (executorService.isShutdown()) {
            handler.getLooper().quitSafely();
        }
    }

    /**
     * Prepares the post event experience for use on the executor.
     *
     * @param postEventExperience The PostEventExperience model retrieve from the ad content.
     * @param loadAssetsMessage   The active load resources request with the callback.
     */
    private void loadPostEventExperience(final PostEventExperience postEventExperience, final LoadResourcesMessage loadAssetsMessage) {
        // A content type with no registered handler becomes an error response that fails the whole
        // load, rather than a skipped experience.
        final PEXHandler pexHandler = PEXRegistry.getHandler(postEventExperience.contentType);
        // If no valid PEX Handler was found post an error message.
        if (pexHandler == null) {
            ErrorInfo errorInfo = new ErrorInfo(WHO, String.format("No PEX registered for content type: <%s> registered.", postEventExperience.contentType), ERROR_NO_SUCH_EXPERIENCE);
            handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED, new ResourceLoadedMessage(loadAssetsMessage, errorInfo)));
            return;
        }

        LoadedPostEventExperience loadedPostEventExperience = new LoadedPostEventExperience(postEventExperience, pexHandler);
        // Registered before the handler has prepared, so getLoadedPostEventExperience can return
        // an entry whose preparation is still running. A later experience with the same id
        // replaces the earlier entry.
        loadedPostEventExperiences.put(postEventExperience.id, loadedPostEventExperience);

        // Prepare the PEX Handler instance asynchronously
        if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Preparing post event experience id: %s", postEventExperience.id));
        }
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                pexHandler.prepare(new PEXHandler.PEXPrepareListener() {
                            @Override
                            public void onComplete(ErrorInfo errorInfo) {
                                // The result is posted back so that counting happens on the
                                // controller thread.
                                handler.sendMessage(handler.obtainMessage(RESOURCE_LOADED, new ResourceLoadedMessage(loadAssetsMessage, errorInfo)));
                            }
                        },
                        postEventExperience.cacheable,
                        postEventExperience.data);
            }
        });
    }

    /**
     * Package protected runner. Simply runs the runnable on the executor service thread.
     *
     * @param runnable The runnable to run.
     */
    void runOnExecutor(Runnable runnable) {
        VerizonAdsThreadBridge.executorExecute(executorService, runnable);
    }

    /**
     * Logs any error of the load request and, if provided, sends the completion event to the
     * listener given in the loadResources method.
     */
    private void notifyLoadResourcesCompleted(LoadResourcesMessage loadAssetsMessage) {
        if (loadAssetsMessage.errorInfo != null) {
            logger.e(String.format("Resource loading completed with error: %s", loadAssetsMessage.errorInfo.toString()));
        }
        LoadResourcesListener listener = loadAssetsMessage.loadResourcesListener;
        if (listener != null) {
            listener.onComplete(loadAssetsMessage.errorInfo);
        }
    }

    ///////////////////////////////// RELEASE ASSETS ///////////////////////////////////////

    /**
     * Releases assets downloaded by this instance and stops its threads. The instance takes no
     * further calls.
     */
    public void release() {
        handler.sendMessage(handler.obtainMessage(RELEASE_RESOURCES));
    }

    /**
     * Deletes all the assets in the assets directory associated with this instance. Apart from
     * stopping the threads, this method is a no-op if the native JSON has not been created for
     * this instance.
     */
    private void onReleaseAssets() {
        logger.d("Releasing native assets");
        // Tasks already queued on the pool still run and post their responses. The controller
        // thread stops here, or once an active load has completed.
        executorService.shutdown();
        if (activeLoadResourcesMessage == null) {
            handler.getLooper().quitSafely();
        }
        // This also makes a second release a no-op.
        if (nativeJSON == null) {
            return;
        }
        // During an active load, release goes through abort. Files and experiences are then
        // removed when the outstanding responses complete, not here.
        if (activeLoadResourcesMessage != null) {
            onLoadAborted();
        } else {
            deleteAssetsDirectory(assetsDir);
            releaseLoadedPostExperiences();
        }
        // Cleared even while a load is still finishing, so getters return null from here on.
        nativeJSON = null;
    }

    /**
     * Iterates the loaded post experiences map and calls release on them releasing internal resources.
     */
    private void releaseLoadedPostExperiences() {
        logger.d("Releasing loaded post event experiences.");
        for (Map.Entry<String, LoadedPostEventExperience> entry : loadedPostEventExperiences.entrySet()) {
            entry.getValue().release();
        }
        loadedPostEventExperiences.clear();
    }

    ///////////////////////////////////////////////////////////////////
    ////////////////////// HELPER METHODS ////////////////////////
    ///////////////////////////////////////////////////////////////////

    /**
     * Retrieves a File pointing to the Verizon native asset root directory
     * at [External files directory]/com.pelvatix.ads/VerizonNativeController/assets.
     *
     * @return File with path or null if a File could not be retrieved.
     */
    static File getRootAssetsDir() {
        if (VerizonNativeControllerPlugin.applicationContext == null) {
            logger.e("Unable to download assets. Application context is null");
            return null;
        }

        // getExternalFilesDir returns null when shared storage is unavailable. The load then fails
        // with ERROR_NOT_CREATED, and the expiry sweep does nothing.
        File externalDir = VerizonNativeControllerPlugin.applicationContext.getExternalFilesDir(null);
        if (externalDir == null) {
            logger.e("Unable to download assets. External storage is not available");
            return null;
        }

        // The same root is used by every instance, which is what lets the expiry sweep find
        // directories left by earlier loads.
        return new File(externalDir + "/com.pelvatix.ads/VerizonNativeController/assets");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// ASSET DIRECTORY MANAGEMENT //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an assets directory with a unique name in the default assets directory.
     *
     * @return a File instance pointing to the created directory or null if creation failed.
     */
    static File createAssetsDirectoryForInstance() {
        File rootAssetsDir = getRootAssetsDir();
        if (rootAssetsDir == null) {
            return null;
        }

        // A random UUID keeps directories of different instances and loads apart under the shared
        // root.
        File assetsDir = new File(rootAssetsDir, UUID.randomUUID().toString() + "/");
        if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
            logger.d(String.format("Creating assets directory: %s", assetsDir.getAbsolutePath()));
        }

        if (!VerizonAdsFilesBridge.fileMkdirs(assetsDir)) {
            logger.e(String.format("Error creating assets directory: %s", assetsDir.getAbsolutePath()));
            return null;
        }
        return assetsDir;
    }

    /**
     * Determines if the assets directory has expired, i.e. it is more than twelve hours
     * old since it was last updated.
     * @param assetsDir Asset directory to check the age of.
     * @return true if the assets directory has expired and false if it has not expired.
     */
    private static boolean hasAssetsDirectoryExpired(File assetsDir) {
        // lastModified is 0 for a directory that no longer exists, which counts as expired. The
        // int constant is widened to long for the comparison.
        long lastUpdated = assetsDir.lastModified();
        long age = System.currentTimeMillis() - lastUpdated;
        return age > ASSET_EXPIRATION_TIME;
    }

    /**
     * Deletes an assets directory and any files in it.
     *
     * @param assetsDir File instance pointing to the directory to delete
     */
    private static void deleteAssetsDirectory(File assetsDir) {
        if (assetsDir == null) {
            return;
        }
        try {
            // Delete all files in the directory
            File[] files = VerizonAdsFilesBridge.fileListFiles(assetsDir);
            if (files != null) {
                for (File file : files) {
                    // Only plain files are removed. A subdirectory makes the final directory
                    // delete fail, which is logged, not thrown.
                    if (file.isFile()) {
                        if (!VerizonAdsFilesBridge.fileDelete(file)) {
                            logger.w(String.format("Failed to delete asset file: %s", file));
                        } else if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                            logger.d(String.format("Deleted asset file: %s", file));
                        }
                    }
                }
            }
            // Delete the directory
            if (!VerizonAdsFilesBridge.fileDelete(assetsDir)) {
                logger.w(String.format("Failed to delete assets directory: %s", assetsDir));
            } else if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                logger.d(String.format("Deleted assets directory: %s", assetsDir));
            }
        } catch (Exception e) {
            logger.e(String.format("Error occurred deleting assets directory: %s", assetsDir), e);
        }
    }

    /**
     * Deletes all assets directories and any files in them so long as the assets directory
     * has expired, i.e. was last modified more than twelve hours ago.
     */
    private static void deleteExpiredAssetsDirectories() {
        File rootDir = getRootAssetsDir();
        if (rootDir == null) {
            return;
        }
        try {
            File[] rootDirFiles = VerizonAdsFilesBridge.fileListFiles(rootDir);
            if (rootDirFiles != null) {
                for (File file : rootDirFiles) {
                    // Plain files in the root are left alone.
                    if (file.isDirectory() && hasAssetsDirectoryExpired(file)) {
                        if (com.pelvatix.ads.Logger.isLogLevelEnabled(Log.DEBUG)) {
                            logger.d(String.format("Assets directory has expired -- deleting: %s", file));
                        }
                        deleteAssetsDirectory(file);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(String.format("Error occurred deleting expired assets: %s", rootDir), e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////////////// COMMON /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Converts the given JSON array to a set of strings, or an empty set if an element
     * can not be read as a string.
     */
    private static Set<String> convertJSONArrayToSet(JSONArray array) {
        // All or nothing: one element that cannot be read as a string empties the whole result.
        // prepare then reports the required components as missing.
        Set<String> set = new HashSet<String>(array.length());
        try {
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (Exception e) {
            return Collections.emptySet();
        }
        return set;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////// PACKAGE PROTECTED AND PRIVATE CLASSES ////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Container for files queued for downloading. Provides the basic file properties plus
     * marks if the download is required to display the primary component of the creative.
     */
    static class QueuedAsset {
        /**
         * required may be raised after creation when the same url is queued again for a required
         * component.
         */
        final File file;
        boolean required;

        QueuedAsset(File file, boolean required) {
            this.file = file;
            this.required = required;
        }
    }

    /**
     * Container for data and callback necessary to present a complete load assets request.
     */
    static class LoadResourcesMessage {
        final boolean skipAssets;
        final int timeout;
        final LoadResourcesListener loadResourcesListener;
        /**
         * Volatile because download tasks on executor threads read this before they start, while
         * the handler thread writes it. An abort, a timeout or a failed required asset then stops
         * downloads that have not started yet.
         */
        volatile ErrorInfo errorInfo;
        /**
         * numRequested is set once per load before any work starts. numReceived only ever grows.
         */
        int numRequested;
        int numReceived;

        LoadResourcesMessage(boolean skipAssets, int timeout, LoadResourcesListener loadResourcesListener) {
            this.skipAssets = skipAssets;
            this.timeout = timeout;
            this.loadResourcesListener = loadResourcesListener;
            this.numRequested = 0;
            this.numReceived = 0;
        }
    }

    /**
     * Container for error message information sent back from a single resource load job on
     * a sub-thread. A null errorInfo implies a successful load.
     */
    static class ResourceLoadedMessage {
        final LoadResourcesMessage loadResourcesMessage;
        final ErrorInfo errorInfo;

        ResourceLoadedMessage(LoadResourcesMessage loadResourcesMessage, ErrorInfo errorInfo) {
            this.loadResourcesMessage = loadResourcesMessage;
            this.errorInfo = errorInfo;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////// PUBLIC TYPES ///////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener for load resources completion, receiving an error (or null for success).
     */
    public interface LoadResourcesListener {
        /**
         * A null errorInfo means success. Called on the controller thread.
         */
        void onComplete(ErrorInfo errorInfo);
    }

    /**
     * A data class linking the post event experience model and the loaded Post Event Experience
     * handler. Each PEX Handler is registered to a specific content type.
     */
    public static class LoadedPostEventExperience {

        final PostEventExperience postEventExperience;
        final PEXHandler pexHandler;

        LoadedPostEventExperience(PostEventExperience postEventExperience, PEXHandler pexHandler) {
            this.postEventExperience = postEventExperience;
            this.pexHandler = pexHandler;
        }

        /**
         * Executes the loaded post event experience.
         *
         * @param context            A predetermined context for executing the Post Even Experiences.
         * @param pexHandlerListener A PEXHandlerListener for responding to the Post Even Experience events.
         * @param landingOptions     A JSONObject passed to the PEX handler.
         */
        public void execute(Context context, PEXHandler.PEXHandlerListener pexHandlerListener, JSONObject landingOptions) {
            // Both checks only log and return. The handler is not called and the listener gets no
            // event. landingOptions is passed through unchecked.
            if (pexHandlerListener == null) {
                logger.e("pexHandlerListener cannot be null.");
                return;
            }
            if (context == null) {
                logger.e("context cannot be null.");
                return;
            }
            pexHandler.execute(context, pexHandlerListener, landingOptions);
        }

        /**
         * Calls release on the PEX handler if it is not null.
         */
        void release() {
            if (pexHandler != null) {
                logger.d("Releasing PEX Handler instance.");
                pexHandler.release();
            }
        }
    }
}
