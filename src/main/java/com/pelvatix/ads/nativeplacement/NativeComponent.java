package com.pelvatix.ads.nativeplacement;

/**
 * A component of a native ad, released with its bundle.
 */
public interface NativeComponent {
    void release();
}
