// Stand-in: loading listener of the obfuscated image loader; it is Universal Image Loader's SimpleImageLoadingListener.
package com.c.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public abstract class a extends SimpleImageLoadingListener {

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(loadedImage);
    }

    /** Called with the loaded bitmap once loading completes. */
    public void a(Bitmap loadedImage) {
    }
}
