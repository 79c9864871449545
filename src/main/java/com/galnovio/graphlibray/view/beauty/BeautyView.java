/*
 * Touch shapes are built lazily in onDraw once the view has a size, and each shape reports a
 * finished gesture as a map of view coordinates through ResultCallback. applyResult and
 * applyBreastEffect convert those coordinates to bitmap pixels with scale and imageRect, run the
 * BeautyJni routine on an OpenCV Mat, and swap the shown bitmap through setCurrent, which recycles
 * replaced results but never the original. Setting a new bitmap or mode drops the shape, so the
 * next draw lays out the image and builds a fresh shape. Undo, redo and reset move the
 * GrabCutSession index, and restoreStep reloads the matching bitmap and feature points.
 */
package com.galnovio.graphlibray.view.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfie.util.BitmapUtils;

import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Shows the bitmap fitted into the view with the shape of the current mode over it; each finished
 * touch runs the mode's BeautyJni routine on the current bitmap. Modes: 2014120802 acne, 2014120801
 * face slimming, 2014120800 eye enlarger, 2015010900 breast. Every result is saved as a step of the
 * history together with the feature points, so undo and redo restore both.
 */
public class BeautyView extends View {
    /**
     * Receives a shape's finished gesture; the keys read depend on the mode, such as cx, cy and
     * radius for acne and enlarger, or sx, sy, ex, ey and radius for slimming.
     */
    public interface ResultCallback {
        void onResult(Map<String, Object> result);
    }

    // PicBot colours, applied by the setters without arguments
    private static final int PICBOT_BORDER = Color.parseColor("#00b4ff");
    private static final int PICBOT_HIGHLIGHT = Color.parseColor("#ffffff");
    private static final int PICBOT_PRIMARY = Color.parseColor("#00b4ff");
    private static final int PICBOT_ACCENT = Color.parseColor("#ffffff");
    private static final int PICBOT_BLEND = Color.parseColor("#72000000");

    private Bitmap originalBitmap;
    /**
     * Either the same object as originalBitmap or a bitmap this view created and recycles once it
     * is replaced.
     */
    private Bitmap currentBitmap;
    private GrabCutSession history;
    private BeautyJni beautyJni;
    private BeautyShape shape;
    /**
     * Where the bitmap sits in the view and how many bitmap pixels one view pixel covers;
     * layoutImage sets both on the first draw after the shape is cleared.
     */
    private Rect imageRect;
    private float scale = 1.0F;

    private int mode = 2014120802;
    private int brushSize = 30;
    private int strength = 0;
    private boolean showOriginal = false;
    private boolean previewEnabled = false;

    /**
     * Each stays null until its setter runs, so applyStyle leaves the shape's own colour in place
     * for any colour never set.
     */
    private Integer borderColor;
    private Integer highlightColor;
    private Integer primaryColor;
    private Integer accentColor;
    private Integer blendColor;
    private Bitmap textureBitmap;

    public BeautyView(Context context) {
        super(context);
    }

    public BeautyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setOriginalBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        // Clearing the shape makes onDraw lay out the new bitmap and build a shape for its size.
        currentBitmap = bitmap;
        shape = null;
        invalidate();
    }

    public final void setHistory(GrabCutSession history) {
        this.history = history;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        shape = null;
        invalidate();
    }

    // The brush size is in view pixels; it is the radius of the shape
    public final void setBrushSize(int size) {
        brushSize = size;
        if (shape != null) {
            shape.setRadius(size);
        }
        invalidate();
    }

    public final void setBorderColor() {
        // If the shape does not exist yet, the colour is only stored; onDraw applies it through
        // applyStyle when it builds the shape.
        borderColor = PICBOT_BORDER;
        applyStyle();
    }

    public final void setHighlightColor() {
        highlightColor = PICBOT_HIGHLIGHT;
        applyStyle();
    }

    public final void setPrimaryColor() {
        primaryColor = PICBOT_PRIMARY;
        applyStyle();
    }

    public final void setAccentColor() {
        accentColor = PICBOT_ACCENT;
        applyStyle();
    }

    public final void setBlendColor() {
        blendColor = PICBOT_BLEND;
        applyStyle();
    }

    public final void resetStrength() {
        strength = 0;
    }

    public final void setTextureBitmap(Bitmap bitmap) {
        textureBitmap = bitmap;
        applyStyle();
    }

    public final void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        if (shape != null) {
            shape.setPreviewing(enabled);
        }
        invalidate();
    }

    public final void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }

    public final Bitmap getResultBitmap() {
        // May be the original itself; a returned result is recycled by setCurrent once a later
        // step, undo, redo or reset replaces it.
        return currentBitmap;
    }

    /**
     * Runs only in breast mode. The level is absolute, so the effect is always applied to the
     * bitmap of the last saved step, not to an earlier breast result.
     */
    public final void applyBreastEffect(int level) {
        if (mode != 2015010900 || shape == null || originalBitmap == null) {
            return;
        }
        strength = level;
        Map<String, Object> params = shape.getParams();
        // With a saved step, that step's bitmap is loaded again; otherwise the original is the
        // base. Breast results are never saved as steps, so repeated calls start from the same
        // base.
        Bitmap source = history != null && history.canUndo() ? history.loadBitmap() : originalBitmap;
        Mat srcMat = new Mat();
        Utils.bitmapToMat(source, srcMat);
        Mat dstMat = new Mat();
        // The centres and radii of both circles arrive in view coordinates and are converted to
        // bitmap pixels, so they rely on layoutImage having run.
        jni().breast(srcMat.i(), dstMat.i(), toImageX(params.get("bx1")), toImageY(params.get("by1")),
                toImage(params.get("r1")), toImageX(params.get("bx2")), toImageY(params.get("by2")),
                toImage(params.get("r2")), level);
        setCurrent(toBitmap(dstMat));
        dstMat.c();
        srcMat.c();
        invalidate();
    }

    public final void commitFeature() {
        if (beautyJni != null) {
            beautyJni.commitFeatureTmp();
        }
    }

    public final void undo() {
        if (history == null) {
            return;
        }
        history.undo();
        restoreStep();
    }

    public final void redo() {
        if (history == null) {
            return;
        }
        history.redo();
        restoreStep();
    }

    /**
     * Back to the original bitmap; the saved steps can no longer be redone.
     */
    public final void reset() {
        if (history != null) {
            history.setIndex(0);
        }
        if (beautyJni != null) {
            beautyJni.resetFeatureTmp();
        }
        setCurrent(originalBitmap);
        strength = 0;
        if (shape != null) {
            shape.reset();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0, and layoutImage would divide by it.
        if (originalBitmap == null || getWidth() == 0) {
            return;
        }
        if (shape == null) {
            // Order matters: the shape is built from imageRect, and applyStyle needs the shape to
            // exist before it can apply stored colours.
            layoutImage();
            shape = createShape();
            applyStyle();
        }
        canvas.drawBitmap(showOriginal ? originalBitmap : currentBitmap, null, imageRect, null);
        if (!showOriginal && shape != null) {
            shape.draw(canvas, currentBitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shape != null && !showOriginal) {
            shape.onTouch(event);
            invalidate();
        }
        // Always true, so the view keeps getting the gesture's move and up events even while
        // touches are ignored.
        return true;
    }

    // Fits the bitmap into the view, centred
    private void layoutImage() {
        // Worked example: a 2000x1000 bitmap in a 1000x1000 view gives ratios 2 and 1, so scale is
        // 2, the image is 1000x500 and imageRect is (0, 250, 1000, 750).
        int bw = originalBitmap.getWidth();
        int bh = originalBitmap.getHeight();
        float ratioW = (float) bw / (float) getWidth();
        float ratioH = (float) bh / (float) getHeight();
        // The larger ratio makes the whole bitmap fit; a bitmap smaller than the view gets a scale
        // below 1 and is drawn enlarged.
        scale = ratioW > ratioH ? ratioW : ratioH;
        int w = (int) (bw / scale);
        int h = (int) (bh / scale);
        imageRect = new Rect((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    private BeautyShape createShape() {
        BeautyShape result;
        if (mode == 2014120801) {
            result = new ArrowLineShape(getWidth(), getHeight(), brushSize, imageRect);
        } else if (mode == 2015010900) {
            result = new DualCircleCrop(getWidth(), getHeight(), brushSize, imageRect);
        } else {
            result = new MagnifierShape(getWidth(), getHeight(), brushSize, imageRect);
        }
        result.setPreviewing(previewEnabled);
        // Finished gestures of every shape go to applyResult, which ignores them in breast mode.
        result.setListener(new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                applyResult(result);
            }
        });
        return result;
    }

    private void applyStyle() {
        if (shape == null) {
            return;
        }
        if (borderColor != null) {
            shape.setColor(borderColor);
        }
        if (shape instanceof DualCircleCrop && highlightColor != null) {
            ((DualCircleCrop) shape).setHighlightColor(highlightColor);
        }
        if (shape instanceof ArrowLineShape) {
            if (primaryColor != null) {
                ((ArrowLineShape) shape).setLineColor(primaryColor);
            }
            ((ArrowLineShape) shape).setHandleBitmap(textureBitmap);
        }
        if (shape instanceof MagnifierShape) {
            if (accentColor != null) {
                ((MagnifierShape) shape).setFillColor(accentColor);
            }
            if (blendColor != null) {
                ((MagnifierShape) shape).setShadowColor(blendColor);
            }
        }
        invalidate();
    }

    /**
     * A touch result of acne, slimming or enlarger mode: runs the routine on the current bitmap
     * and saves the result as a new step.
     */
    private void applyResult(Map<String, Object> result) {
        // Breast mode is driven by applyBreastEffect with a level instead of by a touch result.
        if (mode == 2015010900 || currentBitmap == null) {
            return;
        }
        BeautyJni jni = jni();
        Mat srcMat = new Mat();
        Utils.bitmapToMat(currentBitmap, srcMat);
        Bitmap res;
        if (mode == 2014120802) {
            // Acne works in place
            jni.acne(srcMat.i(), toImageX(result.get("cx")), toImageY(result.get("cy")), toImage(result.get("radius")));
            // Acne wrote into srcMat, so the result is read back from it rather than from a second
            // Mat.
            res = toBitmap(srcMat);
        } else {
            Mat dstMat = new Mat();
            if (mode == 2014120801) {
                jni.slimming(srcMat.i(), dstMat.i(), toImageX(result.get("sx")), toImageY(result.get("sy")),
                        toImageX(result.get("ex")), toImageY(result.get("ey")), toImage(result.get("radius")));
            } else {
                jni.enlarger(srcMat.i(), dstMat.i(), toImageX(result.get("cx")), toImageY(result.get("cy")),
                        toImage(result.get("radius")));
            }
            res = toBitmap(dstMat);
            dstMat.c();
        }
        srcMat.c();
        setCurrent(res);
        if (history != null) {
            // The step stores the result and then the feature points from BeautyJni; restoreStep
            // later reads them back with readLandmarks.
            history.saveResults(res, null, null);
            history.writeLandmarks(jni.getFeatureTmp());
        }
        invalidate();
    }

    // Shows the bitmap and feature points of the history's current step, or the original at step 0
    private void restoreStep() {
        // When canUndo is false the index is at the original, so the original is shown and the
        // feature points are cleared.
        if (history.canUndo()) {
            setCurrent(history.loadBitmap());
            jni().setFeatureTmp(history.readLandmarks());
        } else {
            setCurrent(originalBitmap);
            jni().resetFeatureTmp();
        }
        invalidate();
    }

    private void setCurrent(Bitmap bitmap) {
        // The original is never recycled, nor is a bitmap that is passed in again; for example,
        // reset while already at the original leaves it alone.
        if (currentBitmap != originalBitmap && currentBitmap != bitmap) {
            BitmapUtils.recycleBitmap(currentBitmap);
        }
        currentBitmap = bitmap;
    }

    private BeautyJni jni() {
        if (beautyJni == null) {
            beautyJni = new BeautyJni();
        }
        return beautyJni;
    }

    private static Bitmap toBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.h(), mat.g(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    // View lengths and points to bitmap pixels
    private int toImage(Object value) {
        // Example: with scale 2, a 30 view-pixel radius becomes 60 bitmap pixels; the cast
        // truncates toward zero, and the value must be a Number.
        return (int) (((Number) value).floatValue() * scale);
    }

    private int toImageX(Object value) {
        // Example: with imageRect.left 0 and scale 2, view x 500 maps to 1000; a touch left of the
        // image gives a negative x.
        return (int) ((((Number) value).floatValue() - imageRect.left) * scale);
    }

    private int toImageY(Object value) {
        // Example: with imageRect.top 250 and scale 2, view y 400 maps to (400 - 250) * 2 = 300.
        return (int) ((((Number) value).floatValue() - imageRect.top) * scale);
    }
}
