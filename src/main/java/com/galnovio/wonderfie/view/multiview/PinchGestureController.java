/*
 * Keeps one gesture at a time in mode. On the first finger it asks the listener for the object
 * under it and copies that object's transform into startState. Each later move builds currentState
 * from that snapshot plus the total finger movement and hands it to applyTransform. A second
 * finger switches to pinching with fresh span, angle and midpoint baselines. Lifting one of two
 * fingers goes back to dragging from a new snapshot. A release that never moved past the slop and
 * never added a finger is reported as a tap.
 */
package com.galnovio.wonderfie.view.multiview;

import android.view.MotionEvent;

/**
 * Turns touches into moves, pinches and taps on the objects of a TouchListener. One finger drags
 * the object found under it; two fingers scale and rotate it about their midpoint. After
 * resetGesture, called while the object is looked up, the one-finger drag is reported as onPinch
 * instead, from the previous to the current point. Angles are in radians.
 */
public class PinchGestureController<T> {

    /**
     * getObjectAt returns null when nothing is under the finger. getTransform must fill the given
     * source by calling set. The result of applyTransform is not used.
     */
    public interface TouchListener {
        Object getObjectAt(TouchPoint touchPoint);

        void getTransform(Object target, TransformSource source);

        boolean applyTransform(Object target, TransformSource source, TouchPoint touchPoint);

        void onTap(Object target);

        void onPinch(Object target, float x, float y, float dx, float dy);
    }

    /**
     * Position, scale and angle of an object, with flags telling which of them a pinch may change.
     */
    public static class TransformSource {
        /**
         * x and y always follow the fingers; scale, scaleX/scaleY and angle change only while
         * their own flag is set.
         */
        private float x, y;
        private boolean scaleEnabled;
        private float scale = 1;
        private boolean scaleXYEnabled;
        private float scaleX = 1, scaleY = 1;
        private boolean angleEnabled;
        private float angle;

        public final void set(float x, float y, boolean scaleEnabled, float scale, boolean scaleXYEnabled, float scaleX,
                float scaleY, boolean angleEnabled, float angle) {
            this.x = x;
            this.y = y;
            this.scaleEnabled = scaleEnabled;
            // A zero scale is stored as 1 so that a later pinch ratio has something to multiply;
            // e.g. scale 0 with ratio 2 gives 2, not 0.
            this.scale = scale == 0 ? 1 : scale;
            this.scaleXYEnabled = scaleXYEnabled;
            this.scaleX = scaleX == 0 ? 1 : scaleX;
            this.scaleY = scaleY == 0 ? 1 : scaleY;
            this.angleEnabled = angleEnabled;
            this.angle = angle;
        }

        public final float getX() {
            return x;
        }

        public final float getY() {
            return y;
        }

        public final float getScale() {
            return scale;
        }

        public final float getScaleX() {
            return scaleX;
        }

        public final float getScaleY() {
            return scaleY;
        }

        public final float getAngle() {
            return angle;
        }
    }

    /**
     * The first finger's position; getTouchState is true while two or more fingers are down.
     */
    public static class TouchPoint {
        private float x, y;
        private boolean multiTouch;

        /**
         * Package-private, so only the controller writes it.
         */
        final void set(float x, float y, boolean multiTouch) {
            this.x = x;
            this.y = y;
            this.multiTouch = multiTouch;
        }

        public final float getX() {
            return x;
        }

        public final float getY() {
            return y;
        }

        public final boolean getTouchState() {
            return multiTouch;
        }
    }

    /**
     * In MODE_NONE moves are ignored. MODE_DRAG follows one finger, MODE_PINCH follows two, and
     * MODE_ICON sends the moves to onPinch.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;
    private static final int MODE_ICON = 3;
    // Movement in pixels below which a press still counts as a tap
    private static final float TAP_SLOP = 10;

    private final TouchListener listener;
    /**
     * The snapshot taken at the start of each drag or pinch. currentState is a single instance
     * filled again on every move.
     */
    private final TransformSource startState = new TransformSource();
    private final TransformSource currentState = new TransformSource();
    private final TouchPoint touchPoint = new TouchPoint();

    private Object target;
    private int mode = MODE_NONE;
    private boolean iconGesture = false;
    private boolean tap = false;
    /**
     * downX and downY mark where the present drag started; lastX and lastY hold the previous
     * move's point for onPinch.
     */
    private float downX, downY;
    private float lastX, lastY;
    private float startSpan, startAngle, startMidX, startMidY;

    public PinchGestureController(TouchListener listener) {
        this.listener = listener;
    }

    // Makes the current one-finger gesture a pinch about the object's pivot
    public final void resetGesture() {
        iconGesture = true;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        // Only the first pointer drives dragging, tap detection and the touch point.
        float x = event.getX(0);
        float y = event.getY(0);
        touchPoint.set(x, y, event.getPointerCount() > 1);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Cleared before the lookup so that a resetGesture from an earlier gesture has no
                // effect; only a call made during getObjectAt turns this into an icon gesture.
                iconGesture = false;
                target = listener.getObjectAt(touchPoint);
                tap = true;
                downX = lastX = x;
                downY = lastY = y;
                if (target == null) {
                    mode = MODE_NONE;
                } else if (iconGesture) {
                    mode = MODE_ICON;
                } else {
                    mode = MODE_DRAG;
                    listener.getTransform(target, startState);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                // Not entered from MODE_ICON; there a second finger only stops the tap.
                if (target != null && mode != MODE_ICON && event.getPointerCount() >= 2) {
                    mode = MODE_PINCH;
                    listener.getTransform(target, startState);
                    startSpan = span(event);
                    startAngle = angle(event);
                    startMidX = (event.getX(0) + event.getX(1)) / 2;
                    startMidY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Either axis counts; e.g. moving 8 px across and 12 px down ends the tap.
                if (Math.abs(x - downX) > TAP_SLOP || Math.abs(y - downY) > TAP_SLOP) {
                    tap = false;
                }
                if (mode == MODE_DRAG) {
                    // Example: a snapshot x of 50, a down at 100 and the finger now at 130 give x
                    // = 80.
                    currentState.set(startState.x + x - downX, startState.y + y - downY, startState.scaleEnabled,
                            startState.scale, startState.scaleXYEnabled, startState.scaleX, startState.scaleY,
                            startState.angleEnabled, startState.angle);
                    listener.applyTransform(target, currentState, touchPoint);
                } else if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                    // Example: a span growing from 100 to 150 gives a ratio of 1.5, turning scale
                    // 2 into 3. A zero starting span, with both fingers on one spot, keeps the
                    // ratio at 1 instead of dividing by zero.
                    float ratio = startSpan > 0 ? span(event) / startSpan : 1;
                    float midX = (event.getX(0) + event.getX(1)) / 2;
                    float midY = (event.getY(0) + event.getY(1)) / 2;
                    // The position follows the midpoint's shift. The angle adds the change in
                    // direction of the line from pointer 0 to pointer 1.
                    currentState.set(startState.x + midX - startMidX, startState.y + midY - startMidY,
                            startState.scaleEnabled,
                            startState.scaleEnabled ? startState.scale * ratio : startState.scale,
                            startState.scaleXYEnabled,
                            startState.scaleXYEnabled ? startState.scaleX * ratio : startState.scaleX,
                            startState.scaleXYEnabled ? startState.scaleY * ratio : startState.scaleY,
                            startState.angleEnabled,
                            startState.angleEnabled ? startState.angle + angle(event) - startAngle : startState.angle);
                    listener.applyTransform(target, currentState, touchPoint);
                } else if (mode == MODE_ICON) {
                    // The arguments are the first finger's previous and current points.
                    listener.onPinch(target, lastX, lastY, x, y);
                }
                // Updated on every move, whatever the mode.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger goes on dragging from where it is
                if (mode == MODE_PINCH) {
                    // The action index is the lifted pointer, and the other of the first two
                    // continues. Taking a new snapshot and start point stops the object jumping
                    // back to where the pinch began.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    mode = MODE_DRAG;
                    listener.getTransform(target, startState);
                    downX = lastX = event.getX(remaining);
                    downY = lastY = event.getY(remaining);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel only ends the gesture.
                if (tap && target != null && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    listener.onTap(target);
                }
                mode = MODE_NONE;
                iconGesture = false;
                target = null;
                break;
        }
        // Every event is consumed.
        return true;
    }

    /**
     * The distance between the first two pointers.
     */
    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The direction of the line from pointer 0 to pointer 1, in radians from atan2, between -pi
     * and pi.
     */
    private static float angle(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
