/*
 * Extends the swipe-to-refresh container with pull-up loading for a ListView child. After the
 * first layout, the first child is remembered if it is a ListView, and this layout becomes its
 * scroll listener. A load starts in one of two ways: an up event ends a gesture that moved up by
 * at least the touch slop, or a scroll callback arrives while the stored pull distance is still
 * large enough. In both cases the last adapter row must be visible, no load or refresh may be
 * running, and a listener must be set. The caller ends a load with setLoading(false).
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
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfiebasic.R;

public class CustomRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    /**
     * Inflated once in the constructor, then added to the list when loading starts and removed
     * when it stops.
     */
    private View footerView;
    private boolean loading = false;
    private boolean loadMoreEnabled = true;
    public final void setLoadMoreEnabled(boolean enabled){ this.loadMoreEnabled = enabled; }

    private OnLoadMoreListener loadMoreListener;
    private ListView listView;
    private int touchSlop;
    /**
     * touchMoveY and touchDownY are raw screen Y values; down minus move is the upward pull.
     */
    private int touchMoveY;
    private int touchDownY;

    public CustomRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColorSchemeColors(Color.parseColor("#679c00"));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = LayoutInflater.from(context).inflate(R.layout.basic_load_more_footer, null, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The list is looked up only until one is found. If the first child is not a ListView,
        // load-more stays inactive.
        if (listView == null && getChildCount() > 0) {
            View view = getChildAt(0);
            if (view instanceof ListView) {
                listView = (ListView) view;
                listView.setOnScrollListener(this);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!loadMoreEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = (int) ev.getRawY();
                // Setting move equal to down makes a tap without movement give a pull distance of
                // zero.
                touchMoveY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (shouldLoadMore()) {
                    triggerLoadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean shouldLoadMore() {
        return isAtBottom() && !loading && isPullDistanceEnough() && !isRefreshing();
    }

    private boolean isAtBottom() {
        // The last visible position must equal the last adapter index; with 20 rows, it must be
        // 19.
        return listView != null && listView.getAdapter() != null && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
    }

    private boolean isPullDistanceEnough() {
        // Example: down at 900, last move at 860, slop 24; the pull is 40, which is at least 24,
        // so this is true.
        return touchDownY - touchMoveY >= touchSlop;
    }

    private void triggerLoadMore() {
        if (loadMoreListener != null) {
            // Loading is set before the listener runs, so any shouldLoadMore call made in the
            // meantime returns false.
            setLoading(true);
            loadMoreListener.onLoadMore();
        }
    }

    public final void setLoading(boolean b){
        // Disabling the layout turns off pull-to-refresh while a load runs.
        if(b)
            this.setEnabled(false);
        else
            this.setEnabled(true);
        this.loading = b;
        if(loading) {
            if(listView!=null) listView.addFooterView(footerView);
        }else{
            try{
                if(listView!=null) listView.removeFooterView(footerView);
            }catch (Exception ex) { }
            // Zeroing both coordinates makes the pull distance zero, so onScroll cannot start
            // another load from the old gesture.
            this.touchDownY = this.touchMoveY = 0;
        }
    }

    public final void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loadMoreEnabled) {
            return;
        }
        // onScroll fires often; the loading flag set by triggerLoadMore limits this to one
        // listener call per load.
        if (shouldLoadMore()) {
            triggerLoadMore();
        }
    }

}
