// Stand-in: ImageView target of the obfuscated image loader; it is Universal Image Loader's ImageViewAware.
package com.c.a.b.e;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class b extends ImageViewAware {

    public b(ImageView imageView) {
        super(imageView);
    }
}
