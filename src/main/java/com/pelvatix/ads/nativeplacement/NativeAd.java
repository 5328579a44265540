package com.pelvatix.ads.nativeplacement;

import android.os.Looper;

import java.util.Set;

/**
 * The top-level component bundle of a native ad. It hands the ad's viewability events on to the
 * app's listener.
 */
public class NativeAd extends BaseNativeComponentBundle {
    final Ad ad;
    private final int viewabilityPercentage;
    private final NativeAdListener listener;

    /**
     * @param viewabilityPercentage The share of a required component's view, in percent, that
     *                              must be visible for the component to be viewable
     */
    public NativeAd(NativeAdAdapter adAdapter, int viewabilityPercentage, NativeAdListener listener) {
        ad = new Ad(adAdapter);
        this.viewabilityPercentage = viewabilityPercentage;
        this.listener = listener;
        setNativeAd(this);
    }

    int getViewabilityPercentage() {
        return viewabilityPercentage;
    }

    Set<String> getRequiredComponentIds() {
        return ad.getAdAdapter().getRequiredComponentIds();
    }

    void onRequiredComponentsViewed() {
        listener.onRequiredComponentsViewed(this);
    }

    void onViewable(boolean viewable) {
        listener.onViewable(this, viewable);
    }

    static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The ad behind a NativeAd, with the adapter that builds its components.
     */
    static class Ad {
        private final NativeAdAdapter adAdapter;

        Ad(NativeAdAdapter adAdapter) {
            this.adAdapter = adAdapter;
        }

        NativeAdAdapter getAdAdapter() {
            return adAdapter;
        }
    }

    public interface NativeAdListener {
        /**
         * Every required component has been viewable.
         */
        void onRequiredComponentsViewed(NativeAd nativeAd);

        /**
         * The first required component came into view (true), or the last one went out (false).
         */
        void onViewable(NativeAd nativeAd, boolean viewable);
    }
}
