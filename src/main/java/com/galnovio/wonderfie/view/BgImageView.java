/*
 * Background view that scales its bitmap to the view's full width, keeps the aspect ratio, and
 * pins the image to the bottom edge. The source and destination rects are recomputed whenever the
 * size or the bitmap changes.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 背景图
 */
public class BgImageView extends View {
    private Bitmap bitmap;
    private Rect srcRect;
    private Rect dstRect;

    public BgImageView(Context context) {
        super(context);
    }

    public BgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a bitmap is set and the view has a nonzero size.
        if (this.bitmap != null && this.srcRect != null && this.dstRect != null) {
            canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.updateRects();
    }

    private void updateRects() {
        if (this.bitmap != null) {
            int myWidth = this.getWidth();
            int myHeight = this.getHeight();
            if (myWidth > 0 && myHeight > 0) {
                this.srcRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
                // Example: view 1080×1920 and bitmap 540×400 give ratio 2.0 and scaled height 800,
                // so dst is (0,1120,1080,1920). A scaled image taller than the view gets a
                // negative top and is clipped at the top.
                float ratio = (float) myWidth / this.srcRect.width();
                int bottomImageHeight = (int) (this.srcRect.height() * ratio);
                this.dstRect = new Rect(0, myHeight - bottomImageHeight, myWidth, myHeight);
            }
        }
    }

    /**
     * Also works before layout: the rects are filled in later by onSizeChanged.
     */
    public final void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
        this.updateRects();
        this.invalidate();
    }
}
