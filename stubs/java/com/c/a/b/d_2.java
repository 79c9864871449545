// Stand-in: the obfuscated image loader singleton; it is Universal Image Loader's ImageLoader.
package com.c.a.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.c.a.a.b.MemoryCacheAccess;
import com.c.a.b.a.e;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class d_2 extends ImageLoader {
    private static volatile d_2 instance;

    protected d_2() {
    }

    public static d_2 a() {
        if (instance == null) {
            synchronized (d_2.class) {
                if (instance == null) {
                    instance = new d_2();
                }
            }
        }
        return instance;
    }

    public final void a(e_2 configuration) {
        init(configuration.configuration);
    }

    /** Loads and decodes the image on the calling thread; null when it fails. */
    public final Bitmap a(String uri, e targetSize, c_2 options) {
        return loadImageSync(uri, targetSize, c_2.unwrap(options));
    }

    public final void a(String uri, ImageView imageView, c_2 options, com.c.a.b.f.a listener) {
        displayImage(uri, imageView, c_2.unwrap(options), listener);
    }

    public final void a(String uri, ImageAware imageAware, c_2 options, com.c.a.b.f.a listener) {
        displayImage(uri, imageAware, c_2.unwrap(options), listener);
    }

    public final MemoryCacheAccess b() {
        return new MemoryCacheAccess(getMemoryCache());
    }

    /** Cancels the running and waiting display tasks. */
    public final void e() {
        stop();
    }
}
