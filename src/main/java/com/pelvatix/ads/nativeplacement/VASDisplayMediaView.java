/*
 * Holds the image and video parts of a native ad as an abstract FrameLayout that collapses to zero
 * size and skips its release work whenever DexBridge reports the "com.pelvatix.ads" package
 * disabled. The public constructor chains to a private one that starts a StartTimeStats
 * measurement, then stops it once construction ends. release wraps an empty public hook in the
 * same start and stop timing, and BaseNativeComponentBundle.release calls it for each loaded
 * component.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;
import android.widget.FrameLayout;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * VASDisplayMediaView is a class for containing image and video components of a native ad
 */
public abstract class VASDisplayMediaView extends FrameLayout implements NativeComponent {
    /**
     * The stats argument is never read; it only gives a distinct signature so the public
     * constructor can chain here and run super(context) first.
     */
    private VASDisplayMediaView(Context context, StartTimeStats stats) {
        super(context);
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;-><init>(Landroid/content/Context;)V");
        // The matching stopMeasure call is in the public constructor, after this one returns.
        DexBridge.startMeasureIfSDKEnabled("com.pelvatix.ads|Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * Public constructor.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public VASDisplayMediaView(Context context) {
        this(context, StartTimeStats.getInstance());
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;-><init>(Landroid/content/Context;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;-><init>(Landroid/content/Context;)V");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When disabled, the view measures as 0 by 0 whatever specs the parent passes, so it takes
        // no space in the layout.
        if (!DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void release() {
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;->release()V");
        // Returning here skips both the timing calls and the hook.
        if (!DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.pelvatix.ads", "Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;->release()V");
        safedk_VASDisplayMediaView_release_d06abea1282ca2f11ca9af467346fdfe();
        instance.stopMeasure("Lcom/pelvatix/ads/nativeplacement/VASDisplayMediaView;->release()V");
    }

    /**
     * The body is empty, so the timed span covers no work; because it is public and not final, a
     * subclass can put cleanup here.
     */
    public void safedk_VASDisplayMediaView_release_d06abea1282ca2f11ca9af467346fdfe() {
    }
}
