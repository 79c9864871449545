/*
 * Wraps one list or grid so that dragging down at its top, or up at its end, pulls a header or
 * footer into view, and a release far enough out reports a refresh through RefreshListener. The
 * header is child 0 with a top margin of minus its height, and the footer is appended after the
 * content. Every pull changes only that header margin, so a more negative margin shifts the whole
 * column up and exposes the footer. onInterceptTouchEvent claims vertical drags and sets
 * pullDirection, onTouchEvent moves the margin and tracks state, release either refreshes or snaps
 * back, and onRefreshComplete restores the idle layout.
 */
package com.galnovio.wonderfie.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfiebasic.R;

public class PullToRefreshView extends LinearLayout
{
	/**
	 * Both constructors cast the context to Activity, so the view must be created with an Activity
	 * context or the cast throws ClassCastException. The activity is also used to post
	 * onRefreshComplete to the UI thread.
	 */
	private Activity activity;
    private boolean refreshing;
    /**
     * Total absolute horizontal and vertical travel since ACTION_DOWN. onInterceptTouchEvent
     * compares the two to tell a vertical drag from a horizontal one.
     */
    private float xDistance, yDistance, lastTouchX, lastTouchY;

    private View headerView;
    /**
     * headerState and footerState are 2 while partly pulled, 3 once pulled far enough that release
     * would refresh, and 4 while refreshing. State 4 blocks interception and automatic footer
     * loading until onRefreshComplete sets it back to 2.
     */
    private int headerHeight, headerState;
    private TextView headerText;
    private ImageView headerArrow;
    private ProgressBar headerProgress;
    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;

    private View footerView;
    private ImageView footerArrow;
    private TextView footerText;
    private ProgressBar footerProgress;
    private int footerHeight, footerState;

    /**
     * lastRawY is the screen Y of the previous drag step and is used for deltas. downRawY and
     * moveRawY are written in dispatchTouchEvent for every gesture, and the scroll listener
     * compares them to detect an upward swipe.
     */
    private int lastRawY, downRawY, moveRawY;
    private boolean pullUpEnabled = true;
    private boolean pullDownEnabled = true;
    // 1: pulling the header down, 0: pulling the footer up
    private int pullDirection;
    private RefreshListener refreshListener;
    private int touchSlop;
    private AdapterView<?> contentAdapterView;
    private LayoutInflater inflater;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Item count seen at the last automatic footer load; a load fires again only once the adapter
     * reports a different count.
     */
    private int lastItemCount;
    /**
     * Reset to 0 by startHeaderRefresh and incremented on each automatic footer load in the scroll
     * listener.
     */
    private int pageIndex;

    public PullToRefreshView(Context context)
    {
        super(context);
        activity = (Activity) context;
        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        activity = (Activity) context;
        init();
    }

    private void init()
    {
        // Minimum upward finger travel, in pixels, that the scroll listener requires before
        // loading more.
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // The arrow flips 180 degrees about its centre when the pull passes the refresh threshold,
        // and rotateDownAnimation flips it back. Fill-after keeps the arrow in its end orientation
        // between moves.
        rotateUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(250);
        rotateDownAnimation.setFillAfter(true);
        inflater = LayoutInflater.from(getContext());

        // Runs during construction, before the XML children are added, so the header always ends
        // up as child 0.
        initLayout();
    }

    @Override
    protected void onAttachedToWindow()
    {
    	AppLog.info(getClass(),"onAttachedToWindow");
        super.onAttachedToWindow();
        if (contentAdapterView != null && contentAdapterView.getVisibility() == VISIBLE)
        {
        	AppLog.info(getClass(), "requestLayout");
            contentAdapterView.requestLayout();
            contentAdapterView.invalidate();
        }
    }

    private void addHeaderView()
    {
        if (!pullDownEnabled)
        {
            return;
        }
        AppLog.info(getClass(), "addHeaderView");
        // Inflated against this layout without attaching, then measured by hand because it has not
        // been laid out yet. Its measured height becomes headerHeight, which every margin
        // calculation uses.
        headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);

        headerArrow = (ImageView) headerView.findViewById(R.id.pull_to_refresh_header_image);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_header_text);
        headerText.setText("");
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_header_progress);

        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // A negative top margin equal to the height hides the header above the view, and moving
        // the margin toward 0 pulls it in. For a 120 px header the idle margin is -120.
        params.topMargin = -headerHeight;
        addView(headerView, params);
    }

    /**
     * The footer is created only in onFinishInflate, so calling this after inflation does not add
     * or remove it. It only gates footer dragging and automatic loading.
     */
    public final void setPullUpEnabled(boolean pullUpEnabled)
    {
        this.pullUpEnabled = pullUpEnabled;
    }

    public final void hideFooter()
    {
        if (footerView != null)
        {
        	footerView.setVisibility(View.GONE);
        }
    }

    public final void showFooter()
    {
        if (footerView != null)
        {
        	footerView.setVisibility(View.VISIBLE);
        }
    }

    private void initLayout()
    {
    	setOrientation(VERTICAL);
        // The header is skipped when pulling is disabled in both directions; addHeaderView also
        // checks pullDownEnabled on its own.
        if (!pullUpEnabled && !pullDownEnabled)
        {
            return;
        }
        addHeaderView();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        AppLog.info(getClass(), "onFinishInflate");
        AppLog.info(getClass(), "loadFooter");
        // This runs after the XML children are added, so the footer appended here lands after the
        // content view as the last child.
        if (pullUpEnabled)
        {
        	AppLog.info(getClass(), "addFooterView");
        	footerView = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
            footerArrow = (ImageView) footerView.findViewById(R.id.pull_to_refresh_footer_image);
            footerText = (TextView) footerView.findViewById(R.id.pull_to_refresh_footer_text);
            footerText.setText("");
            footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_footer_progress);

            measureView(footerView);
            footerHeight = footerView.getMeasuredHeight();

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);
            addView(footerView, params);
        }
        // Throws if there is no AdapterView child, so a layout without one fails at inflation.
        findContentAdapterView();
    }

    private void findContentAdapterView()
    {
        int count = getChildCount();
        AppLog.info(getClass(),"count:" + count);
        for (int i = 0; i < count; i++)
        {
            View view = getChildAt(i);
            AppLog.info(getClass(),"view:"+view);
            // Only AdapterView subclasses qualify, and the first one in child order is kept.
            if (view instanceof AdapterView)
            {
                contentAdapterView = (AdapterView<?>) view;
                AppLog.info(getClass(),"initContentAdapterView:"+contentAdapterView);
                if (contentAdapterView != null)
                {
                    break;
                }
            }
        }
        if (contentAdapterView == null)
        {
            throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
        }
    }

    /**
     * Measures a view that has no parent size yet. Width is unconstrained; height is exact when
     * the layout params give a positive height and otherwise unspecified, so the view reports its
     * natural height.
     */
    private static void measureView(View child)
    {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childw = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int lpHeight = params.height;
        int childh = lpHeight > 0 ? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY) : MeasureSpec
                .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childw, childh);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
    	AppLog.info(getClass(),pullUpEnabled+","+pullDownEnabled);
        // When both directions are disabled nothing is intercepted, and every event is left to the
        // children.
        if (!pullUpEnabled && !pullDownEnabled)
        {
            return false;
        }
        int rawY = (int) event.getRawY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                AppLog.info(getClass(), "onInterceptTouchEvent down");
            	// Starting point for the first drag delta; onTouchEvent updates it on each move it
            	// handles.
            	lastRawY = rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                float curY = event.getY();

                xDistance += Math.abs(curX - lastTouchX);
                yDistance += Math.abs(curY - lastTouchY);
                lastTouchX = curX;
                lastTouchY = curY;
                AppLog.info(getClass(), "xDistance:" + xDistance + ",yDistance:" + yDistance);
                // A gesture whose total horizontal travel is at least its vertical travel stays
                // with the child. For example, 30 px across and 20 px down is not claimed.
                if (xDistance >= yDistance)
                {
                    return false;
                }
                // lastRawY is updated here only on ACTION_DOWN, so this delta grows with the drag
                // until it exceeds 5 px.
                int dy = rawY - lastRawY;
                if (Math.abs(dy) <= 5)
                {
                    return false;
                }
            	AppLog.info(getClass(), "mHeaderState:" + headerState + ",mFooterState:" + footerState);
                // Interception is refused while either side is refreshing (state 4).
                // isRefreshViewScroll also sets pullDirection as a side effect, and onTouchEvent
                // relies on that value.
                boolean isRefreshViewScroll = this.headerState != 4 && this.footerState != 4 && this.isRefreshViewScroll(dy);
                if (isRefreshViewScroll)
                {
                    AppLog.info(getClass(), "isRefreshViewScroll true");
                    return true;
                }
                break;
            default:
                break;
        }
        AppLog.info(getClass(), "return false");
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (pullUpEnabled || pullDownEnabled)
        {
        	// While refreshing is true, every event is consumed without moving anything.
        	if(refreshing){
        		return true;
        	}
        	int rawY = (int) event.getRawY();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    AppLog.info(getClass(), "onTouchEvent down");
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Delta since the previous step. lastRawY advances at the end of the move, so
                    // each step adds only new travel.
                    int dy = rawY - lastRawY;
                    if (pullDirection == 1 && pullDownEnabled)
                    {
                        int top = moveHeader(dy);
                        // The header enters state 3 once the margin reaches 0 (header fully shown)
                        // and state 2 while the margin is between -headerHeight and 0. The arrow
                        // flips back down only when leaving state 3.
                        if (top >= 0 && headerState != 3)
                        {
                            headerText.setText("");
                            headerArrow.clearAnimation();
                            headerArrow.startAnimation(rotateUpAnimation);
                            headerState = 3;
                        } else if (top < 0 && top > -headerHeight && headerState != 2)
                        {
                            headerArrow.clearAnimation();
                            if (headerState == 3)
                            {
                                headerArrow.startAnimation(rotateDownAnimation);
                            }
                            headerText.setText("");
                            headerState = 2;
                        }
                    } else if (pullDirection == 0 && pullUpEnabled)
                    {
                        // Pulling up also moves the header margin, and the footer is fully exposed
                        // at a margin of -(headerHeight + footerHeight). With a 120 px header and
                        // an 80 px footer, state 3 starts at a margin of -200.
                        int top = moveHeader(dy);
                        if (Math.abs(top) >= headerHeight + footerHeight && footerState != 3)
                        {
                            footerText.setText("");
                            footerArrow.clearAnimation();
                            footerArrow.startAnimation(rotateUpAnimation);
                            footerState = 3;
                        } else if (Math.abs(top) < headerHeight + footerHeight && footerState != 2)
                        {
                            footerArrow.clearAnimation();
                            if (footerState == 3)
                            {
                                footerArrow.startAnimation(rotateDownAnimation);
                            }
                            footerText.setText("");
                            footerState = 2;
                        }
                    }

                    lastRawY = rawY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release decides from the current margin alone. A margin of 0 or more starts
                    // a header refresh, an absolute margin of at least headerHeight + footerHeight
                    // starts a footer refresh, and otherwise the margin returns to -headerHeight.
                    int top = headerView == null ? 0 :
                            ((LayoutParams) headerView.getLayoutParams()).topMargin;

                    if (pullDirection == 1 && pullDownEnabled)
                    {
                        if (top >= 0)
                        {
                            startHeaderRefresh();
                        } else
                        {
                            setHeaderTopMargin(-headerHeight);
                        }
                    } else if (pullDirection == 0 && pullUpEnabled)
                    {
                        int t = Math.abs(top);
                        if (t >= headerHeight + footerHeight)
                        {
                            startFooterRefresh();
                        } else
                        {
                            setHeaderTopMargin(-headerHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else
        {
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies 30% of the finger delta to the header margin and returns the new margin. For
     * example, a margin of -120 with dy 40 becomes -108.
     */
    private int moveHeader(int dy)
    {
        if (headerView == null)
        {
            return 0;
        }
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        float margin = params.topMargin + (dy * 0.3f);
        // Stops a pull from moving back past the idle position. An upward footer pull that
        // reverses downward is frozen while the margin is no further than headerHeight from 0. A
        // downward header pull that reverses upward is frozen once the margin is at or beyond
        // -headerHeight. In both cases the unchanged margin is returned.
        if (pullUpEnabled && dy > 0 &&
                pullDirection == 0
                && Math.abs(params.topMargin) <= headerHeight)
        {
            return params.topMargin;
        } else if (pullDownEnabled && dy < 0
                && pullDirection == 1
                && Math.abs(params.topMargin) >= headerHeight)
        {
            return params.topMargin;
        }

        params.topMargin = (int) margin;
        headerView.setLayoutParams(params);
        this.invalidate();
        return params.topMargin;
    }

    /**
     * Can also be called from code. It shows the whole header (margin 0), swaps the arrow for the
     * progress bar and sets state 4, so touch interception stops until onRefreshComplete.
     */
    public final void startHeaderRefresh()
    {
    	pageIndex = 0;
        pullDirection = 1;
        headerState = 4;
        setHeaderTopMargin(0);

        headerArrow.setVisibility(View.GONE);
        headerArrow.clearAnimation();
        headerArrow.setImageDrawable(null);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.wf_basic_loading);

        if (refreshListener != null)
        {
        	refreshListener.onHeaderRefresh();
        }
    }

    public final void startFooterRefresh()
    {
        showFooterLoading();
        if (refreshListener != null)
        {
        	refreshListener.onFooterRefresh();
        }
    }

    /**
     * Shifts the header margin to -(headerHeight + footerHeight) so the footer is fully visible,
     * and marks the footer as loading (state 4) without notifying the listener.
     */
    private void showFooterLoading() 
    {
        footerState = 4;
        pullDirection = 0;
        int top = headerHeight + footerHeight;
        AppLog.info(getClass(), "top:" + top);
        setHeaderTopMargin(-top);
        footerArrow.setVisibility(View.GONE);
        footerArrow.clearAnimation();
        footerArrow.setImageDrawable(null);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.wf_basic_loading);
    }

    private void setHeaderTopMargin(int topMargin)
    {
        if (headerView == null)
        {
            return;
        }
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
        this.invalidate();
    }

    /**
     * Posts the reset to the UI thread, so it may be called from a background thread once loading
     * finishes. pullDirection from the last pull or refresh start picks which side is reset. Both
     * paths hide the header again with a margin of -headerHeight and restore the arrow image that
     * was cleared while loading.
     */
    public final void onRefreshComplete()
    {
    	activity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					if (pullDirection == 1)
		            {
		                setHeaderTopMargin(-headerHeight);
		                headerArrow.setVisibility(View.VISIBLE);
		                headerArrow.setImageResource(R.drawable.basic_list_pulldown);
		                headerText.setText("");
		                headerProgress.setVisibility(View.GONE);
		                headerState = 2;
		            } else if (pullDirection == 0)
		            {
		                setHeaderTopMargin(-headerHeight);
		                footerArrow.setVisibility(View.VISIBLE);
		                footerArrow.setImageResource(R.drawable.basic_list_pullup);
		                footerText.setText("");
		                footerProgress.setVisibility(View.GONE);
		                footerState = 2;
		                // With both values at 0 the swipe distance is 0, below touchSlop, so the
		                // scroll listener does not count the old upward swipe again.
		                downRawY = 0;
		                moveRawY = 0;
		            }
				}
			});
    }

    /**
     * Decides whether a vertical drag should pull the header or the footer, and records the choice
     * in pullDirection. A downward drag (deltaY > 0) qualifies when the list is empty or shows its
     * first item at or below its top. An upward drag qualifies only when the last item is shown
     * and its bottom lies within this view's height.
     */
    private boolean isRefreshViewScroll(int deltaY)
    {
    	AppLog.info(getClass(), "isRefreshViewScroll：" + contentAdapterView);
        if (contentAdapterView != null)
        {
        	AppLog.info(getClass(), "isRefreshViewScroll 2");
            if (deltaY > 0)
            {
            	View child = contentAdapterView.getChildAt(0);
            	AppLog.info(getClass(), "child:" + child);
                // An adapter view with no children counts as being at its top, so an empty list
                // can still be pulled down.
                if (child == null)
                {
                    pullDirection = 1;
                    return true;
                }
                AppLog.info(getClass(), "pos:" + contentAdapterView.getFirstVisiblePosition());
                AppLog.info(getClass(),"top:"+child.getTop());
                if (contentAdapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0)
                {
                    pullDirection = 1;
                    return true;
                }
                int top = child.getTop();
                int adapterTop = contentAdapterView.getTop();
                AppLog.info(getClass(),"adapterTop:"+adapterTop);
                if (contentAdapterView.getFirstVisiblePosition() == 0 && top >= adapterTop)
                {
                    pullDirection = 1;
                    return true;
                }
            } else if (deltaY < 0)
            {
                // Unlike the downward case, an empty list never starts a footer pull.
                View lastChild = contentAdapterView.getChildAt(contentAdapterView.getChildCount() - 1);
                if (lastChild == null)
                {
                    return false;
                }
                if (lastChild.getBottom() <= getHeight() && contentAdapterView.getLastVisiblePosition() == contentAdapterView.getCount() - 1)
                {
                    pullDirection = 0;
                    return true;
                }
            }
        }
        return false;
    }

    public final void setOnRefreshListener(RefreshListener refreshListener)
    {
        this.refreshListener = refreshListener;
    }

    /**
     * Records the raw Y of every down and move before the children see them, including gestures
     * the list scrolls by itself. The scroll listener compares the two values to measure how far
     * the finger swiped up.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (pullUpEnabled)
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downRawY = (int) ev.getRawY();
                    moveRawY = downRawY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveRawY = (int) ev.getRawY();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps the given listener so footer loading also starts automatically near the end of the
     * list, while the caller's listener still gets every callback. Call it after inflation: the
     * wrapper is installed only when the content view found in onFinishInflate is a GridView or
     * ListView.
     */
    public final void setOnScrollListener(AbsListView.OnScrollListener onScrollListener)
    {
        this.scrollListener = onScrollListener;
        AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            	AppLog.info(getClass(),"onScrollStateChanged");
                if (scrollListener != null)
                {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Automatic loading needs an upward swipe of at least touchSlop (finger Y at down
                // minus current Y), a non-empty adapter, pulling up enabled, and neither side
                // refreshing.
                if (downRawY - moveRawY >= touchSlop
                        && totalItemCount > 0
                        && pullUpEnabled
                        && headerState != 4
                        && footerState != 4
                        )
                {
                    int columns = 1;
                    if (view instanceof GridView)
                    {
                        columns = ((GridView) view).getNumColumns();
                    }
					// Index just past the last visible item. With 3 columns and 30 items the
					// threshold is 30 - 1 - 6 = 23, so loading begins once fin reaches 24.
					int fin = firstVisibleItem + visibleItemCount;
					// within the last two rows
					if (fin > totalItemCount - 1 - 2 * columns)
					{
						// The footer spinner is shown only when the very last item is visible and
						// the footer is not already loading. With a new item count it only shows
						// the spinner, because the block below notifies the listener. With an
						// unchanged count it goes through startFooterRefresh, which notifies the
						// listener itself.
						if (fin == totalItemCount && footerProgress.getVisibility() != VISIBLE)
						{
							if (lastItemCount != totalItemCount)
							{
								showFooterLoading();
							} else
							{
								startFooterRefresh();
							}
						}
                        // This block fires onFooterRefresh at most once per distinct item count
                        // and advances pageIndex. After the adapter grows, the next approach to
                        // the end fires again.
                        if (lastItemCount != totalItemCount)
                        {
                            lastItemCount = totalItemCount;
                            pageIndex++;
                            if (refreshListener != null)
                            {
                            	refreshListener.onFooterRefresh();
                            }
                        }
                    }
                }

                if (scrollListener != null)
                {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };

        // Only GridView and ListView receive the wrapper; other AdapterView types are left without
        // it.
        if (contentAdapterView instanceof GridView)
        {
            ((GridView) contentAdapterView).setOnScrollListener(myScrollListener);
        } else if (contentAdapterView instanceof ListView)
        {
            ((ListView) contentAdapterView).setOnScrollListener(myScrollListener);
        }
    }

    /**
     * onHeaderRefresh comes from startHeaderRefresh. onFooterRefresh comes from startFooterRefresh
     * and from automatic loading in the scroll listener. The matching state stays at 4, blocking
     * further pulls, until onRefreshComplete is called.
     */
    public interface RefreshListener
    {
        public void onHeaderRefresh();
        public void onFooterRefresh();
    }
}
