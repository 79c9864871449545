// Stand-in: display options of the obfuscated image loader and their builder; hands on to Universal Image Loader's DisplayImageOptions.
package com.c.a.b;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.c.a.b.a.d;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /** The options to hand on, or null for the loader's defaults. */
    static DisplayImageOptions unwrap(c_2 options) {
        return options == null ? null : options.options;
    }

    public static final class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** Keep loaded bitmaps in the memory cache. */
        public final a a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        /** Keep downloaded images in the disk cache. */
        public final a b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public final a a(d scaleType) {
            builder.imageScaleType(scaleType.toScaleType());
            return this;
        }

        /** Drawable shown while the image loads. */
        public final a a(Drawable placeholder) {
            builder.showImageOnLoading(placeholder);
            return this;
        }

        /** Rotate and flip by the image's EXIF orientation. */
        public final a a() {
            builder.considerExifParams(true);
            return this;
        }

        public final a a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        public final c_2 c() {
            return new c_2(builder.build());
        }
    }
}
