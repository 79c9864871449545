// Stand-in: what the obfuscated image loader's memory cache getter returns; hands on to Universal Image Loader's MemoryCache.
package com.c.a.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

public final class MemoryCacheAccess {
    private final MemoryCache cache;

    public MemoryCacheAccess(MemoryCache cache) {
        this.cache = cache;
    }

    /** Bitmap kept under the key, or null. */
    public final Bitmap a(String key) {
        return cache.get(key);
    }

    /** Keeps the bitmap under the key. */
    public final boolean a(String key, Bitmap value) {
        return cache.put(key, value);
    }
}
