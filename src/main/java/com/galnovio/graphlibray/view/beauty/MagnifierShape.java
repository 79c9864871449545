/*
 * Draws a ring at the finger and, in a panel along the top edge, a copy of the image shifted so
 * the point under the finger sits at the panel's center. onTouch records the position and toggles
 * idle. drawUnderlay and drawOverlay draw only during a gesture, and touch-up sends the final
 * center and radius to the listener.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class MagnifierShape extends BeautyShape {
    /**
     * Panel width is one third of the view width; the height is half the view width, after integer
     * division, times 0.7, so a 1080 px wide view gives 360 × 378.
     */
    private int magnifierWidth;
    private int magnifierHeight;

    /**
     * Left edge of the panel, either 0 or viewWidth − magnifierWidth; it keeps its value between
     * gestures.
     */
    private int offsetX = 0;
    private int shadowColor = Color.BLACK;

    private Paint borderPaint;
    private Paint fillPaint;

    public MagnifierShape(int viewWidth, int viewHeight, int radius, Rect bounds) {
        super(viewWidth, viewHeight, radius, bounds);

        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.parseColor("#ff2d9d"));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(CommonUtils.dpToPx(WFApp.getInstance(), 2.0F));
        this.borderPaint.setAntiAlias(true);

        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.WHITE);
        this.magnifierWidth = this.viewWidth / 3;
        this.magnifierHeight = (int)(this.viewWidth / 2 * 0.7);
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public void setFillColor(int color) {
        this.fillPaint.setColor(color);
    }

    @Override
    public void setColor(int color) {
        this.borderPaint.setColor(color);
    }

    @Override
    public void drawPreview(Canvas canvas) {
        canvas.drawCircle(this.viewWidth / 2, this.viewHeight / 2, this.radius, borderPaint);
    }

    @Override
    public void drawUnderlay(Canvas canvas) {
        if (!this.idle) {
            canvas.drawCircle(this.touchPoint.x, this.touchPoint.y, this.radius, borderPaint);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap originalBitmap) {
        if (!this.idle) {
            // The panel moves only when the finger enters its band at the top: near the left it
            // jumps to the right edge, near the right to the left edge, and in the middle it stays
            // put.
            if (this.touchPoint.y < this.magnifierHeight) {
                if (this.touchPoint.x < this.magnifierWidth) {
                    this.offsetX = this.viewWidth - this.magnifierWidth;
                } else if (this.touchPoint.x > this.viewWidth - this.magnifierWidth) {
                    this.offsetX = 0;
                }
            }

            // Draw magnifier board
            canvas.drawRect(this.offsetX, 0, this.offsetX + this.magnifierWidth, this.magnifierHeight, this.fillPaint);

            // draw magnifier border and background image
            int borderGap = 10;
            // The image and ring are confined to the panel inset by 10 px, leaving a border in the
            // fill color.
            canvas.clipRect(this.offsetX + borderGap, borderGap, this.offsetX + this.magnifierWidth - borderGap, this.magnifierHeight - borderGap);
            canvas.drawColor(this.shadowColor);

            // The shift puts the touch point at the panel's center at the same scale: with offsetX
            // 0, a 360 × 378 panel and a touch at (500, 900), x is −320 and y is −711, so the
            // image point under the finger lands at (180, 189).
            int x = (int)(-this.touchPoint.x + this.magnifierWidth / 2 + this.offsetX);
            int y = (int) (-this.touchPoint.y + this.magnifierHeight / 2);
            canvas.drawBitmap(originalBitmap, null, new Rect(this.bounds.left + x, this.bounds.top + y,
                    this.bounds.right + x, this.bounds.bottom + y), null);

            canvas.drawCircle(this.magnifierWidth / 2 + this.offsetX, this.magnifierHeight / 2, this.radius, this.borderPaint);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        this.touchPoint.x = event.getX();
        this.touchPoint.y = event.getY();

        // A second finger's pointer events match no case here but still move touchPoint.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.idle = false;
                break;
            case MotionEvent.ACTION_UP:
                if (this.listener != null) {
                    // Keys cx and cy carry the last touch position as Floats, and radius the ring
                    // radius as an Integer.
                    Map<String, Object> result = new HashMap<>();
                    result.put("cx", this.touchPoint.x);
                    result.put("cy", this.touchPoint.y);
                    result.put("radius", this.radius);

                    this.listener.onResult(result);
                }
                this.idle = true;
                break;
        }
    }
}
