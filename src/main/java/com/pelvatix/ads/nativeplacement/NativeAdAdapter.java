/*
 * Contract that a native ad's bundles call to reach their content; each method takes the asking
 * bundle, so one adapter answers for the top-level bundle and every sub-bundle.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

/**
 * Builds the components of a native ad's bundles from the ad's content.
 */
public interface NativeAdAdapter {
    JSONObject getJSON(NativeComponentBundle bundle);

    JSONObject getJSON(NativeComponentBundle bundle, String componentId);

    Set<String> getComponentIds(NativeComponentBundle bundle);

    /**
     * Takes no bundle: the required ids belong to the whole ad.
     */
    Set<String> getRequiredComponentIds();

    VASTextView getText(NativeComponentBundle bundle, Context context, String componentId);

    VASDisplayMediaView getDisplayMedia(NativeComponentBundle bundle, Context context, String componentId);

    NativeComponentBundle getBundle(NativeComponentBundle bundle, String componentId);
}
