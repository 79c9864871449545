package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Photo slot of a page. The image fills the view (centred, or with the face rect towards the
 * centre); one finger drags it, two fingers scale and rotate it about their midpoint. The matrix
 * the user made is kept for saving, with the face rect and the width it was measured at.
 */
public class TouchImageView extends ImageView {
    private GestureDetector gestureDetector;
    private Matrix userMatrix;
    private Rect faceRect;
    private int faceBaseWidth;
    private boolean changed = false;

    private int mode = 0;
    private float downX, downY;
    private float zoomStart = 1, angleStart = 0;
    private final PointF midPoint = new PointF();
    private final Matrix startMatrix = new Matrix();
    private final Matrix workMatrix = new Matrix();

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public final void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /** Drops the user's matrix, face rect and change flag; the next layout fits the image again. */
    public final void resetState() {
        userMatrix = null;
        faceRect = null;
        faceBaseWidth = 0;
        changed = false;
        fitImage();
    }

    public final void setMatrix(Matrix matrix) {
        userMatrix = new Matrix(matrix);
        setImageMatrix(userMatrix);
    }

    /** The image matrix now shown, or null when the image was never placed. */
    public final Matrix getUserMatrix() {
        return userMatrix;
    }

    /** Face rect in pixels of the image it was detected on. */
    public final void setFaceRect(Rect faceRect) {
        this.faceRect = faceRect;
        if (userMatrix == null) {
            fitImage();
        }
    }

    public final Rect getFaceRect() {
        return faceRect;
    }

    /** Width of the image the face rect was measured on. */
    public final void setFaceBaseWidth(int faceBaseWidth) {
        this.faceBaseWidth = faceBaseWidth;
        if (userMatrix == null) {
            fitImage();
        }
    }

    public final int getFaceBaseWidth() {
        return faceBaseWidth;
    }

    public final boolean hasChanged() {
        return changed;
    }

    public final void clearChanged() {
        changed = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (userMatrix != null) {
            setImageMatrix(userMatrix);
        } else {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (userMatrix == null) {
            fitImage();
        }
    }

    /**
     * Scales the image to cover the view and centres it; with a face rect the image moves towards
     * the face's centre, as far as the overflow allows.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        float scale = Math.max(vw / dw, vh / dh);
        float dx = (vw - dw * scale) / 2;
        float dy = (vh - dh * scale) / 2;
        if (faceRect != null && faceBaseWidth > 0) {
            float faceScale = dw / faceBaseWidth * scale;
            float fx = faceRect.exactCenterX() * faceScale;
            float fy = faceRect.exactCenterY() * faceScale;
            dx = Math.max(vw - dw * scale, Math.min(0, vw / 2f - fx));
            dy = Math.max(vh - dh * scale, Math.min(0, vh / 2f - fy));
        }
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (getDrawable() == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = 1;
                downX = event.getX();
                downY = event.getY();
                startMatrix.set(getImageMatrix());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = 2;
                zoomStart = spacing(event);
                angleStart = rotation(event);
                startMatrix.set(getImageMatrix());
                midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                break;
            case MotionEvent.ACTION_MOVE:
                workMatrix.set(startMatrix);
                if (mode == 2 && event.getPointerCount() > 1) {
                    float zoom = spacing(event) / zoomStart;
                    workMatrix.postScale(zoom, zoom, midPoint.x, midPoint.y);
                    workMatrix.postRotate(rotation(event) - angleStart, midPoint.x, midPoint.y);
                } else if (mode == 1) {
                    workMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                } else {
                    break;
                }
                userMatrix = new Matrix(workMatrix);
                setImageMatrix(userMatrix);
                changed = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float rotation(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }
}
