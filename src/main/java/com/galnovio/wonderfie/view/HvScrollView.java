/*
 * Lets touch scrolling be switched by a flag that is read on every touch event; while it is off,
 * drags pass to the children and the parent.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch scrolling can be switched off; smoothScrollBy still works.
 */
public class HvScrollView extends ScrollView {
    private boolean scrollEnabled = true;

    public HvScrollView(Context context) {
        super(context);
    }

    public HvScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch with the child views instead of taking it for a scroll.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // False reports the event as unhandled, so this view does not scroll.
        return scrollEnabled && super.onTouchEvent(ev);
    }
}
