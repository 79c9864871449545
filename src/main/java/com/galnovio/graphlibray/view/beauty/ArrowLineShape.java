/*
 * Draws a straight arrow that the user drags out on the image and reports its endpoints. A
 * touch-down records the start point and every event moves the shared touchPoint. While a gesture
 * runs, drawUnderlay paints a handle at both ends, the connecting line and a filled triangular
 * head at touchPoint. Touch-up sends the coordinates to the listener and sets idle, which stops
 * the drawing. While previewing, only one handle at the view center is drawn.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class ArrowLineShape extends BeautyShape {
    private static final int LINE_STYLE_DASHED = 2017081601;

    private PointF startPoint = new PointF();
    private PointF centerPoint;
    /**
     * Arrowhead length along the line, in pixels; arrowHeight is half the head's total width, so
     * the head spans about 7dp across.
     */
    private float arrowWidth;
    private float arrowHeight;

    /**
     * shadePaint fills the handle disc, fillPaint draws the arrowhead and the handle's cross
     * strokes, and outlinePaint strokes the line and alone carries the dash effect.
     */
    private Paint shadePaint;
    private Paint fillPaint;
    private Paint outlinePaint;

    private Bitmap handleBitmap;

    public ArrowLineShape(int viewWidth, int viewHeight, int radius, Rect bounds) {
        super(viewWidth, viewHeight, radius, bounds);

        this.shadePaint = new Paint();
        this.shadePaint.setColor(Color.parseColor("#72000000"));
        this.shadePaint.setAntiAlias(true);

        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.WHITE);
        int borderWidth = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        this.fillPaint.setStrokeWidth(borderWidth);
        this.fillPaint.setAntiAlias(true);

        this.outlinePaint = new Paint();
        this.outlinePaint.setColor(Color.WHITE);
        this.outlinePaint.setStrokeWidth(borderWidth);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setAntiAlias(true);

        this.centerPoint = new PointF(this.viewWidth / 2f, this.viewHeight / 2f);

        int arrowW = CommonUtils.dpToPx(WFApp.getInstance(), 8.0F);
        int arrowH = CommonUtils.dpToPx(WFApp.getInstance(), 7.0F);
        this.arrowWidth = arrowW;
        this.arrowHeight = arrowH / 2f;
    }

    /**
     * Ignored for this shape; recoloring goes through setLineColor.
     */
    @Override
    public void setColor(int color) {
        // do nothing
    }

    /**
     * Recolors the line and the arrowhead, and with no handle bitmap also the handle's cross
     * strokes, since they share fillPaint.
     */
    public void setLineColor(int color) {
        this.outlinePaint.setColor(color);
        this.fillPaint.setColor(color);
    }

    /**
     * Dashing applies to outlinePaint only, so the arrowhead stays solid; the pattern is 10 pixels
     * drawn, then 10 skipped.
     */
    public void setDashStyle(int dashStyle) {
        if (dashStyle == LINE_STYLE_DASHED) {
            this.outlinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        } else {
            this.outlinePaint.setPathEffect(null);
        }
    }

    /**
     * A recycled bitmap is stored as null, so drawHandle falls back to the painted disc and cross.
     */
    public void setHandleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.handleBitmap = bitmap;
        } else {
            this.handleBitmap = null;
        }
    }

    @Override
    public void drawPreview(Canvas canvas) {
        drawHandle(canvas, this.centerPoint);
    }

    @Override
    public void drawUnderlay(Canvas canvas) {
        // Nothing is drawn between gestures: idle is cleared on touch-down and set again on
        // touch-up or by setIdle.
        if (!this.idle) {
            drawHandle(canvas, this.startPoint);
            drawHandle(canvas, this.touchPoint);

            PointF pa = this.startPoint;    // start point
            PointF pb = this.touchPoint;    // end point
            int disX = (int) (pb.x - pa.x);
            int disY = (int) (pb.y - pa.y);

            // draw arrow painting
            double alpha = Math.atan(this.arrowHeight / this.arrowWidth);
            // The head is a triangle with its tip at the end point: alpha is its half-angle and l
            // the distance from the tip to each base corner. With arrowWidth 16 and arrowHeight 7
            // on a drag of (100, 0), alpha is about 0.41 rad and l about 17.46, so the offsets
            // come out near (16, 7) and (16, -7) and the corners sit 16 px behind the tip, 7 px to
            // either side.
            double l = Math.sqrt(this.arrowHeight * this.arrowHeight + this.arrowWidth * this.arrowWidth);
            double[] p1 = rotateOffset(disX, disY, alpha, l);
            double[] p2 = rotateOffset(disX, disY, -alpha, l);

            double x1 = pb.x - p1[0];
            double y1 = pb.y - p1[1];
            double x2 = pb.x - p2[0];
            double y2 = pb.y - p2[1];

            int p1x = Double.valueOf(x1).intValue();
            int p1y = Double.valueOf(y1).intValue();
            int p2x = Double.valueOf(x2).intValue();
            int p2y = Double.valueOf(y2).intValue();
            // The line is drawn before the head so the filled triangle covers the line's end under
            // the tip.
            canvas.drawLine(pa.x, pa.y, pb.x, pb.y, this.outlinePaint);

            Path path = new Path();
            path.moveTo(pb.x, pb.y);
            path.lineTo(p1x, p1y);
            path.lineTo(p2x, p2y);
            path.close();
            canvas.drawPath(path, this.fillPaint);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap originalBitmap) {
        // do nothing
    }

    /**
     * Masking the action strips the pointer index, so a second finger's down and up events match
     * no case; every event, move included, first copies its position into touchPoint, which
     * drawUnderlay uses as the end point.
     */
    @Override
    public void onTouch(MotionEvent event) {
        this.touchPoint.x = event.getX();
        this.touchPoint.y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.idle = false;
                this.startPoint.x = event.getX();
                this.startPoint.y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (this.listener != null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("sx", this.startPoint.x);
                    result.put("sy", this.startPoint.y);
                    result.put("ex", this.touchPoint.x);
                    result.put("ey", this.touchPoint.y);
                    result.put("radius", this.radius);

                    this.listener.onResult(result);
                }
                this.idle = true;
                break;
        }
    }

    /**
     * A bitmap is scaled into the square of side 2 × radius centered on point. Otherwise a shaded
     * disc of that radius gets four cross strokes that stop 20% of the radius short of both the
     * center and the rim; for radius 50 the horizontal strokes run from x − 40 to x − 10 and from
     * x + 10 to x + 40.
     */
    private void drawHandle(Canvas canvas, PointF point) {
        if (this.handleBitmap != null) {
            canvas.drawBitmap(this.handleBitmap, null, new RectF(
                    point.x - this.radius, point.y - this.radius,
                    point.x + this.radius, point.y + this.radius
            ), null);
        } else {
            float shrinkage = 0.2f;
            float leftOffset = point.x - this.radius + this.radius * shrinkage;
            float rightOffset = point.x + this.radius - this.radius * shrinkage;
            float centerYOffset = this.radius * shrinkage;
            canvas.drawCircle(point.x, point.y, this.radius, shadePaint);
            canvas.drawLine(leftOffset, point.y, point.x - centerYOffset, point.y, fillPaint);
            canvas.drawLine(point.x + centerYOffset, point.y, rightOffset, point.y, fillPaint);
            canvas.drawLine(point.x, point.y - this.radius + this.radius * shrinkage, point.x, point.y - this.radius * shrinkage, fillPaint);
            canvas.drawLine(point.x, point.y + this.radius * shrinkage, point.x, point.y + this.radius - this.radius * shrinkage, fillPaint);
        }
    }

    /**
     * Rotates the vector (xLen, yLen) by alpha radians with the standard 2D rotation, then
     * rescales it to length len, so only the input's direction matters.
     */
    private static double[] rotateOffset(int xLen, int yLen, double alpha, double len) {
        double x1 = xLen * Math.cos(alpha) - yLen * Math.sin(alpha);
        double y1 = xLen * Math.sin(alpha) + yLen * Math.cos(alpha);
        double dist = Math.sqrt(x1 * x1 + y1 * y1);
        x1 = x1 / dist * len;
        y1 = y1 / dist * len;

        return new double[] {x1, y1};
    }
}
