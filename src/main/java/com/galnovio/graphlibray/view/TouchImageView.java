/*
 * Shows one bitmap that the user can drag with one finger and scale and rotate with two. The
 * bitmap is loaded from imagePath once the view has a size. onDraw builds the initial transform
 * that centres it inside the middle two thirds of the view, and onTouchEvent rewrites that same
 * imageMatrix. Each gesture starts from a snapshot in startMatrix and applies the total change
 * since it began, rather than adding up per-move increments.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

public class TouchImageView extends View {
    private int viewWidth;
    private int viewHeight;

    private GestureDetector gestureDetector;
    private Paint paint;
    Bitmap bitmap;
    private ImageLoaderWrapper bitmapLoader;
    /**
     * Package-visible so the same package can set imagePath or bitmap; the path is only read in
     * onSizeChanged, so it must be set before the view is sized.
     */
    String imagePath;
    private float fitScale;
    private boolean touchDisabled;

    boolean dirty = false;
    float downX = 0;
    float downY = 0;
    PointF lastPoint = new PointF();

    Matrix imageMatrix;

    PointF midPoint = new PointF();
    float zoomStart = 1;
    float angleStart = 0;

    Matrix workMatrix = new Matrix();
    Matrix startMatrix = new Matrix();
    /**
     * 0 is idle, 1 is a one-finger drag, and 2 is a two-finger scale and rotate.
     */
    int mode = 0;


    private float[] matrixValues = new float[9];


    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getWidth() <= 0) {
            return;
        }

        viewWidth = getWidth();
        viewHeight = getHeight();

        // Loads only when no bitmap is set yet, passing the view's width and height to the loader
        // alongside the path.
        if (bitmap == null && viewWidth > 0 && !TextUtils.isEmpty(imagePath)) {
            if (bitmapLoader == null) {
                bitmapLoader = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);
            }
            bitmap = bitmapLoader.loadBitmapWithOptions(imagePath, new e(viewWidth, viewHeight));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save();

        if (imageMatrix == null) {
            // Worked case: a 900x1200 view and a 1000x500 bitmap give a 600x800 fit box and
            // fitScale = min(0.6, 1.6) = 0.6, so the image is 600x300 at offset (150, 450),
            // centred in the view.
            imageMatrix = new Matrix();
            int fitWidth = viewWidth * 2 / 3;
            int fitHeight = viewHeight * 2 / 3;
            fitScale = Math.min((float) fitWidth / bitmap.getWidth(),
                    (float) fitHeight / bitmap.getHeight());
            imageMatrix.setScale(fitScale, fitScale);
            float offsetX = (viewWidth - fitWidth) / 2 + ((float) fitWidth - bitmap.getWidth() * fitScale) / 2;
            float offsetY = (viewHeight - fitHeight) / 2 + ((float) fitHeight - bitmap.getHeight() * fitScale) / 2;
            imageMatrix.postTranslate(offsetX, offsetY);
        }

        canvas.drawBitmap(bitmap, imageMatrix, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled || bitmap == null) {
            return false;
        }
        try {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
					// one finger down
                    mode = 1;
                    downX = event.getX();
                    downY = event.getY();
                    // Later moves replace imageMatrix with this snapshot plus the total offset
                    // from the down point.
                    startMatrix.set(imageMatrix);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 2) {
                        // two fingers move
                        workMatrix.set(startMatrix);
                        // Angle and scale are measured against the values taken when the second
                        // finger came down, both about that moment's midpoint; fingers spreading
                        // from 200 to 300 px apart give a 1.5x scale.
                        float rotation = rotation(event) - angleStart;
                        float zoomScale = spacing(event) / zoomStart;
                        workMatrix.postScale(zoomScale, zoomScale, midPoint.x, midPoint.y);
                        workMatrix.postRotate(rotation, midPoint.x, midPoint.y);
                        imageMatrix.set(workMatrix);
                        invalidate();
                    } else if (mode == 1) {
                        // one finger move
                        workMatrix.set(startMatrix);
                        workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                        imageMatrix.set(workMatrix);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
				// second finger down
                    mode = 2;
                    zoomStart = spacing(event);
                    angleStart = rotation(event);
                    // Taking the snapshot here lets the pinch build on whatever the drag has
                    // already done.
                    startMatrix.set(imageMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // one of several fingers up
                    mode = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    // last finger up
                    mode = 0;
                    break;
            }
            return true;
        } catch (Exception err) {
            // Any exception while handling the event is printed, and the event is reported as not
            // handled.
            err.printStackTrace();
            return false;
        }
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private static float rotation(MotionEvent event) {
        // Gives the angle in degrees of the line from pointer 1 to pointer 0, within the -180 to
        // 180 range that atan2 returns.
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
}
