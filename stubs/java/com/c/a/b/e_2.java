// Stand-in: configuration of the obfuscated image loader and its builder; hands on to Universal Image Loader's ImageLoaderConfiguration.
package com.c.a.b;

import android.content.Context;

import com.c.a.b.a.g;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class e_2 {
    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static final class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** Loading threads run below normal priority. */
        public final a a() {
            builder.threadPriority(Thread.NORM_PRIORITY - 2);
            return this;
        }

        /** One size of each image in the memory cache. */
        public final a b() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        public final a a(FileNameGenerator fileNameGenerator) {
            builder.diskCacheFileNameGenerator(fileNameGenerator);
            return this;
        }

        /** Disk cache of 50 MB. */
        public final a c() {
            builder.diskCacheSize(50 * 1024 * 1024);
            return this;
        }

        public final a a(g processingType) {
            builder.tasksProcessingOrder(processingType.toProcessingType());
            return this;
        }

        public final a a(DiskCache diskCache) {
            builder.diskCache(diskCache);
            return this;
        }

        public final e_2 d() {
            return new e_2(builder.build());
        }
    }
}
