/*
 * A view that shows a bitmap with two horizontal guide lines the user drags to mark a band, then
 * stretches that band through BeautyJni. The first onDraw with a bitmap set works out the fit
 * scale, the centered image rectangle, the paints and the starting line positions, and creates the
 * BeautyJni object. Touch events pick the nearer line within touchSlop and move it inside
 * displayRect. On release, the listener is told when firstPass is set. applyHeighten turns the
 * band into bitmap rows, keeps the stretched result, recenters displayRect and places the lines
 * around the stretched band; resetBitmap returns to the starting state.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class HeightenView extends View {
    public interface HeightenListener {
        void onHeightenChanged();
    }

   /**
    * Layout values are computed once, on the first draw after this is set, so a bitmap set later
    * is drawn with the old geometry.
    */
   private Bitmap sourceBitmap;
    private int viewWidth;
    private int viewHeight;
    private Rect imageRect;
    private Rect displayRect;
    private int scaledHeight;
    /**
     * Row count of the bitmap being stretched; clampOffset compares it against scaledHeight.
     */
    private int imageHeight;
    private Rect backupRect = new Rect();
    /**
     * Bitmap pixels per view pixel, so view distances are multiplied by it to get bitmap rows.
     */
    private float scale;
    private float touchY;
    /**
     * The band's top and bottom in view coordinates, captured on the first applyHeighten after the
     * lines move.
     */
    private float clipTop;
    private float clipBottom;
    /**
     * The same band as rows of the bitmap passed to the native call.
     */
    private int clipTopPx;
    private int clipBottomPx;
    private Bitmap resultBitmap;
    private float textX;
    private float textBaseline;
    private float textHeight;
   private BeautyJni beautyJni;
   private float topLineY;
    private float bottomLineY;
    private float lineStartX;
    private float lineEndX;
    private Bitmap handleBitmap;
    private int lineColor = Color.WHITE;
    /**
     * 0 means no line is held, 1 means the top line and 2 means the bottom line.
     */
    private int dragMode = 0;
    private int touchSlop = 20;
    private String text;

    private Paint textPaint;
    private Paint linePaint;

    private Paint selectionPaint;

    private boolean initialized = false;
    /**
     * True until applyHeighten runs, and set again by any line move or reset; it decides whether
     * the band is captured again and whether the listener fires.
     */
    private boolean firstPass = true;
    private boolean showOriginal = false;
    private boolean hideLines = false;
    private HeightenListener listener;

    public HeightenView(Context context) {
        super(context);
    }

    public HeightenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap != null) {
            if (!initialized) {
                viewWidth = getWidth();
                viewHeight = getHeight();
                imageRect = new Rect();
                displayRect = new Rect();

                scale = 1.0F;
                int bw = sourceBitmap.getWidth();
                int bh = sourceBitmap.getHeight();
                // The height is fitted to 80% of the view. For a 2000x3000 bitmap in a 1080x1920
                // view, ratioW is 1.85 and ratioH is 3000/1536 = 1.953125, so scale is 1.953125,
                // the image shows as 1024x1536 and imageRect starts at (28, 192).
                float ratioW = (float) bw / (float) viewWidth;
                float ratioH = (float) bh / ((float) viewHeight * 0.8F);

                boolean fitW = ratioW > 1.0F;
                boolean fitH = ratioH > 1.0F;

                if (fitW && fitH) {
                    scale = ratioW > ratioH ? ratioW : ratioH;
                } else if (fitW) {
                    scale = ratioW;
                } else if (fitH) {
                    scale = ratioH;
                }

                // A bitmap smaller than both limits is enlarged by the larger ratio until one side
                // reaches its limit. If a ratio is exactly 1 and the other is not above 1, scale
                // stays 1.
                if (ratioW < 1.0F && ratioH < 1.0F) {
                    scale = ratioW > ratioH ? ratioW : ratioH;
                }

                imageRect.left = (viewWidth - (int) ((float) bw / scale)) / 2;
                imageRect.top = (viewHeight - (int) ((float) bh / scale)) / 2;
                // right and bottom mirror left and top, so the rectangle stays centered on the
                // view.
                imageRect.right = viewWidth - imageRect.left;
                imageRect.bottom = viewHeight - imageRect.top;

                displayRect.set(imageRect);

                // The view height in bitmap pixels (1920 * 1.953125 = 3750 in the example above);
                // clampOffset uses it as the tallest the result can be.
                scaledHeight = (int) ((float) viewHeight * scale);
                imageHeight = bh;

                linePaint = new Paint();
                linePaint.setColor(lineColor);
                linePaint.setStrokeWidth(3);

                selectionPaint = new Paint();
                selectionPaint.setColor(Color.parseColor("#800072e6"));

                textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(50);
                textPaint.setAntiAlias(true);

                // The guides start at 60% and 80% of the displayed image height.
                topLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.6F;
                bottomLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.8F;
                lineStartX = viewWidth * 0.05F;
                // The end is pulled in by the handle width because the handle is drawn starting at
                // lineEndX.
                lineEndX = viewWidth - lineStartX - (handleBitmap != null ? handleBitmap.getWidth() : 0);

                if (!TextUtils.isEmpty(text)) {
                    textX = getWidth() / 2.0F - CommonUtils.getTextWidth(textPaint, text) / 2.0F;
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    textHeight = fm.bottom - fm.top;
                    // fm.top is negative. Adding this to a center y places the middle of the text
                    // box on that y.
                    textBaseline = textHeight / 2.0F - fm.bottom;
                }

                beautyJni = new BeautyJni();
                beautyJni.resetFeatureTmp();

                initialized = true;
            }

            if (showOriginal) {
                canvas.drawBitmap(sourceBitmap, null, imageRect, null);
            } else {
                if (resultBitmap != null) {
                    canvas.drawBitmap(resultBitmap, null, displayRect, null);
                } else {
                    canvas.drawBitmap(sourceBitmap, null, imageRect, null);
                }

                if (!hideLines) {
                    if (dragMode != 0) {
                        Rect sel = new Rect();
                        sel.left = displayRect.left;
                        // The lines may cross while dragging, so the band uses the smaller y as
                        // its top and the larger y as its bottom.
                        sel.top = (int) (topLineY < bottomLineY ? topLineY : bottomLineY);
                        sel.right = displayRect.right;
                        sel.bottom = (int) (topLineY < bottomLineY ? bottomLineY : topLineY);

                        canvas.drawRect(sel, selectionPaint);
                        // The label is drawn only when the band is at least 20 px taller than the
                        // text.
                        if (!TextUtils.isEmpty(text) && sel.height() > textHeight + 20.0F) {
                            canvas.drawText(text, textX, sel.centerY() + textBaseline, textPaint);
                        }
                    }

                    canvas.drawLine(lineStartX, topLineY, lineEndX, topLineY, linePaint);
                    canvas.drawLine(lineStartX, bottomLineY, lineEndX, bottomLineY, linePaint);

                    if (handleBitmap != null) {
                        // The handle is centered vertically on each line.
                        canvas.drawBitmap(handleBitmap, lineEndX, topLineY - handleBitmap.getHeight() / 2, null);
                        canvas.drawBitmap(handleBitmap, lineEndX, bottomLineY - handleBitmap.getHeight() / 2, null);
                    }
                }
            }
        }
    }

    private void moveLines(MotionEvent event) {
        float currentY = event.getY();
        // Each move adds only the distance since the previous event, because touchY is updated at
        // the end.
        float delta = currentY - touchY;

        if (dragMode == 1) {
            topLineY += delta;
        } else {
            bottomLineY += delta;
        }

        // Both lines are clamped to the current image bounds, so the band never leaves the
        // displayed bitmap.
        if (topLineY < displayRect.top) {
            topLineY = displayRect.top;
        } else if (topLineY > displayRect.bottom) {
            topLineY = displayRect.bottom;
        }

        if (bottomLineY < displayRect.top) {
            bottomLineY = displayRect.top;
        } else if (bottomLineY > displayRect.bottom) {
            bottomLineY = displayRect.bottom;
        }

        touchY = currentY;
        // After any drag, the next applyHeighten captures the band again instead of reusing the
        // previous one.
        firstPass = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchY = event.getY();
                dragMode = 0;
                // The closer line is tested. On a tie the top line is tested, and a grab happens
                // only within touchSlop px. With lines at 600 and 800, a touch at 790 is 190 from
                // the top and 10 from the bottom, and 780 < 790 < 820, so the bottom line is
                // grabbed.
                if (Math.abs(topLineY - touchY) > Math.abs(bottomLineY - touchY)) {
                    if (touchY > bottomLineY - touchSlop && touchY < bottomLineY + touchSlop) {
                        dragMode = 2; // bottom line
                    }
                } else if (touchY > topLineY - touchSlop && touchY < topLineY + touchSlop) {
                    dragMode = 1; // top line
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragMode > 0) {
                    moveLines(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragMode > 0) {
                    // The release position is applied as a last move, so the line ends exactly
                    // under the finger.
                    moveLines(event);
                }

                // This also fires on a tap with no drag while firstPass is still true, for example
                // before any stretch has been applied.
                if (firstPass && listener != null) {
                    listener.onHeightenChanged();
                }

                dragMode = 0;
                break;
        }
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    public final void setSourceBitmap(Bitmap bmp) {
        sourceBitmap = bmp;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setHandleBitmap(Bitmap bitmap) {
        handleBitmap = bitmap;
    }

    public final void setGrayLineColor() {
        lineColor = Color.rgb(0xaa, 0xaa, 0xaa);
        if (linePaint != null) {
            linePaint.setColor(lineColor);
        }
    }

    public final Bitmap getResultBitmap() {
        // Before any stretch, or after a reset, the untouched source is returned.
        return resultBitmap != null ? resultBitmap : sourceBitmap;
    }

    public final void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }

    public final void setHideLines(boolean hideLines) {
        this.hideLines = hideLines;
        invalidate();
    }

    /**
     * Limits the offset so that imageHeight + offset does not exceed scaledHeight. With a
     * scaledHeight of 3750 and an imageHeight of 3000, 500 is kept and 900 becomes 750.
     */
    public final int clampOffset(int offset) {
        return imageHeight + offset <= scaledHeight ? offset : scaledHeight - imageHeight;
    }

    /**
     * Must run after the first draw, since it relies on displayRect, scale and beautyJni being set
     * there.
     */
    public final void applyHeighten(int offset) {
        Bitmap source = resultBitmap != null ? resultBitmap : sourceBitmap;

        // The band is captured only on a first pass, so repeated calls while dragging a slider
        // reuse the same rows. In the example, a clipTop of 1113.6 with displayRect.top at 192
        // gives (921.6 * 1.953125) = row 1800.
        if (firstPass) {
            imageHeight = source.getHeight();
            backupRect.set(displayRect);
            clipTop = topLineY < bottomLineY ? topLineY : bottomLineY;
            clipBottom = topLineY < bottomLineY ? bottomLineY : topLineY;
            clipTopPx = (int) ((clipTop - displayRect.top) * scale);
            clipBottomPx = (int) ((clipBottom - displayRect.top) * scale);
        }

        Mat srcMat = null;
        Mat destMat = null;
        long addr = -1L;

        BeautyJni jni = beautyJni;
        int top = clipTopPx;
        int bottom = clipBottomPx;
        boolean isFirst = firstPass;

        // Only a first pass converts the current bitmap to a Mat. On later calls addr stays -1 and
        // isFirst is false when heighten is called.
        if (isFirst) {
            srcMat = new Mat();
            Utils.bitmapToMat(source, srcMat);
            addr = srcMat.i();
        }

        destMat = new Mat();
        jni.heighten(addr, destMat.i(), top, bottom, offset, isFirst);

        Bitmap resultBmp = Bitmap.createBitmap(destMat.h(), destMat.g(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destMat, resultBmp);
        destMat.c();
        if (srcMat != null) srcMat.c();

        // The previous result is recycled only after the new bitmap is built, because on a first
        // pass it may have been the conversion source.
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = resultBmp;

        // The result is recentered vertically. If it is 3300 rows tall at scale 1.953125,
        // newHeight is 1689 and newTop is 115.
        int newHeight = (int) ((float) resultBitmap.getHeight() / scale);
        int newTop = (viewHeight - newHeight) / 2;
        // The band keeps its distance from the image top. Its bottom moves down by the offset in
        // view pixels: 300 / 1.953125 = 153.6.
        topLineY = newTop + clipTop - backupRect.top;
        bottomLineY = topLineY + clipBottom - clipTop + offset / scale;

        // Only the vertical bounds change, so the taller bitmap is drawn stretched between the
        // same left and right edges.
        displayRect.top = newTop;
        displayRect.bottom = viewHeight - displayRect.top;
        firstPass = false;
        invalidate();
    }

    /**
     * Needs sourceBitmap and imageRect, so it must not run before the first draw.
     */
    public final void resetBitmap() {
        BitmapUtils.recycleBitmap(resultBitmap);
        resultBitmap = null;
        imageHeight = sourceBitmap.getHeight();
        // Puts the lines back at the same 60% and 80% positions used on the first draw.
        topLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.6F;
        bottomLineY = imageRect.top + (imageRect.bottom - imageRect.top) * 0.8F;
        displayRect.set(imageRect);

        if (beautyJni != null) {
            beautyJni.resetFeatureTmp();
        }

        firstPass = true;
        invalidate();
    }

    /**
     * Does nothing before the first draw, since beautyJni is created there.
     */
    public final void releaseHeighten() {
        if (beautyJni != null) {
            beautyJni.releaseHeighten();
        }
    }

    public final void setListener(HeightenListener listener) {
        this.listener = listener;
    }

    public final void commitHeighten() {
        if (beautyJni != null) {
            beautyJni.commitFeatureTmp();
        }
    }
}
