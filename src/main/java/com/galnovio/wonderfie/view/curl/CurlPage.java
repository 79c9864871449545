package com.galnovio.wonderfie.view.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One page of a {@link CurlView}: its rendered bitmap and the colour blended over its back side.
 */
public final class CurlPage {
    private Bitmap bitmap;
    private int color = Color.WHITE;

    public final Bitmap getBitmap() {
        return bitmap;
    }

    /** The previous bitmap is recycled when a new one replaces it. */
    public final void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    final void recycle() {
        setBitmap(null);
    }
}
