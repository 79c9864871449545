/*
 * Shows footer rows below a grid's items by wrapping the caller's adapter in FooterAdapter, which
 * appends invisible filler cells to finish the last item row and then one full row of cells per
 * footer. Footers and the adapter may be given in either order, because addFooterView and
 * setAdapter both rebuild the wrapper. getView puts each footer into the FullWidthLayout container
 * with the same list index and returns that container, which measures as wide as the grid.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that can show footer views across the whole width below the last row. The adapter set
 * here is wrapped, so getAdapter() counts the footer cells too.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    /**
     * Footer views in the order they were added; footerContainers holds the matching container at
     * the same index, and FooterAdapter reads both by footer number.
     */
    private final List<View> footerViews = new ArrayList<View>();
    private final List<FrameLayout> footerContainers = new ArrayList<FrameLayout>();
    /**
     * Null until setAdapter is called; until then addFooterView only records the footer, and the
     * next setAdapter picks it up.
     */
    private ListAdapter originalAdapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a footer row. A footer added after setAdapter rewraps the current adapter.
     */
    public void addFooterView(View view) {
        footerViews.add(view);
        footerContainers.add(new FullWidthLayout(getContext()));
        if (originalAdapter != null) {
            // A new wrapper makes the grid re-read getCount, which now includes one more row.
            super.setAdapter(new FooterAdapter(originalAdapter));
        }
    }

    public int getFooterViewCount() {
        return footerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        super.setAdapter(adapter == null ? null : new FooterAdapter(adapter));
    }

    /** Returns the adapter given to setAdapter, without the footer cells. */
    public ListAdapter getOriginalAdapter() {
        return originalAdapter;
    }

    /**
     * Used as a divisor in padding and getView, so a non-positive result from getNumColumns is
     * treated as one column.
     */
    int getColumnCount() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /** A cell that measures itself as wide as the grid, so its footer spans the row. */
    private final class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
            // Before the grid has been measured this is zero or less, and the parent's own spec is
            // kept.
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The wrapped items, then empty cells up to the end of the row, then one row per footer: the
     * footer in the first cell and empty cells after it.
     */
    private final class FooterAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        FooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int padding() {
            int columns = getColumnCount();
            // Filler cells that finish the last item row: with 3 columns and 7 items it is (3 - 1)
            // % 3 = 2, and with 6 items the outer modulo makes it 0 rather than 3.
            return (columns - adapter.getCount() % columns) % columns;
        }

        @Override
        public int getCount() {
            // Each footer takes a whole row, so 7 items, 3 columns and 2 footers give 7 + 2 + 6 =
            // 15 cells.
            return adapter.getCount() + padding() + footerViews.size() * getColumnCount();
        }

        @Override
        public Object getItem(int position) {
            return position < adapter.getCount() ? adapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < adapter.getCount() ? adapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < adapter.getCount() && adapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Footer and filler cells are never recycled.
            return position < adapter.getCount() ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int count = adapter.getCount();
            if (position < count) {
                return adapter.getView(position, convertView, parent);
            }
            // Cell index within the footer rows: with 7 items, padding 2 and 3 columns, position 9
            // gives 0 (footer 0) and position 12 gives 3 (footer 1), while positions 7, 8, 10, 11,
            // 13 and 14 become fillers.
            int index = position - count - padding();
            if (index >= 0 && index % getColumnCount() == 0) {
                int footer = index / getColumnCount();
                FrameLayout container = footerContainers.get(footer);
                View footerView = footerViews.get(footer);
                // A view can have only one parent, so the footer is detached from any other parent
                // before it joins its container.
                if (footerView.getParent() != container) {
                    if (footerView.getParent() != null) {
                        ((ViewGroup) footerView.getParent()).removeView(footerView);
                    }
                    container.addView(footerView);
                }
                return container;
            }
            // A filler takes up its cell but draws nothing; a new one is made on every call.
            View filler = new View(parent.getContext());
            filler.setVisibility(View.INVISIBLE);
            return filler;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            // Registering on the wrapped adapter as well lets its change notifications reach the
            // grid.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
