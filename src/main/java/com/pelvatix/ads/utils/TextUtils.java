/*
 * Null-safe check: null and zero-length text both count as empty.
 */
package com.pelvatix.ads.utils;

public class TextUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
