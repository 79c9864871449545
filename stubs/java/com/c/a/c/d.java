// Stand-in: memory cache helpers of the obfuscated image loader; hands on to Universal Image Loader's MemoryCacheUtils.
package com.c.a.c;

import com.c.a.b.a.e;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public final class d {

    private d() {
    }

    /** Memory cache key of an image URI loaded at the given size. */
    public static String a(String imageUri, e targetSize) {
        return MemoryCacheUtils.generateKey(imageUri, targetSize);
    }
}
