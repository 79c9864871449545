/*
 * Draws a circular gauge: a filled disk, a full ring and an arc whose sweep follows the level, all
 * inside one oval inset by half the stroke width. Each colour setter changes one of three Paint
 * objects and invalidates, so onDraw reads the current state. A level reaches the view either at
 * once through updateProgress or over 300 ms through a ValueAnimator, and both paths end in
 * setLevel, which clamps it to 0..100.
 */
package com.galnovio.graphlibray.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

/**
 * A level from 0 to 100 drawn as an arc around a filled disk. setBackgroundColor colours the ring
 * behind the arc, not the view.
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;

    private Paint ringPaint;
    private Paint progressPaint;
    private Paint diskPaint;
    private RectF arcRect = new RectF();
    private int progress = 0;
    /**
     * Only one animation runs at a time; both progress setters cancel it first, so a stale frame
     * cannot overwrite the new level.
     */
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        super(context);
        setupStyle();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupStyle();
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupStyle();
    }

    // Back to the default paints; the ring is 2dp wide
    public final void setupStyle() {
        int width = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(width);
        ringPaint.setColor(Color.GRAY);
        // Copies the ring paint, so the arc shares its anti-aliasing, stroke style and 2dp width.
        progressPaint = new Paint(ringPaint);
        progressPaint.setColor(Color.WHITE);
        diskPaint = new Paint();
        diskPaint.setAntiAlias(true);
        diskPaint.setColor(Color.TRANSPARENT);
        invalidate();
    }

    public final void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    public final void setBackgroundColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    public final void setDiskColor(int color) {
        diskPaint.setColor(color);
        invalidate();
    }

    public final void updateProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        setLevel(progress);
    }

    // Runs from the shown level to the new one in 300 ms
    public final void animateProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        // The target is clamped here as well, so the animation never runs past 0 or 100.
        animator = ValueAnimator.ofInt(this.progress, Math.max(0, Math.min(MAX, progress)));
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setLevel((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setLevel(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the ring inside the view; for example, a 6 px stroke
        // in a 100 px view gives the oval 3..97.
        float half = ringPaint.getStrokeWidth() / 2;
        arcRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(arcRect, diskPaint);
        canvas.drawOval(arcRect, ringPaint);
        // Starts at the top (-90 degrees) and sweeps clockwise; level 25 gives 360 * 25 / 100 = 90
        // degrees, a quarter circle.
        canvas.drawArc(arcRect, -90, 360f * progress / MAX, false, progressPaint);
    }
}
