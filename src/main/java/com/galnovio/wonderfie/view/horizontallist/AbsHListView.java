/*
 * Keeps a single horizontal LinearLayout as the scroll view's child and fills it with a newly made
 * view for every adapter item. The whole row is rebuilt whenever the adapter reports a change.
 * Each child's click goes to performItemClick with its position. A selector drawable is painted
 * over pressed children, and setSelection scrolls once layout has run.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays out one view per adapter item in a row and builds the row again whenever the adapter's
 * data changes.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    /**
     * Extends LinearLayout.LayoutParams so the same class fits both the row inside this view and
     * the items inside the row.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * The only direct child, as the scroll view requires; the item views live inside it.
     */
    private final LinearLayout row;
    private ListAdapter adapter;
    private int selection = -1;
    private Drawable selector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A wrap-content width lets the row grow as wide as all the items together, which gives
        // the scroll range.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillRow();
    }

    // Scrolls the item to the left edge once it is laid out
    @Override
    public void setSelection(int position) {
        selection = position;
        // Posted so it runs after pending layout, when child positions are known. It reads the
        // field at run time, so the latest call wins, and an out-of-range position does nothing.
        post(new Runnable() {
            @Override
            public void run() {
                if (selection >= 0 && selection < row.getChildCount()) {
                    scrollTo(row.getChildAt(selection).getLeft(), 0);
                }
            }
        });
    }

    // Drawn over the pressed item
    public void setSelector(int resID) {
        selector = getResources().getDrawable(resID);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the selector lands on top of the pressed item.
        super.dispatchDraw(canvas);
        if (selector == null) {
            return;
        }
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.isPressed()) {
                selector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                selector.draw(canvas);
            }
        }
    }

    private void fillRow() {
        // Every call builds the whole row again; no item view is reused.
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, row);
            // Copied into a final local so each listener keeps its own position. This replaces any
            // click listener the adapter's view already had.
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(position);
                }
            });
            // Views without LinearLayout params get a wrap-content width and the full height.
            if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
            row.addView(child);
        }
    }
}
