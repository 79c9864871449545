/*
 * Shows one adapter view at a time as its only child and moves between items on vertical drags.
 * Touches are taken from the children once a drag passes the touch slop, and the shown view then
 * follows the finger. On release the view snaps back; past a quarter of the height, flipTo changes
 * currentItem and rebinds through showItem. Adapter data changes also go through showItem, which
 * offers the shown view back as the convertView.
 */
package com.galnovio.wonderfie.view.filpview;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.PageTurnListener;

/**
 * Shows one adapter item at a time; a vertical drag past a quarter of the height flips to the next
 * (upwards) or previous (downwards) item. A tap that flips nothing goes to the
 * {@link PageTurnListener}.
 */
public class FlipView extends FrameLayout {

    /** Told when a flip is tried before the first or after the last item. */
    public interface BoundaryListener {
        void onBoundaryReached(boolean isFirst);
    }

    private ListAdapter adapter;
    private int currentItem = 0;
    private View currentView;
    private BoundaryListener boundaryListener;
    private MessageHandler loadCallback;
    private PageTurnListener pageTurnListener;

    private int touchSlop;
    private float downY;
    private boolean dragging;

    /**
     * Rebinds the shown item whenever the adapter reports a change or an invalidation; showItem
     * also copes with the adapter having become empty or shorter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showItem();
        }

        @Override
        public void onInvalidated() {
            showItem();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final ListAdapter getAdapter() {
        return adapter;
    }

    public final void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Detached so the old adapter's later changes no longer redraw this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // Cleared so the new adapter's getView is not handed a view made by the old adapter.
        // currentItem is kept, and showItem pulls it back if the new adapter is shorter.
        currentView = null;
        removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showItem();
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    /** Items outside the adapter's range are clamped to it. */
    public final void setCurrentItem(int item) {
        int count = adapter != null ? adapter.getCount() : 0;
        // Example: with 5 items, 7 becomes 4; with no items the index falls to -1 and then rises
        // to 0.
        if (item >= count) {
            item = count - 1;
        }
        if (item < 0) {
            item = 0;
        }
        currentItem = item;
        showItem();
    }

    public final void setBoundaryListener(BoundaryListener boundaryListener) {
        this.boundaryListener = boundaryListener;
    }

    /**
     * The callback gets a message whose obj is the item now shown, each time an item is shown.
     */
    public final void setLoadCallback(MessageHandler loadCallback) {
        this.loadCallback = loadCallback;
    }

    public final void setPageTurnListener(PageTurnListener pageTurnListener) {
        this.pageTurnListener = pageTurnListener;
    }

    private void showItem() {
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            currentView = null;
            return;
        }
        // Keeps the index valid after the data shrank, e.g. going from 10 items to 3 moves item 9
        // to item 2.
        if (currentItem >= adapter.getCount()) {
            currentItem = adapter.getCount() - 1;
        }
        // The shown view is offered for reuse. If the adapter returns that same view, it was
        // rebound in place and stays attached without a remove and an add.
        View view = adapter.getView(currentItem, currentView, this);
        if (view != currentView) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            currentView = view;
        }
    }

    private void flipTo(int item) {
        int count = adapter != null ? adapter.getCount() : 0;
        if (item < 0 || item >= count) {
            if (boundaryListener != null) {
                // An item below 0 means the drag went past the first item, so isFirst is true;
                // currentItem is left unchanged.
                boundaryListener.onBoundaryReached(item < 0);
            }
            return;
        }
        currentItem = item;
        showItem();
        if (loadCallback != null) {
            // Sent after the new item is shown; the Message comes from the platform's pool.
            Message msg = Message.obtain();
            msg.obj = adapter.getItem(item);
            loadCallback.handle(msg);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the start on every down, because the down itself usually goes to a child and
        // never reaches onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
        }
        // Once this returns true, the rest of the gesture is taken from the child and delivered to
        // onTouchEvent, which then works from the downY recorded here.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                // The view moves only after the slop is passed; e.g. a 200 px drag downward moves
                // it 100 px down.
                if (dragging && currentView != null) {
                    // The page follows the finger at half speed until it is let go.
                    currentView.setTranslationY(dy / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Measured from downY, so the sign gives the direction: it is negative when the
                // finger moved up.
                float distance = event.getY() - downY;
                if (currentView != null) {
                    // The view springs back before any flip, so a reused view shows the next item
                    // unshifted.
                    currentView.setTranslationY(0);
                }
                if (!dragging) {
                    // A cancelled press is not treated as a tap.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pageTurnListener != null) {
                        pageTurnListener.onTap(event);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance) > getHeight() / 4f) {
                    flipTo(distance < 0 ? currentItem + 1 : currentItem - 1);
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
