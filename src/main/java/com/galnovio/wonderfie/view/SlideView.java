/*
 * Hosts a back view and a front view that slides up over it from the bottom edge, where offset is
 * how many pixels of the front view show above that edge. onLayout places both views from offset.
 * dispatchTouchEvent turns a vertical drag that starts on the front view into DRAGGING, and
 * onTouchEvent moves offset between minOffset and maxOffset. On release the view either settles at
 * once or runs a SlideAnimation toward COLLAPSED or EXPANDED. While touchState is not IDLE,
 * dispatchDraw paints bitmap snapshots of both views instead of the live views. setBackView and
 * setFrontView must both be called before any of this applies.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class SlideView extends FrameLayout {
    private boolean slideEnabled = true;
    private int position = SlideView.Position.COLLAPSED;
    private int touchState = SlideView.TouchState.IDLE;
    /**
     * True only until the first layout with both views set, the single time position is turned
     * into offset; setPosition before then just records the position.
     */
    private boolean needsLayout = true;
    private int minOffset = 0;
    /**
     * -1 means unset: the first such layout replaces it with the front view's measured height, or
     * this view's height when that is zero.
     */
    private int maxOffset = -1;
    /**
     * Pixels of the front view shown above this view's bottom edge; layout, snapshot drawing,
     * dragging and SlideAnimation all read or write it.
     */
    private int offset = 0;
    private View backView;
    private View frontView;
    private Paint paint;
    private Bitmap topBitmap;
    private Canvas topCanvas;
    private Bitmap bottomBitmap;
    private Canvas bottomCanvas;
    /**
     * Only counts frames on platforms below Honeycomb, where snapshots are refreshed every fifth
     * frame.
     */
    private byte frameCounter = 0;
    private PointF downPoint = new PointF();
    private int pointerId = -1;
    private boolean touchedOnFrontView = false;
    private long downTime = 0L;
    private float lastY = 0;
    private VelocityTracker velocityTracker;
    private int touchSlop = 0;
    private SlideListener slideListener;
    private float downX = 0;

    public SlideView(Context context) {
        super(context);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        // Twice the platform slop, so a vertical move must clearly exceed tap jitter before the
        // drag takes over the gesture.
        touchSlop = configuration.getScaledTouchSlop() * 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Without both views there is nothing to slide, so plain FrameLayout layout applies.
        if (backView == null || frontView == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        if (needsLayout) {
            if (maxOffset == -1) {
                if (frontView.getMeasuredHeight() > 0) {
                    maxOffset = frontView.getMeasuredHeight();
                } else {
                    maxOffset = getHeight();
                }
            }
            switch (position) {
                case Position.COLLAPSED:
                    offset = minOffset;
                    break;
                case Position.EXPANDED:
                    offset = maxOffset;
                    break;
                case Position.FULLY_OPEN:
                    offset = 0;
                    break;
                default:
                    offset = 0;
                    break;
            }
        }

        int frontWidth = getWidth();
        int frontHeight = getHeight();
        int backHeight = backView.getMeasuredHeight();
        // The back view's bottom stops at minOffset above the bottom edge. With height 1000,
        // minOffset 100 and offset 500, backFix is 900, so the back view ends where the collapsed
        // front view begins. With offset 0 (FULLY_OPEN), backFix is 1000 and the back view reaches
        // the bottom edge.
        int backFix = frontHeight - (offset > minOffset ? minOffset : offset);
        backView.layout(0, backFix - backHeight, frontWidth, backFix);

        int frontMeasuredHeight = frontView.getMeasuredHeight();
        // The front view's top sits offset pixels above the bottom edge; the rest of its measured
        // height hangs below this view.
        frontView.layout(0, frontHeight - offset, frontWidth, frontHeight + frontMeasuredHeight - offset);

        needsLayout = false;
        this.invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Live children are drawn whenever the slide is idle or no snapshots exist, such as after
        // recycleBitmaps.
        if (backView == null || frontView == null || topCanvas == null
                || topBitmap == null || bottomCanvas == null || bottomBitmap == null || touchState == TouchState.IDLE) {
            super.dispatchDraw(canvas);
            return;
        }

        // On Honeycomb and later, snapshots are redrawn only when either view has changed. Older
        // platforms cannot report this, so a frame count triggers the refresh instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (backView.isDirty() || frontView.isDirty()) {
                this.updateBitmaps();
            }
        } else {
            frameCounter++;
            if (frameCounter % 5 == 0) {
                this.updateBitmaps();
            }
        }

        // Same positions as onLayout, so the snapshots line up with where the views would be laid
        // out for the current offset.
        int frontHeight = getHeight();
        int backHeight = backView.getMeasuredHeight();
        int backFix = frontHeight - (offset > minOffset ? minOffset : offset);
        canvas.drawBitmap(topBitmap, 0, backFix - backHeight, paint);
        canvas.drawBitmap(bottomBitmap, 0, frontHeight - offset, paint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Dragging is off while disabled, fully open, animating, or without a front view, so
        // events reach children untouched.
        if (!slideEnabled || position == SlideView.Position.FULLY_OPEN || touchState == SlideView.TouchState.ANIMATING || frontView == null) {
            return super.dispatchTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = x;
                downPoint.y = y;
                pointerId = event.getPointerId(0);

                int absX = (int) x;
                int absY = (int) y;
                boolean isInChild = false;
                if (frontView != null) {
                    int[] location = new int[2];
                    // Both positions are taken in screen coordinates, so the hit test works
                    // wherever the front view sits inside this view.
                    frontView.getLocationOnScreen(location);
                    int[] selfLocation = new int[2];
                    getLocationOnScreen(selfLocation);
                    // convert the touch point to screen coordinates
                    int screenX = selfLocation[0] + absX;
                    int screenY = selfLocation[1] + absY;
                    if (screenX >= location[0] && screenX < location[0] + frontView.getWidth()
                            && screenY >= location[1] && screenY < location[1] + frontView.getHeight()) {
                        isInChild = true;
                    }
                }
                touchedOnFrontView = isInChild;
                downTime = System.currentTimeMillis();
                // The down event goes to this view's onTouchEvent to reset the velocity tracker
                // and lastY, and also on to the children through super below.
                this.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A secondary finger lifting mid-drag is swallowed so children never see part of a
                // gesture they were told was cancelled.
                if (touchState == SlideView.TouchState.DRAGGING) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == SlideView.TouchState.DRAGGING) {
                    this.onTouchEvent(event);
                    return true;
                }

                if (touchedOnFrontView && Math.abs(y - downPoint.y) > touchSlop) {
                    //valid drag
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    touchState = SlideView.TouchState.DRAGGING;
                    // Snapshots must exist before the next frame, because DRAGGING makes
                    // dispatchDraw paint bitmaps instead of the views.
                    this.updateBitmaps();
                    this.onTouchEvent(event);
                    return true;
                }

                break;
            default:
                if (touchState == SlideView.TouchState.DRAGGING) {
                    this.onTouchEvent(event);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (slideEnabled && position != SlideView.Position.FULLY_OPEN && touchState != SlideView.TouchState.ANIMATING && frontView != null) {

            int action = event.getAction() & MotionEvent.ACTION_MASK;

            if (action == MotionEvent.ACTION_DOWN) {
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
            }
            velocityTracker.addMovement(event);

            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == SlideView.TouchState.DRAGGING) {
                        // Moving the finger up makes lastY - y positive, which raises offset and
                        // shows more of the front view; the difference is truncated to whole
                        // pixels.
                        float dy = (int) (lastY - y);

                        offset += dy;

                        if (offset < minOffset) {
                            offset = minOffset;
                        } else if (offset > maxOffset) {
                            offset = maxOffset;
                        }
                        // Only the applied pixels are taken off lastY, so fractions carry over:
                        // lastY 500 and y 497.6 apply 2 pixels and leave lastY at 498, keeping 0.4
                        // for the next move.
                        lastY -= dy;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A release exactly at either end needs no animation, so the state settles at
                    // once, snapshots are dropped and layout resumes with live views.
                    if (offset == minOffset) {
                        touchState = TouchState.IDLE;
                        position = Position.COLLAPSED;
                        recycleBitmaps();
                        requestLayout();
                    } else if (offset == maxOffset) {
                        touchState = TouchState.IDLE;
                        position = Position.EXPANDED;
                        recycleBitmaps();
                        requestLayout();
                        SlideListener listener = slideListener;
                        if (listener != null) {
                            listener.onSlideOpened();
                        }
                    } else {
                        touchState = SlideView.TouchState.ANIMATING;

                        int targetOffset;

                        float velocity = 0;
                        if (velocityTracker != null) {
                            // Velocity is in pixels per second; a positive y velocity is a
                            // downward fling.
                            velocityTracker.computeCurrentVelocity(1000);
                            velocity = velocityTracker.getYVelocity();
                        }

                        // A fling faster than 1000 pixels per second decides the target by
                        // direction alone, whatever the current offset.
                        if (velocity > 1000) {
                            targetOffset = minOffset;
                            position = SlideView.Position.COLLAPSED;
                        } else if (velocity < -1000) {
                            targetOffset = maxOffset;
                            position = SlideView.Position.EXPANDED;
                        } else {
                            // Otherwise the halfway point between minOffset and maxOffset
                            // decides. With minOffset 100 and maxOffset 800, the threshold is 450.
                            int thresholdOffset = (minOffset + maxOffset) / 2;
                            if (offset > thresholdOffset) {
                                targetOffset = maxOffset;
                                position = SlideView.Position.EXPANDED;
                            } else {
                                targetOffset = minOffset;
                                position = SlideView.Position.COLLAPSED;
                            }
                        }

                        // The position is already set to the target, and the listener finishes the
                        // transition when the animation ends.
                        SlideAnimation animation = new SlideAnimation(offset, targetOffset);
                        animation.setAnimationListener(animationListener);
                        startAnimation(animation);
                    }
                    break;
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The switch to IDLE is posted rather than done here, so the frame being drawn still
            // uses the snapshots at the final offset; the posted layout then places the live views
            // there.
            requestLayout();
            post(new Runnable() {
                @Override
                public void run() {
                    touchState = SlideView.TouchState.IDLE;
                    requestLayout();
                }
            });

            SlideListener listener = slideListener;
            if (listener != null) {
                // The listener hears only about slides that end expanded, not collapsed ones.
                if (position == SlideView.Position.EXPANDED) {
                    listener.onSlideOpened();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing
        }
    };

    private void updateBitmaps() {
        if (topCanvas == null || bottomCanvas == null) {
            topCanvas = new Canvas();
            bottomCanvas = new Canvas();
        }
        if (topBitmap == null || bottomBitmap == null) {
            // Bitmap sizes are fixed at creation from the views' current sizes; later calls only
            // clear and redraw into them until recycleBitmaps drops them.
            topBitmap = Bitmap.createBitmap(backView.getWidth(), backView.getHeight(), Bitmap.Config.ARGB_8888);
            topCanvas.setBitmap(topBitmap);
            bottomBitmap = Bitmap.createBitmap(frontView.getWidth(), frontView.getHeight(), Bitmap.Config.ARGB_8888);
            bottomCanvas.setBitmap(bottomBitmap);
        } else {
            topCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bottomCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        topCanvas.save();
        // Translating by the negative scroll mirrors what a parent does before drawing a scrolled
        // child, so the visible content lands at the bitmap's origin.
        topCanvas.translate(-backView.getScrollX(), -backView.getScrollY());
        backView.draw(topCanvas);
        topCanvas.restore();
        bottomCanvas.save();
        bottomCanvas.translate(-frontView.getScrollX(), -frontView.getScrollY());
        frontView.draw(bottomCanvas);
        bottomCanvas.restore();
    }

    private void recycleBitmaps() {
        // Fields are nulled so that dispatchDraw falls back to live drawing and updateBitmaps
        // allocates fresh bitmaps next time.
        if (topBitmap != null && !topBitmap.isRecycled()) {
            topBitmap.recycle();
            topBitmap = null;
        }
        if (bottomBitmap != null && !bottomBitmap.isRecycled()) {
            bottomBitmap.recycle();
            bottomBitmap = null;
        }
    }

    public final void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public final void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public final void setBackView(View backView) {
        this.backView = backView;
    }

    public final void setFrontView(View frontView) {
        this.frontView = frontView;
        if (this.frontView != null) {
            // This replaces any click listener already on the front view. A tap toggles between
            // COLLAPSED and EXPANDED, and FULLY_OPEN is left as is.
            this.frontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SlideView.this.isSlideEnabled()) {
                        if (SlideView.this.getPosition() == SlideView.Position.EXPANDED) {
                            SlideView.this.setPosition(SlideView.Position.COLLAPSED);
                        } else if (SlideView.this.getPosition() == SlideView.Position.COLLAPSED) {
                            SlideView.this.setPosition(SlideView.Position.EXPANDED);
                        }
                    }
                }
            });
        }
    }

    public final void setPosition(int position) {
        // Requests during a drag or an animation, or for the current position, are ignored rather
        // than queued.
        if (position != this.position && touchState == SlideView.TouchState.IDLE) {
            this.position = position;
            if (!needsLayout) {
                int targetOffset = minOffset;
                switch (this.position) {
                    case Position.COLLAPSED:
                        targetOffset = minOffset;
                        break;
                    case Position.EXPANDED:
                        targetOffset = maxOffset;
                        break;
                    case Position.FULLY_OPEN:
                        targetOffset = 0;
                        break;
                    default:
                        break;
                }

                // ANIMATING makes dispatchDraw use snapshots, so they are taken before the
                // animation starts.
                touchState = TouchState.ANIMATING;
                this.updateBitmaps();

                SlideAnimation animation = new SlideAnimation(offset, targetOffset);
                animation.setAnimationListener(animationListener);
                startAnimation(animation);
            }
        }
    }

    public final int getPosition() {
        return position;
    }

    public final void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
    }

    public final boolean isSlideEnabled() {
        return slideEnabled;
    }

    public final void setSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    private final class SlideAnimation extends Animation {
        private float startOffset;
        private float endOffset;

        public SlideAnimation(float startOffset, float endOffset) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.setInterpolator(new LinearInterpolator());
            // Runs at 2.4 pixels per millisecond, so sliding 700 pixels takes 700 / 2.4 ≈ 291 ms;
            // a zero distance gives zero duration.
            this.setDuration((long) (Math.abs(this.endOffset - this.startOffset) / 2.4f));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // Each animation step writes the enclosing view's offset directly, truncated to whole
            // pixels, and requests a redraw.
            offset = (int) (startOffset + (endOffset - startOffset) * interpolatedTime);
            postInvalidate();
        }
    }

    public static final class Position {
        public static final int COLLAPSED = 1;
        public static final int EXPANDED = COLLAPSED + 1;
        public static final int FULLY_OPEN = EXPANDED + 1;

        private static final int[] VALUES = new int[]{COLLAPSED, EXPANDED, FULLY_OPEN};

        /**
         * Returns a copy so callers cannot alter the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

    }

    public static final class TouchState {
        public static final int ANIMATING = 1;
        public static final int DRAGGING = ANIMATING + 1;
        public static final int IDLE = DRAGGING + 1;

        private static final int[] VALUES = new int[]{ANIMATING, DRAGGING, IDLE};
    }

    public interface SlideListener {
        /**
         * Called when a drag, tap or setPosition leaves the view in EXPANDED.
         */
        public void onSlideOpened();
    }

}
