/*
 * Base for the touch-driven shapes drawn over an image view. It holds the view size, handle
 * radius, image bounds, the idle and previewing flags, the last touch point and a result listener.
 * draw sends the canvas either to the preview hook or to the underlay and overlay hooks that each
 * subclass supplies.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Map;

public abstract class BeautyShape {
    protected int viewWidth;
    protected int viewHeight;

    protected Rect bounds;
    /**
     * True between gestures; the arrow and magnifier shapes clear it on touch-down and draw their
     * in-progress state only while it is false.
     */
    protected boolean idle = true;
    protected boolean previewing = false;
    protected PointF touchPoint = new PointF();
    protected int radius;

    protected BeautyView.ResultCallback listener;

    public BeautyShape(int viewWidth, int viewHeight, int radius, Rect bounds) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.radius = radius;
        this.bounds = bounds;
    }

    /**
     * Previewing replaces the normal drawing entirely; otherwise the overlay is painted after the
     * underlay, and so on top of it.
     */
    public void draw(Canvas canvas, Bitmap originalBitmap) {
        if (previewing) {
            drawPreview(canvas);
            return;
        }

        drawUnderlay(canvas);
        drawOverlay(canvas, originalBitmap);
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }
    public final void setListener(BeautyView.ResultCallback listener) {
        this.listener = listener;
    }
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }
    public final void setIdle() {
        this.idle = true;
    }
    public abstract void setColor(int color);
    public abstract void onTouch(MotionEvent event);
    public abstract void drawPreview(Canvas canvas);
    public abstract void drawUnderlay(Canvas canvas);
    public abstract void drawOverlay(Canvas canvas, Bitmap originalBitmap);

    /**
     * Returns null unless a subclass overrides it to report its state on demand.
     */
    public Map<String, Object> getParams() {
        return null;
    }

    public void reset() {
        // do nothing
    }
}
