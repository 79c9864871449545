// Stand-in: target image size (width, height) of the obfuscated image loader; it is Universal Image Loader's ImageSize.
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class e extends ImageSize {

    public e(int width, int height) {
        super(width, height);
    }
}
