package com.galnovio.wonderfie.view.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galnovio.wonderfie.view.PageTurnListener;

/**
 * Page turning view drawn on a canvas. Pages come from a {@link PageProvider}; dragging sideways
 * lifts the current page off the next (or previous) one, and letting go past a quarter of the
 * width turns it. A tap that turns nothing goes to the {@link PageTurnListener}.
 */
public class CurlView extends View {

    /** Supplies the page count and renders one page into a {@link CurlPage}. */
    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    /** Told once the view has its size, so that pages can be rendered. */
    public interface LayoutListener {
        void onLayoutReady();
    }

    /** Told when a turn starts and when a new page is shown. */
    public interface PageListener {
        void onPageChanged(int position);

        void onPageTurning();
    }

    /** Told when a turn is tried before the first or after the last page. */
    public interface BoundaryListener {
        void onBoundaryReached(boolean isFirst);
    }

    private PageProvider pageProvider;
    private LayoutListener layoutListener;
    private PageListener pageListener;
    private BoundaryListener boundaryListener;
    private PageTurnListener pageTurnListener;

    private final CurlPage currentPage = new CurlPage();
    private final CurlPage previousPage = new CurlPage();
    private final CurlPage nextPage = new CurlPage();
    private int currentIndex = 0;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private int touchSlop;
    private float downX;
    private float dragX;
    private boolean dragging;
    private boolean turningNotified;

    public CurlView(Context context) {
        super(context);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Must be called once before use. */
    public final void initView() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public final void setPageProvider(PageProvider pageProvider) {
        this.pageProvider = pageProvider;
        refreshPages();
    }

    public final void setLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
        if (getWidth() > 0 && layoutListener != null) {
            layoutListener.onLayoutReady();
        }
    }

    public final void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public final void setBoundaryListener(BoundaryListener boundaryListener) {
        this.boundaryListener = boundaryListener;
    }

    public final void setPageTurnListener(PageTurnListener pageTurnListener) {
        this.pageTurnListener = pageTurnListener;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /** Indexes outside the page range are clamped to it. */
    public final void setCurrentIndex(int index) {
        int count = getPageCount();
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        currentIndex = index;
        refreshPages();
    }

    private int getPageCount() {
        return pageProvider != null ? pageProvider.getPageCount() : 0;
    }

    /** Re-reads the view size; the pages are rendered again on the next refreshPages. */
    public final void refreshLayout() {
        requestLayout();
        invalidate();
    }

    /** Renders the current page and the pages on either side again. */
    public final void refreshPages() {
        int width = getWidth(), height = getHeight();
        if (pageProvider == null || width <= 0 || height <= 0) {
            return;
        }
        renderPage(currentPage, currentIndex, width, height);
        renderPage(previousPage, currentIndex - 1, width, height);
        renderPage(nextPage, currentIndex + 1, width, height);
        invalidate();
    }

    /** Same as refreshPages; called when a page image has finished loading. */
    public final void redrawPages() {
        refreshPages();
    }

    private void renderPage(CurlPage page, int index, int width, int height) {
        if (index < 0 || index >= getPageCount()) {
            page.recycle();
            return;
        }
        pageProvider.updatePage(page, width, height, index);
    }

    /** Drops a turn in progress and shows the current page flat. */
    public final void resetCurl() {
        dragging = false;
        dragX = 0;
        invalidate();
    }

    public final void onResume() {
        refreshPages();
    }

    public final void onPause() {
        resetCurl();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            if (layoutListener != null) {
                layoutListener.onLayoutReady();
            } else {
                refreshPages();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragX = 0;
                dragging = false;
                turningNotified = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragX = event.getX() - downX;
                if (!dragging && Math.abs(dragX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    if (!turningNotified && pageListener != null) {
                        turningNotified = true;
                        pageListener.onPageTurning();
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (pageTurnListener != null) {
                        pageTurnListener.onTap(event);
                    }
                    return true;
                }
                finishTurn(Math.abs(dragX) > getWidth() / 4f ? (dragX < 0 ? 1 : -1) : 0);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishTurn(0);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** direction 1 turns forward, -1 back, 0 lays the page down again. */
    private void finishTurn(int direction) {
        dragging = false;
        dragX = 0;
        if (direction != 0) {
            int target = currentIndex + direction;
            if (target < 0 || target >= getPageCount()) {
                if (boundaryListener != null) {
                    boundaryListener.onBoundaryReached(target < 0);
                }
            } else {
                currentIndex = target;
                refreshPages();
                if (pageListener != null) {
                    pageListener.onPageChanged(currentIndex);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (!dragging || dragX == 0) {
            drawPage(canvas, currentPage, 0);
            return;
        }
        // The page underneath is the next one when dragging left, the previous one when dragging
        // right; the current page slides over it with a shadow on its edge.
        CurlPage under = dragX < 0 ? nextPage : previousPage;
        drawPage(canvas, under, 0);
        drawPage(canvas, currentPage, dragX);
        float edge = dragX < 0 ? width + dragX : dragX;
        float shadow = width / 20f;
        shadowPaint.setShader(new LinearGradient(edge, 0, dragX < 0 ? edge + shadow : edge - shadow, 0,
                0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        if (dragX < 0) {
            canvas.drawRect(edge, 0, edge + shadow, getHeight(), shadowPaint);
        } else {
            canvas.drawRect(edge - shadow, 0, edge, getHeight(), shadowPaint);
        }
    }

    private void drawPage(Canvas canvas, CurlPage page, float offsetX) {
        Bitmap bitmap = page.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, offsetX, 0, paint);
    }
}
