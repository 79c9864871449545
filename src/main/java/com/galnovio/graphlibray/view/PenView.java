/*
 * Draws a round preview of the brush size. onMeasure sizes the square view from the screen width,
 * capped at 40dp, and turns a stroke level into a stroke width; onDraw shows that width as a
 * circle, and the listener receives it. A level set before the first measure is held until the
 * diameter is known.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

public class PenView extends View {

    public interface StrokeListener {
        void onStrokeChanged(int strokeWidth);
    }

    private Paint paint;
    /**
     * diameter stays 0 until onMeasure runs, and a strokeWidth of -1 marks a width not yet
     * computed.
     */
    private int diameter;
    private StrokeListener listener;
    private int strokeWidth = -1;
    private int pendingLevel = 2;

    public PenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public PenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PenView(Context context) {
        this(context, null);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the stroke width, so the outline's diameter matches the brush width;
        // integer division drops an odd pixel.
        canvas.drawCircle(diameter / 2, diameter / 2, strokeWidth / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set maximum size
        int maxDimension = CommonUtils.dpToPx(getContext(), 40.0F);
        int screenWidth = DeviceInfo.getActivityScreenWidth((Activity) getContext());
        if (screenWidth <= 0 || maxDimension <= 0) {
            return;
        }

        // decide size according to screen width
        diameter = screenWidth * 3 / 50 - 8;
        if (maxDimension < diameter) {
            diameter = maxDimension;
        }

        // default: 3 out of 5
        if (strokeWidth < 0) {
            // This uses the level chosen before measuring, or level 2 by default. With diameter 56,
            // level 2 gives 54 * 3 / 5 = 32. It is set only once, so a level chosen before
            // measuring is kept.
            strokeWidth = (diameter - 2) * (pendingLevel + 1) / 5;
            if (listener != null) {
                listener.onStrokeChanged(strokeWidth);
            }
        }

        setMeasuredDimension(diameter, diameter);
    }

    public final void setStrokeLevel(int level) {
        if (diameter <= 0) {
            pendingLevel = level;
            return;
        }
        // Levels map to fifths of the inner diameter: with diameter 56, level 0 gives 54 * 1 / 5 =
        // 10 and level 4 gives 54.
        strokeWidth = (diameter - 2) * (level + 1) / 5;
        if (listener != null) {
            listener.onStrokeChanged(strokeWidth);
        }
        invalidate();
    }

    public final void setListener(StrokeListener listener) {
        this.listener = listener;
    }

    public final void setEraser() {
        if (paint != null) {
            // Only the outline colour changes; nothing in this class sets it back to black.
            paint.setColor(Color.WHITE);
        }
        invalidate();
    }
}
