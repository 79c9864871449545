/*
 * Pull-to-refresh layout that adds pull-up load-more to a header/footer grid. A load starts when
 * the last item is visible, no load or refresh is running, and the finger has moved up at least
 * touchSlop. Both touch-up and scroll callbacks check this. setLoading(true) disables refresh and
 * shows the footer. The caller must call setLoading(false) when done, which re-enables refresh,
 * hides the footer and clears the drag distance.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfiebasic.R;

public class CustomGridRefreshLayout extends SwipeRefreshLayout
        implements AbsListView.OnScrollListener {

    private GridViewWithHeaderAndFooter gridView;

    private int startY;    //finger start Y
    private int currentY;   //finger current Y
    private int touchSlop;  //scrolling threshold, touch less than this distance is considered click event

    private OnLoadMoreListener loadMoreListener;

    private boolean loading = false;
    private boolean loadMoreEnabled = true;

    private View footerView;
    private AbsListView.OnScrollListener scrollListener;

    public CustomGridRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeColors(Color.parseColor("#679c00"));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated without a parent and hidden; it becomes visible only while loading.
        footerView = LayoutInflater.from(context).inflate(R.layout.view_load_more_footer, null, false);
        footerView.setVisibility(View.GONE);
    }

    public CustomGridRefreshLayout(Context context) {
        this(context, null);
    }

    public final void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    public final void setGridView(GridViewWithHeaderAndFooter gridView) {
        this.attachGridView(gridView, false);
    }

    /**
     * Registers this layout as the grid's scroll listener, replacing any other. With append true
     * the footer is not added again.
     */
    public final void attachGridView(GridViewWithHeaderAndFooter gridView, boolean append) {
        this.gridView = gridView;
        this.gridView.setOnScrollListener(this);
        if (!append) {
            this.gridView.addFooterView(footerView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Disabled load-more skips drag tracking entirely.
        if (!loadMoreEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y, so drag distance is unaffected by scrolling of the grid itself.
                startY = (int) ev.getRawY();
                currentY = startY;
                break;
            case MotionEvent.ACTION_MOVE:
                currentY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (shouldTriggerLoadMore()) {
                    triggerLoadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean shouldTriggerLoadMore() {
        return isLastItemVisible() && !loading && isPullDistanceReached() &&
                !isRefreshing();
    }

    private boolean isLastItemVisible() {
        return gridView != null && gridView.getAdapter() != null &&
                gridView.getLastVisiblePosition() == gridView.getAdapter().getCount() - 1;
    }

    private boolean isPullDistanceReached() {
        // Positive when the finger moves up: with touchSlop 8, start 900 and current 880 give 20,
        // which passes.
        return startY - currentY >= touchSlop;
    }

    private void triggerLoadMore() {
        if (loadMoreListener != null) {
            // Loading is set before the listener runs, so a re-entrant check finds a load already
            // in progress.
            setLoading(true);
            loadMoreListener.onLoadMore();
        }
    }

    public final void setLoading(boolean loading) {
        if (loading) {
            // Disabling the layout blocks pull-to-refresh while a load-more is active.
            setEnabled(false);
        } else {
            setEnabled(true);
        }
        this.loading = loading;
        if (this.loading) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
            // Clearing both Y values gives a distance of 0, so later onScroll calls can't
            // retrigger from a stale drag.
            startY = 0;
            currentY = 0;
        }
    }

    public final void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (!loadMoreEnabled) {
            return;
        }

        // Triggers when scrolling reaches the end while a drag of at least touchSlop is still
        // recorded.
        if (shouldTriggerLoadMore()) {
            triggerLoadMore();
        }
    }

    public final void setScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
