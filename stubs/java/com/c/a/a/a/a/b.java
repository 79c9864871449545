// Stand-in: disk cache in one folder of the obfuscated image loader; it is Universal Image Loader's UnlimitedDiskCache.
package com.c.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

public class b extends UnlimitedDiskCache {

    public b(File cacheDir) {
        super(cacheDir);
    }
}
