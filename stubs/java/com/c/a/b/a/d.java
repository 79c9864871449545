// Stand-in: image scale type of the obfuscated image loader; hands on to Universal Image Loader's ImageScaleType.
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public enum d {
    e(ImageScaleType.EXACTLY);

    final ImageScaleType scaleType;

    d(ImageScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public final ImageScaleType toScaleType() {
        return scaleType;
    }
}
