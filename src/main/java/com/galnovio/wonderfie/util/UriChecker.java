package com.galnovio.wonderfie.util;

/**
 * Tells the kinds of image URI that ImageLoaderWrapper builds apart.
 */
public final class UriChecker {

    /**
     * A resource id wrapped as "drawable://123".
     */
    public static boolean isResourceUri(String uri) {
        return uri != null && uri.startsWith("drawable://");
    }
}
