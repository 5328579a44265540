/*
 * Holds the text parts of a native ad as an AppCompatTextView that measures as zero size and skips
 * its release work while DexBridge reports the "com.pelvatix.ads" package disabled. Construction
 * runs between a StartTimeStats start in the private constructor and a stop in the public one.
 * BaseNativeComponentBundle creates these through the adapter in getText and calls release on them
 * when the bundle is released.
 */
package com.pelvatix.ads.nativeplacement;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * VASTextView is a class for containing text components of a native ad
 */
public class VASTextView extends AppCompatTextView implements NativeComponent {
    /**
     * The unused stats parameter only separates this signature from the public one, which must
     * call a constructor before its own statements run.
     */
    private VASTextView(Context context, StartTimeStats stats) {
        super(context);
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASTextView;-><init>(Landroid/content/Context;)V");
        DexBridge.startMeasureIfSDKEnabled("com.pelvatix.ads|Lcom/pelvatix/ads/nativeplacement/VASTextView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * Public constructor.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public VASTextView(Context context) {
        // StartTimeStats.getInstance() is evaluated as the argument, before the private
        // constructor runs.
        this(context, StartTimeStats.getInstance());
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASTextView;-><init>(Landroid/content/Context;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/pelvatix/ads/nativeplacement/VASTextView;-><init>(Landroid/content/Context;)V");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When disabled, the view reports 0 by 0, so any text it holds stays out of view.
        if (!DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void release() {
        Logger.d("VerizonAds|SafeDK: Execution> Lcom/pelvatix/ads/nativeplacement/VASTextView;->release()V");
        if (!DexBridge.isSDKEnabled("com.pelvatix.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.pelvatix.ads", "Lcom/pelvatix/ads/nativeplacement/VASTextView;->release()V");
        safedk_VASTextView_release_02b3020fb7a8b66e3672200ef96d2e45();
        instance.stopMeasure("Lcom/pelvatix/ads/nativeplacement/VASTextView;->release()V");
    }

    /**
     * This hook is empty, so release only logs and records timing.
     */
    public void safedk_VASTextView_release_02b3020fb7a8b66e3672200ef96d2e45() {
    }
}
