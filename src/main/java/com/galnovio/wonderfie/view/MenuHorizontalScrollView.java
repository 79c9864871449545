/*
 * A HorizontalScrollView that notifies an optional ScrollListener on each scroll-position change,
 * after the base class has updated.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MenuHorizontalScrollView extends HorizontalScrollView {
    private ScrollListener scrollListener;

    public MenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // onScrolled gets no offsets, so a listener that needs the position must read it from this
        // view itself.
        if(scrollListener != null) {
            scrollListener.onScrolled();
    	}
    }

    public final void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }
}
