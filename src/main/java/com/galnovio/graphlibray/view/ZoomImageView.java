/*
 * Displays a bitmap stretched into visibleRect, a rectangle in view coordinates. fitToView centres
 * the bitmap at its fitted size with zoom 1. During a two-finger pinch, onTouchEvent scales the
 * rectangle by the change in finger spacing and keeps the point under the pinch midpoint fixed. It
 * also pans the rectangle when both fingers move the same way and clamps it so it either covers
 * the view or stays centred. An overlay bitmap, when set, is drawn instead of the main one.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View {
    private Bitmap bitmap;
    private Bitmap overlayBitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * The display area is calculated by dividing the bitmap size by the scale.
     */
    private Rect visibleRect = new Rect();
    /**
     * A multiplier over the fitted size, clamped to 1..5 while pinching and reset to 1 by
     * fitToView.
     */
    private float zoomLevel = 1;
    /**
     * Ratio of the bitmap size to its displayed size when fitted into the view.
     */
    private float baseScale;
    /**
     * Finger spacing at the previous applied move, so each move scales by the change since the
     * last one; e.g. spacing going from 200 to 220 px multiplies zoomLevel by 1.1.
     */
    private float lastDistance;

    private static final int MODE_INIT = 0;
    private static final int MODE_ZOOMING = 2;
    /**
     * Only ACTION_POINTER_DOWN enters MODE_ZOOMING and only ACTION_UP leaves it; moves are also
     * ignored unless two pointers are down.
     */
    private int mode = 0;
    private PointF firstPoint = new PointF();
    private PointF secondPoint = new PointF();
    private PointF midPoint = new PointF();

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = MODE_ZOOMING;
                recordPoints(event);
                // The midpoint stays fixed for the whole pinch, so every step anchors at where the
                // fingers were when the second one came down.
                midPoint.set((event.getX(0) + event.getX(1)) / 2,
                        (event.getY(0) + event.getY(1)) / 2);
                lastDistance = spacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_ZOOMING && event.getPointerCount() > 1) {
                    float distance = spacing(event);
                    zoomLevel *= (distance / lastDistance);
                    if (zoomLevel < 1) {
                        zoomLevel = 1;
                    }
                    if (zoomLevel > 5) {
                        zoomLevel = 5;
                    }
                    // calculate display area in bitmap according to scale
                    float displayWidth = (float) bitmapWidth * zoomLevel / baseScale;
                    float displayHeight = (float) bitmapHeight * zoomLevel / baseScale;
                    // ratioLeft and ratioTop give where the midpoint sits inside the current
                    // rectangle, and the new rectangle keeps that fraction. With left 0, width
                    // 1000 and midpoint x 250 the ratio is 0.25, so at width 2000 the rectangle
                    // runs from -250 to 1750.
                    float ratioLeft = (midPoint.x - visibleRect.left) / visibleRect.width();
                    float ratioTop = (midPoint.y - visibleRect.top) / visibleRect.height();
                    int left = (int) (midPoint.x - ratioLeft * displayWidth);
                    int top = (int) (midPoint.y - ratioTop * displayHeight);
                    int right = (int) (midPoint.x + (displayWidth - ratioLeft * displayWidth));
                    int bottom = (int) (midPoint.y + (displayHeight - ratioTop * displayHeight));

                    PointF curPointFirst = new PointF(event.getX(0), event.getY(0));
                    PointF curPointSecond = new PointF(event.getX(1), event.getY(1));
                    // The pan is the first finger's movement since the last event, zeroed on any
                    // axis where the two fingers moved in opposite directions, so spreading the
                    // fingers zooms without panning.
                    int changeX = (int) (curPointFirst.x - firstPoint.x);
                    if ((int) (curPointSecond.x - secondPoint.x) * changeX < 0) {
                        changeX = 0;
                    }
                    int changeY = (int) (curPointFirst.y - firstPoint.y);
                    if ((int) (curPointSecond.y - secondPoint.y) * changeY < 0) {
                        changeY = 0;
                    }
                    // Recorded after the deltas, so the next move measures from these positions.
                    recordPoints(event);

                    // avoid overflow view area
                    int width = right - left;
                    int height = bottom - top;
                    // A rectangle wider than the view is panned and then pushed back so no gap
                    // shows: in the example above, left -250 plus a 300 px pan is 50, so the
                    // rectangle shifts to 0..2000. A narrower rectangle is centred and ignores the
                    // pan.
                    if (width > viewWidth) {
                        left += changeX;
                        right += changeX;
                        if (left > 0) {
                            right += 0 - left;
                            left = 0;
                        }
                        if (right < viewWidth) {
                            left += viewWidth - right;
                            right = viewWidth;
                        }
                    } else {
                        left = (viewWidth - width) / 2;
                        right = viewWidth - left;
                    }
                    if (height > viewHeight) {
                        top += changeY;
                        bottom += changeY;
                        if (top > 0) {
                            bottom += 0 - top;
                            top = 0;
                        }
                        if (bottom < viewHeight) {
                            top += viewHeight - bottom;
                            bottom = viewHeight;
                        }
                    } else {
                        top = (viewHeight - height) / 2;
                        bottom = viewHeight - top;
                    }

                    visibleRect.left = left;
                    visibleRect.top = top;
                    visibleRect.right = right;
                    visibleRect.bottom = bottom;

                    lastDistance = distance;
                }
                // Redraws on every move, even single-finger moves that change nothing.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                invalidate();
                mode = 0;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            // If there is a overlay bitmap, use it as the source of the drawing.
            Bitmap bitmap = overlayBitmap;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Rect display;
            // An overlay whose size differs from the last fitted size triggers fitToView, which
            // resets the main bitmap's zoom and rectangle, and the overlay is then drawn fitted
            // and centred on its own. A same-size overlay goes into visibleRect, so it lines up
            // with the zoomed main bitmap.
            if (bitmapWidth != this.bitmapWidth || bitmapHeight != this.bitmapHeight) {
                fitToView();
                display = new Rect();
                // Calculate display area according to ratio.
                float vRatio = (float) bitmapWidth / (float) viewWidth;
                float hRatio = (float) bitmapHeight / (float) viewHeight;
                // Uses the same rule as fitToView: e.g. 500x1500 in a 1000x1000 view gives ratios
                // 0.5 and 1.5, so the ratio is 1.5 and the area is 333x1000, starting 333 px from
                // the left.
                float ratio = 1;
                if (vRatio > 1 || hRatio > 1) {
                    if (vRatio > 1 && hRatio > 1) {
                        ratio = vRatio > hRatio ? vRatio : hRatio;
                    } else if (vRatio > 1) {
                        ratio = vRatio;
                    } else if (hRatio > 1) {
                        ratio = hRatio;
                    }
                } else if (vRatio < 1 && hRatio < 1) {
                    ratio = vRatio > hRatio ? vRatio : hRatio;
                }
                int displayWidth = (int) (bitmapWidth / ratio);
                int displayHeight = (int) (bitmapHeight / ratio);
                display.left = (viewWidth - displayWidth) / 2;
                display.top = (viewHeight - displayHeight) / 2;
                display.right = viewWidth - display.left;
                display.bottom = viewHeight - display.top;
            } else {
                display = visibleRect;
            }
            canvas.drawBitmap(bitmap, null, display, null);
        } else if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, visibleRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getWidth() <= 0) {
            return;
        }

        viewWidth = getWidth();
        viewHeight = getHeight();
        fitToView();
    }

    private void fitToView() {
        // Needs both a bitmap and a measured size, so it runs from onSizeChanged and setBitmap and
        // returns early until both exist.
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        baseScale = 1;
        zoomLevel = 1;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // calculate the best scale for displaying according to ratio
        float vRatio = (float) bitmapWidth / (float) viewWidth;
        float hRatio = (float) bitmapHeight / (float) viewHeight;
        // If either side overflows, the larger overflowing ratio shrinks the image to fit. If both
        // sides are smaller, the larger ratio grows it until one side fills the view; e.g. 400x300
        // in 800x800 gives 0.5 and an 800x600 area 100 px from the top. If one side exactly
        // matches the view and the other is smaller, baseScale stays 1.
        if (vRatio > 1 || hRatio > 1) {
            if (vRatio > 1 && hRatio > 1) {
                baseScale = vRatio > hRatio ? vRatio : hRatio;
            } else if (vRatio > 1) {
                baseScale = vRatio;
            } else if (hRatio > 1) {
                baseScale = hRatio;
            }
        } else if (vRatio < 1 && hRatio < 1) {
            baseScale = vRatio > hRatio ? vRatio : hRatio;
        }
        int displayWidth = (int) (bitmapWidth / baseScale);
        int displayHeight = (int) (bitmapHeight / baseScale);
        visibleRect.left = (viewWidth - displayWidth) / 2;
        visibleRect.top = (viewHeight - displayHeight) / 2;
        // right and bottom mirror left and top, so the rectangle stays centred.
        visibleRect.right = viewWidth - visibleRect.left;
        visibleRect.bottom = viewHeight - visibleRect.top;
    }

    private void recordPoints(MotionEvent event) {
        // Reads pointers 0 and 1, so it is only called while two fingers are down.
        firstPoint.set(event.getX(0), event.getY(0));
        secondPoint.set(event.getX(1), event.getY(1));
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Refits only when the size differs from the last fitted size, so swapping in a same-size
        // bitmap keeps the current zoom and pan.
        if (this.bitmap.getWidth() != this.bitmapWidth || this.bitmap.getHeight() != this.bitmapHeight) {
            fitToView();
        }
        invalidate();
    }

    public final void setOverlayBitmap(Bitmap bitmap) {
        // Passing null makes onDraw draw the main bitmap again.
        overlayBitmap = bitmap;
        invalidate();
    }
}
