package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.view.View;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.pelvatix.ads.support.utils.ViewUtils;
import com.pelvatix.ads.support.utils.ViewabilityWatcher;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base implementation for {@link NativeComponentBundle}
 */
public class BaseNativeComponentBundle implements NativeComponentBundle {
    private static com.pelvatix.ads.Logger logger = null;
    // Keeps track of the loaded components for this bundle
    private final Map<String, Object> loadedComponents = new HashMap<>();

    private int viewabilityPercentage;
    // Keeps track of the ViewabilityWatchers for components
    private final Map<String, ViewabilityWatcher> activeViewabilityWatchers = new HashMap<>();
    // Keep reference to the NativeAd
    private WeakReference<NativeAd> nativeAdRef;
    // Keeps track of which component Views determine viewability of the NativeAd
    private final Set<String> requiredComponentIds = new HashSet<String>();
    // Keeps track of the required components that are viewable
    private final Set<String> viewableRequiredComponentIds = new HashSet<String>();
    // Keeps a reference to the parent bundle if this is a sub-bundle
    private final WeakReference<NativeComponentBundle> parentBundleRef;
    // When there is a parent bundle, this will be set based on the parent's value
    private boolean watchingEnabled;

    static {
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/BaseNativeComponentBundle;-><clinit>()V");
        // The logger is only created when the SDK is enabled
        if (DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.pelvatix.ads",
                    "Lcom/pelvatix/ads/nativeplacement/BaseNativeComponentBundle;-><clinit>()V");
            safedk_BaseNativeComponentBundle_clinit_0c73102389fdda7c15d0c4cb9e98ad37();
            instance.stopMeasure("Lcom/pelvatix/ads/nativeplacement/BaseNativeComponentBundle;-><clinit>()V");
        }
    }

    static void safedk_BaseNativeComponentBundle_clinit_0c73102389fdda7c15d0c4cb9e98ad37() {
        logger = com.pelvatix.ads.Logger.getInstance(BaseNativeComponentBundle.class);
    }

    // Constructor for a top-level bundle
    BaseNativeComponentBundle() {
        parentBundleRef = null;
        watchingEnabled = true;
    }

    // Constructor called from sub-bundles
    public BaseNativeComponentBundle(NativeComponentBundle parentBundle) {
        parentBundleRef = new WeakReference<>(parentBundle);
        if (parentBundle instanceof BaseNativeComponentBundle) {
            watchingEnabled = ((BaseNativeComponentBundle) parentBundle).watchingEnabled;
        }
        setNativeAd(parentBundle.getAd());
    }

    protected void setNativeAd(NativeAd ad) {
        nativeAdRef = new WeakReference<>(ad);
        viewabilityPercentage = ad.getViewabilityPercentage();
        requiredComponentIds.addAll(ad.getRequiredComponentIds());
    }

    /**
     * Starts watching the viewability of a component bundle
     *
     * @param componentId String componentId to watch
     * @param view        View to create watcher against
     */
    void startWatchingComponentViewability(final String componentId, View view) {
        if (!watchingEnabled) {
            return;
        }

        ViewabilityWatcher watcher = new ViewabilityWatcher(view, new ViewabilityWatcher.ViewabilityListener() {
            @Override
            public void onViewableChanged(boolean viewable) {
                onComponentViewableChange(componentId, viewable);
            }
        });
        watcher.setMinViewabilityPercent(viewabilityPercentage);
        watcher.startWatching();
        activeViewabilityWatchers.put(componentId, watcher);
    }

    void stopWatchingComponentViewability() {
        for (ViewabilityWatcher watcher : activeViewabilityWatchers.values()) {
            watcher.stopWatching();
        }

        activeViewabilityWatchers.clear();
        watchingEnabled = false;
    }

    @Override
    public void release() {
        // Stop watching all the ViewabilityWatchers
        stopWatchingComponentViewability();

        // Detach the views from their parents and inform the components that they are being released
        for (Object obj : loadedComponents.values()) {
            if (obj instanceof View) {
                ViewUtils.removeFromParent((View) obj);
            }

            if (obj instanceof NativeComponent) {
                ((NativeComponent) obj).release();
            }
        }

        // Release the loaded component Views
        loadedComponents.clear();
    }

    void onComponentViewableChange(String componentId, boolean viewable) {
        if (viewable) {
            // Check if this component is among the ones used to determine when the ad is "viewed".
            // If so remove this component from the list and check if the list is empty or not.
            if (requiredComponentIds.size() > 0) {
                // Clear the component from the list
                requiredComponentIds.remove(componentId);

                // If the list is empty then fire the "view" event
                if (requiredComponentIds.size() == 0) {
                    NativeAd ad = getAd();
                    if (ad != null) {
                        ad.onRequiredComponentsViewed();
                    }
                }
            }

            // Add the component to the list of viewable required components
            viewableRequiredComponentIds.add(componentId);

            // And if this is the first viewable component then fire the "viewable" event if appropriate
            if (viewableRequiredComponentIds.size() == 1) {
                NativeAd ad = getAd();
                if (ad != null) {
                    ad.onViewable(true);
                }
            }
        } else {
            // Remove the component from the list of viewable required components
            viewableRequiredComponentIds.remove(componentId);

            // And if the list becomes empty then fire the "un-viewable" signal
            if (viewableRequiredComponentIds.size() == 0) {
                NativeAd ad = getAd();
                if (ad != null) {
                    ad.onViewable(false);
                }
            }
        }
    }

    @Override
    public NativeAd getAd() {
        return nativeAdRef == null ? null : nativeAdRef.get();
    }

    /**
     * This method returns a VASTextView with the property specified by the identifier
     *
     * @param context     Context
     * @param componentId Property name
     * @return VASTextView
     */
    @Override
    public VASTextView getText(Context context, String componentId) {
        return getOrCreateComponent(context, componentId, VASTextView.class);
    }

    /**
     * Gets a native component wrapping a media view with the property specified by
     * the provided identifier.
     *
     * @param context     Context
     * @param componentId Property name.
     * @return NativeComponent containing a media view
     * Null if:
     * a) not on main thread
     * b) there is no ad adapter
     * c) the adapter does not provide the component
     */
    @Override
    public VASDisplayMediaView getDisplayMedia(Context context, String componentId) {
        return getOrCreateComponent(context, componentId, VASDisplayMediaView.class);
    }

    @Override
    public NativeComponentBundle getBundle(String componentId) {
        return getOrCreateComponent(null, componentId, NativeComponentBundle.class);
    }

    /**
     * @return NativeComponentBundle the parent component bundle or null
     */
    @Override
    public NativeComponentBundle getParentBundle() {
        return parentBundleRef == null ? null : parentBundleRef.get();
    }

    /**
     * Gets the JSONObject containing all data for this component bundle
     *
     * @return JSONObject containing the content data
     */
    @Override
    public JSONObject getJSON() {
        // No native ad content will be returned if a component bundle does not have a valid ad.
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        return nativeAdAdapter == null ? null : nativeAdAdapter.getJSON(this);
    }

    /**
     * @param identifier The identifier or property for the component bundle
     * @return JSONObject containing the data for the component bundle
     */
    @Override
    public JSONObject getJSON(String identifier) {
        NativeAdAdapter nativeAdAdapter = getNativeAdAdapter();
        return nativeAdAdapter == null ? null : nativeAdAdapter.getJSON(this, identifier);
    }

    /**
     * Gets component IDs for this component bundle.
     *
     * @return The list of component identifiers.
     */
    @Override
    public Set<String> getComponentIds() {
        NativeAdAdapter adapter = getNativeAdAdapter();
        if (adapter == null || !NativeAd.isUIThread()) {
            return Collections.emptySet();
        }

        return adapter.getComponentIds(this);
    }

    // Gets the loaded component from the loaded components
    // If not found uses the ad adapter to construct the component
    <T> T getOrCreateComponent(Context context, String componentId, Class<T> componentClass) {
        Object loadedComp = getLoadedComponent(componentId);
        if (componentClass.isInstance(loadedComp)) {
            return componentClass.cast(loadedComp);
        }

        if (loadedComp != null) {
            logger.e(String.format("Loaded component '%s' is not an instance of '%s'", componentId, componentClass.getSimpleName()));
            return null;
        }

        NativeAdAdapter adapter = getNativeAdAdapter();
        if (adapter == null || !NativeAd.isUIThread()) {
            return null;
        }

        // Not found, constructing this component for the first time
        if (VASTextView.class.equals(componentClass)) {
            loadedComp = adapter.getText(this, context, componentId);
        } else if (VASDisplayMediaView.class.equals(componentClass)) {
            loadedComp = adapter.getDisplayMedia(this, context, componentId);
        } else if (NativeComponentBundle.class.equals(componentClass)) {
            loadedComp = adapter.getBundle(this, componentId);
        }

        addComponent(componentId, loadedComp);
        return componentClass.cast(loadedComp);
    }

    Object getLoadedComponent(String componentId) {
        return loadedComponents.get(componentId);
    }

    // Handles caching the loaded component and watching componentId for changes in the bundle if applicable
    void addComponent(String componentId, Object component) {
        if (component != null && !loadedComponents.containsKey(componentId)) {
            // Add the component to the dictionary of loaded components.
            loadedComponents.put(componentId, component);

            // If the component is a view and it's componentId is part of the list of requiredComponentIds
            // then start watching the component's viewability
            if (component instanceof View && requiredComponentIds.contains(componentId)) {
                startWatchingComponentViewability(componentId, (View) component);
            }
        }
    }

    private NativeAdAdapter getNativeAdAdapter() {
        NativeAd ad = getAd();
        if (ad != null && ad.ad != null) {
            return ad.ad.getAdAdapter();
        }

        return null;
    }
}
