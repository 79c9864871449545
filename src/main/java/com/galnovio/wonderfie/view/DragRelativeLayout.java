/*
 * Lets children be dragged within the layout by a ViewDragHelper, with a DragTag set as each
 * child's view tag deciding what may move. Every intercepted and direct touch event goes to the
 * helper. The helper asks DragCallback whether a child may be captured, where its new position may
 * land, and over what range it can move. A child without a DragTag is never captured. An axis
 * turned off in the tag keeps its coordinate, and an axis left on is clamped inside the padding.
 * When a drag ends, the optional listener receives the released child.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

public class DragRelativeLayout extends RelativeLayout {

    /**
     * The fields are package-private with both axes on by default, so only code in this package
     * can turn an axis off.
     */
    public static final class DragTag {
        boolean verticalDrag = true;
        boolean horizontalDrag = true;
    }

    private final class DragCallback extends ViewDragHelper.Callback {

        @Override
        public final boolean tryCaptureView(View child, int pointerId) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag) {
                DragTag dragTag = (DragTag) tag;
                // A child can be captured only if at least one axis is allowed.
                return dragTag.horizontalDrag || dragTag.verticalDrag; // 被允许抓捕才允许移动
            } else {
                return false;
            }
        }

        @Override
        public final int clampViewPositionHorizontal(View child, int left, int dx) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).horizontalDrag) {
                // The helper proposes left as the current left plus dx, so left - dx keeps the
                // current position. For example, at 100 with dx 15 the proposal is 115 and 100 is
                // returned.
                return left - dx;
            } else {
                int paddingLeft = DragRelativeLayout.this.getPaddingLeft();
                // The new left stays in [paddingLeft, width - childWidth - paddingRight]. For
                // example, width 1000, child 200 and padding 20 give 20..780.
                int dragRange = DragRelativeLayout.this.getWidth() - child.getWidth() - DragRelativeLayout.this.getPaddingRight();
                return Math.min(Math.max(left, paddingLeft), dragRange);
            }
        }

        @Override
        public final int clampViewPositionVertical(View child, int top, int dy) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && !((DragTag) tag).verticalDrag) {
                // Same as the horizontal case: returning top - dy holds the child at its current
                // top.
                return top - dy;
            } else {
                int paddingTop = DragRelativeLayout.this.getPaddingTop();
                int dragRange = DragRelativeLayout.this.getHeight() - child.getHeight() - DragRelativeLayout.this.getPaddingBottom();
                // Same clamp as horizontal: top stays in [paddingTop, height - childHeight -
                // paddingBottom].
                return Math.min(Math.max(top, paddingTop), dragRange);
            }
        }

        @Override
        public final int getViewHorizontalDragRange(View child) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && ((DragTag) tag).horizontalDrag) {
                // A positive range lets the helper treat a move past the touch slop on this axis
                // as a drag of this child. Zero rules the axis out.
                return DragRelativeLayout.this.getMeasuredWidth() - child.getMeasuredWidth();
            } else {
                return 0;
            }
        }

        @Override
        public final int getViewVerticalDragRange(View child) {
            Object tag = child.getTag();
            if (tag != null && tag instanceof DragTag && ((DragTag) tag).verticalDrag) {
                return DragRelativeLayout.this.getMeasuredHeight() - child.getMeasuredHeight();
            } else {
                return 0;
            }
        }

        @Override
        public final void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // The listener runs after the helper's default release handling, and only if one was
            // set.
            if (dragListener != null) {
                dragListener.onReleased(releasedChild);
            }
        }

    }

    private ViewDragHelper dragHelper;
    private ViewDragHelper.Callback dragCallback;
    private OnDragReleaseListener dragListener;

    private void initDragHelper(){
        dragCallback = new DragCallback();
        // A sensitivity of 1.0 keeps the helper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1.f, dragCallback);
    }

    public DragRelativeLayout(Context context) {
        super(context);
        initDragHelper();
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragHelper();
    }

    public final void setDragListener(OnDragReleaseListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides interception, so it can take a gesture away from a child once it
        // captures that child.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the move and up events of the gesture coming even when no child is
        // captured, so the helper sees the whole stream.
        return true;
    }

    public interface  OnDragReleaseListener{
        void onReleased(View releasedChild);
    }

}
