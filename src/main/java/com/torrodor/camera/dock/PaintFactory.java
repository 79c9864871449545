package com.torrodor.camera.dock;

import android.graphics.Paint;

/**
 * Stroke paints for the face and frame overlays.
 */
public final class PaintFactory {

    public static Paint createPaint(int color, int width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) width);
        return paint;
    }
}
