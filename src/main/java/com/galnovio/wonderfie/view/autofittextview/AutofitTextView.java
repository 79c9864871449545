/*
 * Keeps text inside the view's width by binary-searching a pixel size between a lower bound and
 * maxTextSize through AutofitHelper. The search reruns on each text change and width change, but
 * only once fitToBounds has switched fitting on; until then the view acts as a plain TextView.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the maximum size down, until it fits its width.
 */
public class AutofitTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8f;
    private static final float PRECISION = 0.5f;

    /**
     * Upper bound of the search in pixels; it starts as the size the view was built with.
     */
    private float maxTextSize;
    private boolean fitting;

    public AutofitTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public final void setMaxTextSize(float size) {
        this.maxTextSize = size;
    }

    /** From now on the text size follows the view's width. */
    public final void fitToBounds() {
        fitting = true;
        updateSize();
    }

    /** Fits the text size to the current width. */
    public final void updateSize() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Nothing is fitted before fitToBounds, or while the view has no usable width, such as
        // before its first layout.
        if (!fitting || width <= 0 || getText() == null) {
            return;
        }
        // Capping this lower bound at maxTextSize keeps low no greater than high when the maximum
        // is under 8sp.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // A max line count below one is treated as a single line.
        float size = AutofitHelper.calcFitTextSize(getText(), getPaint(), width, Math.max(1, getMaxLines()),
                Math.min(min, maxTextSize), maxTextSize, PRECISION, getResources().getDisplayMetrics());
        // Skipping an unchanged size avoids a needless relayout.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects the fit, so a change in height alone does not refit.
        if (w != oldw) {
            updateSize();
        }
    }
}
