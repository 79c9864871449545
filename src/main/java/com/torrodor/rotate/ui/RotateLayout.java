package com.torrodor.rotate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that shows its first child turned by a multiple of 90 degrees. For 90 and 270 the
 * child is measured with width and height swapped, so it fills the layout once turned.
 */
public class RotateLayout extends ViewGroup {
    private int angle;

    public RotateLayout(Context context) {
        super(context);
    }

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Snaps the given degrees to 0, 90, 180 or 270 (counter-clockwise) and lays the child out
     * again.
     */
    public void setOrientation(int degrees) {
        int snapped = ((degrees % 360) + 360) % 360;
        snapped = (snapped + 45) / 90 * 90 % 360;
        if (snapped == angle) {
            return;
        }
        angle = snapped;
        requestLayout();
    }

    public void setAngle(int degrees) {
        setOrientation(degrees);
    }

    public int getAngle() {
        return angle;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
            return;
        }
        boolean sideways = angle == 90 || angle == 270;
        if (sideways) {
            measureChild(child, heightSpec, widthSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredHeight(), widthSpec), resolveSize(child.getMeasuredWidth(), heightSpec));
        } else {
            measureChild(child, widthSpec, heightSpec);
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthSpec), resolveSize(child.getMeasuredHeight(), heightSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            return;
        }
        int w = r - l;
        int h = b - t;
        int cw = child.getMeasuredWidth();
        int ch = child.getMeasuredHeight();
        // The child is laid out centred and turned about its centre.
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        child.layout(left, top, left + cw, top + ch);
        child.setPivotX(cw / 2f);
        child.setPivotY(ch / 2f);
        child.setRotation(-angle);
    }
}
