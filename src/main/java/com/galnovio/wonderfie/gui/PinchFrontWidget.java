/*
 * Draws a bitmap layer as an axis-aligned rectangle around a centre point, rotated about that
 * centre, with an optional orange selection frame and a corner icon on its top-right corner.
 * Gesture input reaches it through transformFrom, which calls setTransform to recompute the
 * centre, scale, rotation and the four bound edges from the bitmap's half size. draw saves the
 * rotated canvas matrix, and containsPoint and hitCornerIcon map the rectangle corners through
 * that matrix to hit-test touches in canvas coordinates. This means at least one draw has to come
 * before any hit test. The brightness, hue, saturation and contrast values each range around a
 * neutral 127 and are combined into one color filter on the bitmap paint.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfie.view.multiview.PinchGestureController;

public class PinchFrontWidget extends PinchWidget {
    /**
     * Unrotated bounds of the bitmap in canvas coordinates, centred on centerX and centerY;
     * rotation is applied only while drawing and hit-testing.
     */
    private float left2;
    private float top2;
    private float right2;
    private float bottom2;
    /**
     * Canvas matrix captured during the last draw. It stays null until draw has run with a bitmap
     * set.
     */
    Matrix matrix2;
    private float centerX = 0;
    private float centerY = 0;
    private float scale = 1.0f;
    private float rotation2 = 0;
    private Bitmap bitmap2;
    private Paint bitmapPaint2;
    private Paint borderPaint2;
    /**
     * The four adjustment values treat 127 as neutral: 127 gives no brightness offset, a hue shift
     * of 0 and saturation 1.0, while contrast at 127 gives a scale of about 0.996.
     */
    private int brightness2 = 127;
    private int hue2 = 127;
    private int saturation2 = 127;
    private int contrast2 = 127;
    Bitmap cornerIcon;
    private boolean cornerIconVisible = true;
    private boolean frameVisible = true;
    int iconWidth;
    int iconHeight;
    private String label2 = "";

    public PinchFrontWidget() {
        bitmapPaint2 = new Paint();
        bitmapPaint2.setAntiAlias(true);
    }

    @Override
    public final boolean transformFrom(PinchGestureController.TransformSource editor, int type, boolean isLayer) {
        // When moving a whole layer, the widget keeps its own centre and takes only the scale and
        // angle from the gesture.
        float x = editor.getX();
        float y = editor.getY();
        if (isLayer) {
            x = centerX;
            y = centerY;
        }
        // flag 2 selects separate x and y scale factors
        return setTransform(x, y, (type & 2) != 0 ? editor.getScaleX() : editor.getScale(), (type & 2) != 0 ? editor.getScaleY() : editor.getScale(), editor.getAngle());
    }

    @Override
    protected final boolean setTransform(float centerX, float centerY, float scaleX, float scaleY, float rotation) {
        // A bitmap must be set before this runs, because its size is read directly. Integer
        // halving drops the odd pixel, so a 201px-wide bitmap counts as 100 per side.
        int bitmapWidth = bitmap2.getWidth() / 2;
        int bitmapHeight = bitmap2.getHeight() / 2;

        // Example: a 200x100 bitmap at scale 1.5 centred on (300, 400) gives left 150, top 325,
        // right 450 and bottom 475.
        float halfWidth = bitmapWidth * scaleX;
        float halfHeight = bitmapHeight * scaleY;

        this.centerX = centerX;
        this.centerY = centerY;
        // Only scaleX is kept as the widget's scale, so after a non-uniform scale getScale and
        // setBitmap work from the x factor alone.
        this.scale = scaleX;
        this.rotation2 = rotation;

        this.left2 = centerX - halfWidth;
        this.top2 = centerY - halfHeight;
        this.right2 = centerX + halfWidth;
        this.bottom2 = centerY + halfHeight;

        return true;
    }

    @Override
    public final boolean containsPoint(float x2, float y2) {
        // Corners are mapped through the matrix saved by the last draw, so this needs a prior
        // draw, and the point must be in that canvas's coordinates.
        float[] point = new float[]{x2, y2};
        float[] LT = new float[]{left2, top2};
        matrix2.mapPoints(LT);
        float[] RT = new float[]{right2, top2};
        matrix2.mapPoints(RT);
        float[] RB = new float[]{right2, bottom2};
        matrix2.mapPoints(RB);
        float[] LB = new float[]{left2, bottom2};
        matrix2.mapPoints(LB);

        return quadContains(LT, RT, RB, LB, point);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (bitmap2 == null) return;

        // The pivot is the middle of the current bounds, which equals the stored centre after
        // setTransform. The rotation is in radians and is converted to degrees for Canvas.rotate.
        float pX = (this.right2 + this.left2) / 2;
        float pY = (this.bottom2 + this.top2) / 2;

        canvas.save();

        canvas.translate(pX, pY);
        canvas.rotate(rotation2 * 180 / (float) Math.PI);
        canvas.translate(-pX, -pY);

        // The matrix is captured after the rotation and before any drawing. containsPoint and
        // hitCornerIcon use it to map corners into the same space as touch points.
        matrix2 = canvas.getMatrix();

        int borderS = CommonUtils.dpToPx(WFApp.getInstance(), 2);

        // The border paint is made once, on the first draw, with a stroke of 2dp.
        if (borderPaint2 == null) {
            borderPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

            borderPaint2.setAntiAlias(true);
            borderPaint2.setDither(true);
            borderPaint2.setFilterBitmap(true);
            borderPaint2.setStyle(Paint.Style.STROKE);
            borderPaint2.setStrokeWidth(borderS);
        }

        if (isSelected() && frameVisible) {
            // The selection frame sits one stroke width outside the bitmap bounds, so it does not
            // cover the image edge.
            Rect dstF = new Rect(
                    (int) left2 - borderS,
                    (int) top2 - borderS,
                    (int) right2 + borderS,
                    (int) bottom2 + borderS);
            borderPaint2.setColor(Color.parseColor("#ff9000"));
            canvas.drawRect(dstF, borderPaint2);
        }

        Rect src = new Rect(0,
                0,
                bitmap2.getWidth(),
                bitmap2.getHeight());
        Rect dst = new Rect(
                (int) left2,
                (int) top2,
                (int) right2,
                (int) bottom2);

        // The whole bitmap is stretched into the bounds, truncated to whole pixels, using the
        // paint that carries the current color filter.
        canvas.drawBitmap(bitmap2, src, dst, bitmapPaint2);
        // The corner icon is drawn before the restore, so it rotates with the layer.
        drawCornerIcon(canvas);
        canvas.restore();
    }

    @Override
    protected final void drawCornerIcon(Canvas canvas) {
        if (isSelected() && cornerIconVisible && cornerIcon != null) {
            // A width or height of zero means none was set, so the icon's own pixel size is used
            // and then kept.
            if (iconWidth == 0) {
                iconWidth = cornerIcon.getWidth();
            }
            if (iconHeight == 0) {
                iconHeight = cornerIcon.getHeight();
            }
            // icon is centered on the top-right corner
            Rect dst = new Rect(
                    (int) (right2 - iconWidth / 2),
                    (int) (top2 - iconHeight / 2),
                    (int) (right2 + iconWidth / 2),
                    (int) (top2 + iconHeight / 2));
            Rect src = new Rect(0,
                    0,
                    cornerIcon.getWidth(),
                    cornerIcon.getHeight());
            canvas.drawBitmap(cornerIcon, src, dst, null);
        }
    }

    @Override
    public final boolean hitCornerIcon(float x, float y) {
        if (isSelected() && cornerIconVisible && cornerIcon != null) {
            // The icon square is rebuilt the same way drawCornerIcon places it, then mapped
            // through the saved matrix so rotation is taken into account.
            float newLeft = right2 - iconWidth / 2;
            float newTop = top2 - iconHeight / 2;
            float newRight = right2 + iconWidth / 2;
            float newBottom = top2 + iconHeight / 2;

            float[] point = new float[]{x, y};
            float[] LT = new float[]{newLeft, newTop};
            matrix2.mapPoints(LT);
            float[] RT = new float[]{newRight, newTop};
            matrix2.mapPoints(RT);
            float[] RB = new float[]{newRight, newBottom};
            matrix2.mapPoints(RB);
            float[] LB = new float[]{newLeft, newBottom};
            matrix2.mapPoints(LB);
            return quadContains(LT, RT, RB, LB, point);
        } else {
            return false;
        }
    }

    // the point is inside when the four triangles to it add up to the quad's area
    private boolean quadContains(float[] LT, float[] RT, float[] RB, float[] LB, float[] target) {
        // The four triangles join the touch point to each edge. For a point inside, their areas
        // add up to the quad's area; for a point outside, they add up to more.
        double QTA = triangleArea(LT, RT, target);
        double TAR = triangleArea(RT, RB, target);
        double ARB = triangleArea(RB, LB, target);
        double RBQ = triangleArea(LB, LT, target);
        double QTAmTARmARBmRBQ = QTA + TAR + ARB + RBQ;
        // The quad's area is its two halves split along the LT to RB diagonal. The result allows a
        // difference of under 2 square pixels, to absorb float rounding near the edges.
        double quadArea = triangleArea(LT, RT, RB) + triangleArea(RB, LB, LT);
        AppLog.info(getClass(), QTAmTARmARBmRBQ + "," + quadArea);
        return Math.abs(QTAmTARmARBmRBQ - quadArea) < 2;
    }

    private static double triangleArea(float[] A, float[] B, float[] C) {
        // Shoelace formula: half the absolute cross-product sum gives the triangle's area whatever
        // the winding order.
        double n = A[0] * B[1] + B[0] * C[1] + C[0] * A[1] - B[0] * A[1] - C[0] * B[1] - A[0] * C[1];
        return Math.abs(n / 2.);
    }

    @Override
    public final void setPivotX(float centerX) {
        this.centerX = centerX;
    }

    @Override
    public final float getPivotX() {
        return this.centerX;
    }

    @Override
    public final float getPivotY() {
        return this.centerY;
    }

    @Override
    public final void setPivotY(float centerY) {
        this.centerY = centerY;
    }

    @Override
    public final float getScale() {
        return scale;
    }

    @Override
    public final void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public final float getRotation() {
        return rotation2;
    }

    @Override
    public final void setRotation(float rotation) {
        this.rotation2 = rotation;
    }

    @Override
    public final float getLeft() {
        return this.left2;
    }

    @Override
    public final float getRight() {
        return this.right2;
    }

    @Override
    public final float getTop() {
        return this.top2;
    }

    @Override
    public final float getBottom() {
        return this.bottom2;
    }

    @Override
    public final void setCornerIconVisible(boolean visible) {
        this.cornerIconVisible = visible;
    }

    @Override
    public final String getLabel() {
        return this.label2;
    }

    @Override
    public final void setLabel(String text) {
        this.label2 = text;
    }

    @Override
    public final Bitmap getBitmap() {
        return this.bitmap2;
    }

    @Override
    public final void setBitmap(Bitmap bitmap) {
        this.bitmap2 = bitmap;
        // Recomputes the bounds for the new bitmap size while keeping the current centre, scale
        // and rotation; the x scale is used for both axes.
        setTransform(centerX, centerY, scale, scale, rotation2); //update bounds
    }

    @Override
    public final Bitmap getCornerIcon() {
        return this.cornerIcon;
    }

    @Override
    public final void setCornerIcon(Bitmap cornerIcon) {
        this.cornerIcon = cornerIcon;
    }

    @Override
    public final void setIconWidth(int width) {
        this.iconWidth = width;
    }

    @Override
    public final void setIconHeight(int height) {
        this.iconHeight = height;
    }

    @Override
    public final int getBrightness() {
        return this.brightness2;
    }

    @Override
    public final void setBrightness(int brightness) {
        this.brightness2 = brightness;
        updateColorFilter();
    }

    @Override
    public final int getHue() {
        return this.hue2;
    }

    @Override
    public final void setHue(int hue) {
        this.hue2 = hue;
        updateColorFilter();
    }

    @Override
    public final int getSaturation() {
        return this.saturation2;
    }

    @Override
    public final void setSaturation(int saturation) {
        this.saturation2 = saturation;
        updateColorFilter();
    }

    @Override
    public final int getContrast() {
        return this.contrast2;
    }

    @Override
    public final void setContrast(int contrast) {
        this.contrast2 = contrast;
        updateColorFilter();
    }

    private void updateColorFilter() {
        //brightness
        float newBrightness = brightness2 - 127;
        ColorMatrix brightnessMatrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, newBrightness,
                0, 1, 0, 0, newBrightness,
                0, 0, 1, 0, newBrightness,
                0, 0, 0, 1, 0});
        //hue
        float degrees = hue2 - 127;
        // Maps the slider to a small angle: hue 254 gives 127 / 15.875 = 8, then 8 / 127 * 180 ≈
        // 11.3 degrees, so the full range covers about plus or minus 11.3 degrees.
        degrees = degrees / 15.875f / 127 * 180;
        ColorMatrix hueMatrix = new ColorMatrix();
        ColorMatrix axisMatrix = new ColorMatrix();
        // The same angle is applied about each of the three colour axes in turn and the results
        // are chained together.
        hueMatrix.setRotate(0, degrees);
        axisMatrix.setRotate(1, degrees);
        hueMatrix.postConcat(axisMatrix);
        axisMatrix.setRotate(2, degrees);
        hueMatrix.postConcat(axisMatrix);
        //saturation
        float newSaturation = saturation2 / 127f;
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(newSaturation);
        //contrast
        float newContrast = (float) ((contrast2 + 128) / (double) 256);
        ColorMatrix contrastMatrix = new ColorMatrix(new float[]{
                newContrast, 0, 0, 0, 0,
                0, newContrast, 0, 0, 0,
                0, 0, newContrast, 0, 0,
                0, 0, 0, 1, 0});

        // The matrices are chained in the order brightness, saturation, hue, contrast, and the
        // result replaces the paint's filter, so the next draw uses all four current values.
        ColorMatrix imageMatrix = new ColorMatrix();
        imageMatrix.postConcat(brightnessMatrix);
        imageMatrix.postConcat(saturationMatrix);
        imageMatrix.postConcat(hueMatrix);
        imageMatrix.postConcat(contrastMatrix);
        bitmapPaint2.setColorFilter(new ColorMatrixColorFilter(imageMatrix));
    }
}
