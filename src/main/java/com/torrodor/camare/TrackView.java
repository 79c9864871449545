/*
 * Abstract View subclass that only forwards the two- and three-argument constructors to View;
 * subclasses supply all drawing and touch handling.
 */
package com.torrodor.camare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 追踪View的抽象基类
 *
 */

public abstract class TrackView extends View {
    public TrackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
