/*
 * Draws a fixed backdrop color with a scan image that slides downward and wraps, driven by a
 * repeating animator that only triggers redraws. The image size and travel limit are fixed on the
 * first draw, and each later draw advances the image. stopAnimation keeps the animator from being
 * created again.
 */
package com.galnovio.wonderfie.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.galnovio.wonderfiegraph.R;

public class ScanView extends View {

    private int topOffset = 0;
    private Drawable scanDrawable;
    private Rect scanRect;
    private ValueAnimator scanAnimator;
    private boolean animationStopped = false;
    private int scanHeight, bottomLimit, scanStep;

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (scanDrawable == null) {
            scanDrawable = this.getResources().getDrawable(R.drawable.graph_scan_net);
            final int viewWidth = getWidth();
            // Computed only on the first draw, so setTopOffset takes effect only if called before
            // that. The drawable is scaled to the view's width with its aspect ratio kept; for
            // example, a 720 x 300 image in a 1080 px wide view is 450 px tall.
            bottomLimit = getHeight() - topOffset;
            scanHeight = scanDrawable.getIntrinsicHeight() * viewWidth
                    / scanDrawable.getIntrinsicWidth();
            scanStep = 11;
            scanRect = new Rect();
            scanRect.left = 0;
            scanRect.right = viewWidth;
            scanRect.bottom = 10;
            scanRect.top = scanRect.bottom - scanHeight;
        } else {
            // Each redraw moves the image down 11 px. Once its bottom passes bottomLimit, it
            // restarts with its bottom at 10 px, so it slides in again from above.
            scanRect.bottom += scanStep;
            if (scanRect.bottom > bottomLimit) {
                scanRect.bottom = 10;
            }
            scanRect.top = scanRect.bottom - scanHeight;
        }
        canvas.drawColor(Color.parseColor("#88000000"));
        scanDrawable.setBounds(scanRect);
        scanDrawable.draw(canvas);

        if (scanAnimator == null && !animationStopped) {
            // The animated values are never read; the animator only calls invalidate on each
            // frame, in one-second cycles that repeat until stopAnimation.
            scanAnimator = ValueAnimator.ofInt(0, 100);
            scanAnimator.setDuration(1000);
            scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanAnimator.setInterpolator(new LinearInterpolator());
            scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            scanAnimator.start();
        }
    }

    public final void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    /**
     * The flag is set so the next onDraw does not create a new animator. Any later redraw still
     * advances the image by one step.
     */
    public final void stopAnimation() {
        animationStopped = true;
        if (scanAnimator != null) {
            scanAnimator.cancel();
            scanAnimator = null;
        }
    }
}
