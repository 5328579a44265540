package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

/**
 * A bundle of the components of a native ad: texts, media and sub-bundles.
 */
public interface NativeComponentBundle extends NativeComponent {
    NativeAd getAd();

    VASTextView getText(Context context, String componentId);

    VASDisplayMediaView getDisplayMedia(Context context, String componentId);

    NativeComponentBundle getBundle(String componentId);

    NativeComponentBundle getParentBundle();

    JSONObject getJSON();

    JSONObject getJSON(String identifier);

    Set<String> getComponentIds();
}
