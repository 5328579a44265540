/*
 * Answers a native ad's requests for components from the controller's JSON. The top-level bundle
 * reads the controller's native JSON, while each sub-bundle made by getBundle is mapped to its own
 * component JSON, so lookups on it go one level down. Text and media views are built afresh on
 * each call; only getBundle records state.
 */
package com.pelvatix.ads.verizonnativecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pelvatix.ads.nativeplacement.BaseNativeComponentBundle;
import com.pelvatix.ads.nativeplacement.NativeAdAdapter;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.nativeplacement.VASTextView;
import com.pelvatix.ads.utils.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Builds the components of a native ad from the JSON of a prepared VerizonNativeController: a text
 * component has a "text", a media component the "asset" that loadResources downloaded from its
 * "url", and a sub-bundle its own "components".
 */
public class VerizonNativeAdAdapter implements NativeAdAdapter {
    private static final String TEXT_KEY = "text";
    private static final String COMPONENTS_KEY = "components";

    private final VerizonNativeController controller;
    // The component JSON of each sub-bundle made here
    private final Map<NativeComponentBundle, JSONObject> subBundleJSON = new WeakHashMap<>();

    public VerizonNativeAdAdapter(VerizonNativeController controller) {
        this.controller = controller;
    }

    @Override
    public JSONObject getJSON(NativeComponentBundle bundle) {
        // A bundle with no parent is taken as the top-level one; a sub-bundle not made by
        // getBundle gets null.
        return bundle.getParentBundle() == null ? controller.getNativeJSON() : subBundleJSON.get(bundle);
    }

    @Override
    public JSONObject getJSON(NativeComponentBundle bundle, String componentId) {
        // The bundle's JSON is resolved first, then the controller picks the component out of it.
        return controller.getComponentJSON(getJSON(bundle), componentId);
    }

    @Override
    public Set<String> getComponentIds(NativeComponentBundle bundle) {
        return controller.getComponentIds(getJSON(bundle));
    }

    @Override
    public Set<String> getRequiredComponentIds() {
        return controller.getRequiredComponentIds();
    }

    @Override
    public VASTextView getText(NativeComponentBundle bundle, Context context, String componentId) {
        JSONObject componentJSON = getJSON(bundle, componentId);
        // A component without a "text" key is not a text component, so null tells the caller to
        // look elsewhere; an empty text value still makes a view.
        if (componentJSON == null || !componentJSON.has(TEXT_KEY)) {
            return null;
        }
        VASTextView textView = new VASTextView(context);
        textView.setText(componentJSON.optString(TEXT_KEY));
        return textView;
    }

    @Override
    public VASDisplayMediaView getDisplayMedia(NativeComponentBundle bundle, Context context, String componentId) {
        JSONObject componentJSON = getJSON(bundle, componentId);
        // The null fallback keeps a missing asset path as null, which isEmpty then skips without
        // decoding.
        String assetPath = componentJSON == null ? null : componentJSON.optString(VerizonNativeController.ASSET_KEY, null);
        Bitmap bitmap = TextUtils.isEmpty(assetPath) ? null : BitmapFactory.decodeFile(assetPath);
        // Null covers both a missing path and a file that BitmapFactory could not decode.
        if (bitmap == null) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        VASDisplayMediaView mediaView = new VASDisplayMediaView(context) {
        };
        mediaView.addView(imageView);
        return mediaView;
    }

    @Override
    public NativeComponentBundle getBundle(NativeComponentBundle bundle, String componentId) {
        JSONObject componentJSON = getJSON(bundle, componentId);
        // Only a component with its own "components" becomes a bundle; text and media components
        // give null.
        if (componentJSON == null || !componentJSON.has(COMPONENTS_KEY)) {
            return null;
        }
        BaseNativeComponentBundle subBundle = new BaseNativeComponentBundle(bundle);
        // Recording the JSON lets getJSON on the sub-bundle answer later; the weak keys let the
        // entry go once the sub-bundle is no longer referenced.
        subBundleJSON.put(subBundle, componentJSON);
        return subBundle;
    }
}
