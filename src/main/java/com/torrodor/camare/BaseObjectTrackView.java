/*
 * Abstract View subclass with no behaviour of its own, whose two-argument constructor forwards to
 * the three-argument one with a default style of 0.
 */
package com.torrodor.camare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public abstract class BaseObjectTrackView extends View {

    public BaseObjectTrackView(Context context, @Nullable AttributeSet attr) {
        this(context, attr, 0);
    }

    public BaseObjectTrackView(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
