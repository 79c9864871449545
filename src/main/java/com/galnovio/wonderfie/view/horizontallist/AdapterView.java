/*
 * Base for horizontally scrolling adapter views. It stores one item-click listener and reports
 * clicks by position, leaving adapter handling and selection to subclasses.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A horizontally scrolling view whose items come from an adapter. A click reports only the
 * position.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, int position);
    }

    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    // False when no listener is set
    public boolean performItemClick(int position) {
        if (onItemClickListener == null) {
            return false;
        }
        // The listener gets this view and the position only, with no item view or id.
        onItemClickListener.onItemClick(this, position);
        return true;
    }

    /**
     * Subclasses own the adapter and decide how its items are laid out and scrolled to.
     */
    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract void setSelection(int position);
}
