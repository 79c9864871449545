/*
 * Holds the two int mode constants, list and detail, that CachedRequest keeps in its mode field.
 */
package com.galnovio.wonderfie.cache;

final class CacheMode {
    // 列表信息
    public static final int LIST = 1;
    // 详细信息
    public static final int DETAIL = 2;
    private static final int[] VALUES = {LIST, DETAIL};

    protected CacheMode() {
        super();
    }
}
