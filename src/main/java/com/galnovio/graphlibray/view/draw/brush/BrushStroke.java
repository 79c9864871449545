/*
 * Builds one touch path for drawing: touchDown starts it, touchMove extends it with quadratic
 * segments, touchUp ends it and hands it to the listener, and draw paints it with round caps and
 * joins. The same Path object is reset on each touchDown, so a listener that keeps paths must copy
 * them.
 */
package com.galnovio.graphlibray.view.draw.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.galnovio.graphlibray.view.draw.core.Stroke;
import com.galnovio.graphlibray.view.draw.core.StrokeListener;
import com.galnovio.graphlibray.view.draw.core.Tool;

/**
 * A smoothed path with round ends. touchUp ends the path at the given point, so passing the start
 * point closes a curve.
 */
public class BrushStroke implements Stroke, Tool {
    private final Paint paint;
    private final Path path = new Path();
    private float lastX;
    private float lastY;
    private boolean moved = false;
    private StrokeListener listener;

    public BrushStroke(int width, int color, Paint.Style style) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(style);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public final Paint getPaint() {
        return paint;
    }

    @Override
    public void setListener(StrokeListener listener) {
        this.listener = listener;
    }

    @Override
    public void touchDown(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        moved = false;
    }

    @Override
    public void touchMove(float x, float y) {
        // Smooths the line by curving to the midpoint with the previous point as control; from
        // (0,0), a move to (10,0) curves to (5,0).
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
        moved = true;
    }

    @Override
    public void touchUp(float x, float y) {
        path.lineTo(x, y);
        if (listener != null) {
            listener.onStrokeFinished(path);
        }
    }

    @Override
    public boolean hasPath() {
        // A tap with no move leaves this false.
        return moved;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
