/*
 * Draws a two-state switch from bitmap resources: a mask clips a sliding background strip, and a
 * frame and thumb are drawn over it at drawX. A short tap goes through performClick, and a drag or
 * cancel goes through animateTo. AnimationRunnable moves the thumb one frame at a time, reposted
 * every 16 ms by postFrame through CallbackHandler. When the thumb reaches an end, setChecked runs
 * 10 ms later; it updates thumbX and drawX and notifies the listeners. Checked state is kept in
 * this class's own field, which overrides isChecked, setChecked and toggle, rather than in
 * CheckBox's state.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galnovio.wonderfiebasic.R;

public class SwitchButton extends CheckBox {
    /**
     * Thumb speed in dp per second, turned into animDistancePx in the constructor.
     */
    private final float animDistanceBase = 350f;
    private final float edgeMarginBase = 15f;
    private final int maxAlpha = 255;

    private int alpha = maxAlpha;
    private boolean checked;
    private boolean checkedOnMove;
    /**
     * Guards against re-entry, so a listener that calls setChecked does not trigger a second round
     * of notifications.
     */
    private boolean notifying;

    private Bitmap bottomBitmap;
    private Bitmap unpressedBitmap;
    private Bitmap pressedBitmap;
    private Bitmap frameBitmap;
    private Bitmap maskBitmap;
    private Bitmap thumbBitmap;

    private RectF bounds;
    private PorterDuffXfermode xfermode;
    private Paint paint;

    private float thumbWidth;
    private float width;
    private float height;
    private float top;
    private float leftPosition;
    private float rightPosition;

    private float downX;
    private float downY;
    private float startPosition;
    private float thumbX;
    private float drawX;

    private ViewParent parent;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private CompoundButton.OnCheckedChangeListener extraCheckedListener;

    private int touchSlop;
    private int pressedDuration;

    // Animation
    private float animDistancePx;
    private boolean animating;
    private float animX;
    private float animVelocity;

    private Handler handler;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new CallbackHandler();

        paint = new Paint();
        paint.setColor(0xFFFFFFFF);

        Resources res = context.getResources();
        // A touch shorter than this, together with small movement, counts as a tap on release.
        pressedDuration = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        bottomBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_bottom);
        pressedBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_pressed);
        unpressedBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_unpressed);
        frameBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_frame);
        maskBitmap = BitmapFactory.decodeResource(res, R.drawable.switchbutton_mask);
        // The constructor never sets checked, so the thumb always starts at leftPosition.
        thumbBitmap = unpressedBitmap;

        thumbWidth = pressedBitmap.getWidth();
        width = maskBitmap.getWidth();
        height = maskBitmap.getHeight();

        // Thumb positions are centres. A 100 px mask with a 40 px thumb gives leftPosition 20 and
        // rightPosition 80; centerToLeft converts them to draw positions 0 and 60.
        leftPosition = (thumbWidth / 2f);
        rightPosition = width - (thumbWidth / 2f);
        thumbX = checked ? rightPosition : leftPosition;
        drawX = centerToLeft(thumbX);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Rounds to whole pixels: density 2 gives 2 × 350 + 0.5 = 700.5, stored as 700 pixels per
        // second.
        animDistancePx = (int) (metrics.density * animDistanceBase + 0.5f);

        top = 0;

        // The layer bounds used by onDraw cover the mask exactly, since top is 0.
        bounds = new RectF(0, top, maskBitmap.getWidth(), maskBitmap.getHeight() + top);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled switch is drawn at half opacity: 255 / 2 = 127.
        alpha = enabled ? maxAlpha : maxAlpha / 2;
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * The 10 ms delay lets the last animation frame draw before the state change snaps the thumb.
     */
    private void setCheckedDelayed(final boolean checked) {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                SwitchButton.this.setChecked(checked);
            }
        }, 10);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            thumbX = this.checked ? rightPosition : leftPosition;
            drawX = centerToLeft(thumbX);
            invalidate();

            if (!notifying) {
                notifying = true;
                if (checkedListener != null) {
                    checkedListener.onCheckedChanged(this, this.checked);
                }
                if (extraCheckedListener != null) {
                    extraCheckedListener.onCheckedChanged(this, this.checked);
                }
                notifying = false;
            }
        }
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float currentX = event.getX();
        float currentY = event.getY();
        // These are computed before ACTION_DOWN overwrites downX and downY, so on release they
        // measure the whole gesture's displacement.
        float dx = Math.abs(currentX - downX);
        float dy = Math.abs(currentY - downY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!this.isEnabled()) {
                    return false;
                }
                // Stops scrolling parents from taking over the gesture while the thumb is being
                // dragged.
                parent = this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                downX = currentX;
                downY = currentY;
                thumbBitmap = pressedBitmap;
                startPosition = (checked ? rightPosition : leftPosition);
                checkedOnMove = !checked;
                break;

            case MotionEvent.ACTION_MOVE:
                long eventTime = event.getEventTime() - event.getDownTime();

                thumbX = startPosition + event.getX() - downX;
                if (thumbX >= leftPosition) {
                    thumbX = leftPosition;
                }
                if (thumbX <= rightPosition) {
                    thumbX = rightPosition;
                }

                checkedOnMove = thumbX > (((leftPosition - rightPosition) / 2f) + rightPosition);
                drawX = centerToLeft(thumbX);

                break;

            case MotionEvent.ACTION_UP:
                thumbBitmap = unpressedBitmap;

                long time = (event.getEventTime() - event.getDownTime());
                // Small movement in both axes within the pressed duration is a tap. Anything else
                // animates toward the state chosen during moves.
                if (dy < touchSlop && dx < touchSlop && time < pressedDuration) {
                    if (clickRunnable == null) {
                        clickRunnable = new ClickRunnable();
                    }
                    // If the runnable cannot be posted, the click is performed at once instead.
                    if (!this.post(clickRunnable)) {
                        performClick();
                    }
                } else {
                    animateTo(!checkedOnMove);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                thumbBitmap = unpressedBitmap;
                // A cancelled gesture animates back toward the current checked state.
                animateTo(checked);
                break;
        }
        invalidate();
        return this.isEnabled();
    }

    @Override
    public boolean performClick() {
        animateTo(!checked);
        return true;
    }

    private ClickRunnable clickRunnable;

    private float centerToLeft(float center) {
        return center - (thumbWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is drawn into one layer so that alpha dims the whole switch at once.
        canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(maskBitmap, 0, top, paint);

        // SRC_IN keeps the background strip only where the mask was drawn, so the strip slides
        // under a fixed outline.
        paint.setXfermode(xfermode);
        canvas.drawBitmap(bottomBitmap, drawX, top, paint);
        paint.setXfermode(null);

        canvas.drawBitmap(frameBitmap, 0, top, paint);
        canvas.drawBitmap(thumbBitmap, drawX, top, paint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout specs are ignored; the size always comes from the mask bitmap.
        setMeasuredDimension((int) width, (int) (height + (top * 2)));
    }

    private void animateTo(boolean left) {
        animating = true;
        // Velocity is negative for true and positive for false, in pixels per second.
        animVelocity = left ? -animDistancePx : animDistancePx;
        animX = thumbX;

        new AnimationRunnable().run();
    }

    private final class AnimationRunnable implements Runnable {

        @Override
        public void run() {
            if (!animating) return;

            // Calculate the current position using velocity.
            int duration = 1000 / 60;
            float distance = animVelocity * (float) duration / 1000;
            animX += distance;

            if (animX <= rightPosition) {
                animating = false;
                animX = rightPosition;
                setCheckedDelayed(true);
            } else if (animX >= leftPosition) {
                animating = false;
                animX = leftPosition;
                setCheckedDelayed(false);
            }
            thumbX = animX;
            drawX = centerToLeft(thumbX);
            invalidate();

            // Reposting continues once after the animation stops; the next run returns early
            // because animating is false.
            postFrame(this);
        }
    }

    private final class ClickRunnable implements Runnable {

        @Override
        public void run() {
            performClick();
        }
    }

    private final class CallbackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only messages built by postFrame, with what 1000 and a Runnable as obj, are run.
            if (msg.what == 1000 && msg.obj != null) {
                Runnable callback = (Runnable) msg.obj;
                callback.run();
            }
        }
    }

    public final void postFrame(Runnable callback) {
        Message msg = new Message();
        msg.what = 1000;
        msg.obj = callback;
        // A 16 ms delay gives about 60 frames per second, matching the step size in
        // AnimationRunnable.
        handler.sendMessageDelayed(msg, 16);
    }
}
