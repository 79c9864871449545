/*
 * Models one bitmap item on a canvas that can be moved, rotated and scaled, and draws it with a
 * border and optional corner and scale icons. Pivot, scale and rotation are the source state:
 * setTransform derives an unrotated box from them, and draw rotates that box about the pivot
 * through the shared matrix. Hit tests map points through the matrix the last draw built, and the
 * icon hit rectangles are also recorded during draw, so hits track what was last drawn.
 * Brightness, hue, saturation and contrast setters rebuild a color filter on the bitmap paint, and
 * parceling carries the geometry and label but not the bitmap.
 */
package com.galnovio.wonderfie.view.multiview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;

public class PinchWidget implements Parcelable {

    /**
     * Rebuilds an item through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<PinchWidget> CREATOR = new Creator<PinchWidget>() {
        @Override
        public PinchWidget[] newArray(int size) {
            return new PinchWidget[size];
        }

        @Override
        public PinchWidget createFromParcel(Parcel in) {
            return new PinchWidget(in);
        }
    };

    /**
     * Center of the item in view coordinates; resize treats a zero coordinate as not yet placed.
     */
    float pivotX = 0, pivotY = 0;

    float scale = 1, baseScale;

    /**
     * Kept in radians: pinchTo adds atan2 results and applyCanvasTransform converts to degrees.
     */
    float rotation = 0;

    boolean selected = false;


    /**
     * Unrotated box around the pivot, derived by setTransform; rotation is applied only through
     * the matrix when drawing and hit testing.
     */
    float left, top, right, bottom;

    int selectedColor = Color.parseColor("#ff9000");
    int normalColor = Color.WHITE;

    /**
     * Anchor codes follow drawIcon: 3 puts the corner icon at top-right, 4 puts the scale icon at
     * bottom-right.
     */
    int cornerIconAnchor = 3;
    int scaleIconAnchor = 4;

    private boolean cornerIconVisible = true;

    Bitmap bitmap;
    Bitmap scaleIcon;
    Bitmap cornerIcon;


    int iconWidth, iconHeight;

    int scaleIconWidth, scaleIconHeight;

    /**
     * Icon hit rectangles in unrotated coordinates, written by drawIcon each time a selected item
     * is drawn.
     */
    float cornerIconLeft, cornerIconRight, cornerIconTop, cornerIconBottom;

    float scaleIconLeft, scaleIconRight, scaleIconTop, scaleIconBottom;

    /**
     * First touch of a pinch, used as the scaling reference; zero means not yet recorded.
     */
    float pinchStartX, pinchStartY;

    Paint borderPaint;

    /**
     * Set in applyCanvasTransform on every draw, then reused by isPointInside and hitTestBitmap.
     */
    Matrix matrix = new Matrix();

    private boolean locked = false;

    private Paint bitmapPaint;


    /**
     * 127 is the neutral value for each: brightness offset 0, hue angle 0, saturation factor 1.0,
     * contrast factor (127+128)/256 ≈ 0.996.
     */
    private int brightness = 127;
    private int hue = 127;
    private int saturation = 127;
    private int contrast = 127;
    int viewWidth;
    int viewHeight;

    public PinchWidget() {
        initPaints();
    }

    /**
     * Leaves the bitmap null, so draw returns early until setBitmap is called.
     */
    public PinchWidget(Parcel in) {
        readFromParcel(in);
    }

    public PinchWidget(Bitmap bitmap) {
        this();
        setBitmap(bitmap);
    }

    /**
     * Null checks let readFromParcel call this again without replacing existing paints.
     */
    private void initPaints() {
        if (borderPaint == null) {
            int radius = CommonUtils.dpToPx(WFApp.getInstance(), 1.2f);
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // The border rectangle sits 1.2dp outside the box and the stroke is centered on it, so
            // a width of twice that reaches inward exactly to the bitmap edge.
            borderPaint.setStrokeWidth(radius * 2);
        }

        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
        }
    }

    /**
     * A zero pivot coordinate falls back to the view center, e.g. a 1080x1920 view gives pivot
     * (540, 960); the box is then rebuilt with the current scale and rotation.
     */
    public final void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        float pivotX = this.pivotX, pivotY = this.pivotY;
        if (pivotX == 0) pivotX = viewWidth * 0.5f;
        if (pivotY == 0) pivotY = viewHeight * 0.5f;
        AppLog.info(getClass(), "mScaleFactor:" + scale);
        setTransform(pivotX, pivotY, scale, scale, rotation);
    }

    /**
     * Only records the size; unlike resize it does not recompute the box.
     */
    public final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public final void select() {
        selected = true;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * The dot and cross products of the begin and end vectors from the pivot give the signed turn
     * angle, e.g. pivot (0,0), begin (10,0), end (0,10): cos 0, sin -100, atan2 -π/2, negated to
     * +π/2 added to rotation.
     */
    public final void pinchTo(float pinchBeginX, float pinchBeginY, float pinchEndX, float pinchEndY) {
        float vector1x = pinchBeginX - pivotX, vector1y = pinchBeginY - pivotY;
        float vector2x = pinchEndX - pivotX, vector2y = pinchEndY - pivotY;
        float cosRotation = vector1x * vector2x + vector1y * vector2y;
        float sinRotation = vector2x * vector1y - vector1x * vector2y;
        float rotation = -(float) (Math.atan2(sinRotation, cosRotation));
        this.rotation += rotation;

        // The first pinch point is remembered as the reference for scaling
        if (pinchStartX == 0) {
            pinchStartX = pinchBeginX;
            pinchStartY = pinchBeginY;
        }
        float lastX = pinchStartX, lastY = pinchStartY;
        float dsLast = distance(pivotX, pivotY, lastX, lastY);
        float ds = distance(pivotX, pivotY, pinchEndX, pinchEndY);
        float dS0 = distance(pivotX, pivotY, pinchStartX, pinchStartY);

        // dsLast and dS0 are both the pivot-to-start distance, so this is relative growth: start
        // 100 px from the pivot, end 150 px gives 0.5 and scale becomes baseScale × 1.5.
        float scaleChange = (ds - dsLast) / dS0;
        scale = baseScale + baseScale * scaleChange;

        // Same lower bound setTransform enforces, so scale never drops below 0.3.
        if (scale < 0.3) scale = 0.3f;
        setTransform(pivotX, pivotY, scale, scale, this.rotation);
    }

    /**
     * Needed after setScale, setRotation or the pivot setters, which only store fields without
     * updating the box.
     */
    public final void refresh() {
        setTransform(pivotX, pivotY, scale, scale, rotation);
    }

    /**
     * With willAlterPivot the current pivot is kept; otherwise the source's point becomes the
     * pivot. Always returns true.
     */
    public boolean transformFrom(PinchGestureController.TransformSource from, int changeCase, boolean willAlterPivot) {
        float pivotX = from.getX(), pivotY = from.getY();
        if (willAlterPivot) {
            pivotX = this.pivotX;
            pivotY = this.pivotY;
        }
        // Bit 2 selects separate x and y scale factors
        setTransform(pivotX, pivotY, ((changeCase & 2) != 0 ? from.getScaleX() : from.getScale()), ((changeCase & 2) != 0 ? from.getScaleY() : from.getScale()), from.getAngle());
        return true;
    }

    /**
     * Both factors are clamped to 0.3, but only xScale is stored in scale, so yScale affects just
     * the box height. Requires a non-null bitmap.
     */
    protected boolean setTransform(float pivotX, float pivotY, float xScale, float yScale, float rotation) {
        if (xScale < 0.3) xScale = 0.3f;
        if (yScale < 0.3) yScale = 0.3f;
        // Integer halving happens before scaling: a 200x100 bitmap at scale 1.5 with pivot
        // (300,400) gives a box from (150,325) to (450,475); a 101-wide bitmap halves to 50.
        float halfWidth = bitmap.getWidth() / 2 * xScale;
        float halfHeight = bitmap.getHeight() / 2 * yScale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.scale = xScale;
        this.rotation = rotation;
        left = pivotX - halfWidth;
        top = pivotY - halfHeight;
        right = pivotX + halfWidth;
        bottom = pivotY + halfHeight;
        return true;
    }


    private static float distance(float x1, float y1, float x2, float y2) {
        float dstance = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        dstance = (float) Math.sqrt(dstance);
        return dstance;
    }


    /**
     * A locked item only counts hits on opaque pixels; an unlocked one accepts anywhere inside its
     * rotated box.
     */
    public boolean containsPoint(float x, float y) {
        if (locked) {
            return hitTestBitmap(left, top, x, y);
        } else {
            return isPointInside(left, top, right, bottom, x, y);
        }
    }


    // Only counts a hit on a non-transparent pixel of the bitmap
    private boolean hitTestBitmap(float left, float top, float x, float y) {
        // Any point outside the rotated box is rejected before pixel lookup; a missing bitmap then
        // counts as a hit.
        if (isPointInside(this.left, this.top, this.right, this.bottom, x, y)) {
            if (bitmap == null) {
                return true;
            }
            int alpha;
            try {
                float[] pts = new float[]{x, y};
                // Inverting the draw matrix undoes the rotation, then subtracting the box origin
                // and dividing by scale gives the bitmap pixel.
                Matrix vm = new Matrix();
                matrix.invert(vm);
                vm.mapPoints(pts);
                int xLocked = (int) ((pts[0] - left) / scale);
                int yLocked = (int) ((pts[1] - top) / scale);
                int color = bitmap.getPixel(xLocked, yLocked);
                alpha = Color.alpha(color);

            } catch (Exception e) {
                return true;
            }
            return alpha > 0;
        } else {
            return false;
        }
    }


    /**
     * Maps the four corners through the last draw's matrix, so the test follows the rotated
     * outline rather than the axis-aligned box.
     */
    private boolean isPointInside(float aleft, float atop, float aright, float abottom, float px, float py) {
        float[] pts = new float[]{px, py};
        float[] angle0 = new float[]{aleft, atop};
        matrix.mapPoints(angle0);
        float[] angle1 = new float[]{aright, atop};
        matrix.mapPoints(angle1);
        float[] angle2 = new float[]{aright, abottom};
        matrix.mapPoints(angle2);
        float[] angle3 = new float[]{aleft, abottom};
        matrix.mapPoints(angle3);

        return quadContains(angle0, angle1, angle2, angle3, pts);
    }

    // The point is inside when the four triangles it forms with the edges add up to the quad's area
    private boolean quadContains(float[] a, float[] b, float[] c, float[] d, float[] pts) {
        double areas = area(a, b, pts) + area(b, c, pts) + area(c, d, pts) + area(d, a, pts);
        double areaQuad = area(a, b, c) + area(c, d, a);
        AppLog.info(getClass(), areas + "," + areaQuad);
        // A tolerance of 2 square pixels absorbs float rounding; for a 10x10 square the center
        // gives four triangles of 25 summing to 100, while an outside point sums to more.
        return Math.abs(areas - areaQuad) < 2;
    }

    private static double area(float[] a, float[] b, float[] c) {
        // Half the absolute cross product, e.g. (0,0), (10,0), (0,10) gives 50.
        return Math.abs((a[0] * b[1] + b[0] * c[1] + c[0] * a[1] - b[0] * a[1] - c[0] * b[1] - a[0] * c[1]) / 2.0);
    }


    /**
     * Uses the rectangle saved by the last drawIcon, so it only matches once a selected, visible
     * icon has been drawn.
     */
    public boolean hitCornerIcon(float x, float y) {
        if (selected && cornerIconVisible && null != cornerIcon) {
            return isPointInside(cornerIconLeft, cornerIconTop, cornerIconRight, cornerIconBottom, x, y);
        }
        return false;
    }

    public final boolean hitScaleIcon(float x, float y) {
        if (selected && null != scaleIcon) {
            return isPointInside(scaleIconLeft, scaleIconTop, scaleIconRight, scaleIconBottom, x, y);
        }
        return false;
    }


    /**
     * The radius is recomputed per frame to pad the border by the same 1.2dp used for the stroke
     * width.
     */
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        applyCanvasTransform(canvas);
        int radius = CommonUtils.dpToPx(WFApp.getInstance(), 1.2f);
        Rect dstRect = new Rect((int) (left - radius), (int) (top - radius), (int) (right + radius), (int) (bottom + radius));
        if (selected) {
            borderPaint.setColor(selectedColor);
        } else {
            borderPaint.setColor(normalColor);
        }
        canvas.drawRect(dstRect, borderPaint);
        Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect rectDst = new Rect((int) left, (int) top, (int) right, (int) bottom);
        canvas.drawBitmap(bitmap, rectSrc, rectDst, bitmapPaint);
        drawCornerIcon(canvas);
        drawScaleIcon(canvas);
        // Pairs with the save in applyCanvasTransform so the rotation does not leak into later
        // drawing.
        canvas.restore();
    }


    /**
     * Rotates about the pivot after converting radians to degrees, e.g. π/2 becomes 90;
     * canvas.setMatrix replaces the canvas matrix rather than combining with it.
     */
    protected final void applyCanvasTransform(Canvas canvas) {
        float centerX = (right + left) / 2;
        float centerY = (bottom + top) / 2;
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.save();
        matrix.setTranslate(centerX, centerY);
        matrix.setRotate((rotation * 180) / (float) Math.PI, pivotX, pivotY);
        canvas.setMatrix(matrix);
    }

    protected void drawCornerIcon(Canvas canvas) {
        if (cornerIconVisible)
            drawIcon(canvas, cornerIcon, cornerIconAnchor, 1);
    }

    protected final void drawScaleIcon(Canvas canvas) {
        drawIcon(canvas, scaleIcon, scaleIconAnchor, 2);
    }

    // anchor: 1 top-left, 2 bottom-left, 3 top-right, 4 bottom-right
    private void drawIcon(Canvas canvas, Bitmap icon, int anchor, int iconType) {
        // Icons draw only on a selected item, and an unknown anchor falls back to top-right
        // through the default case.
        if (selected && icon != null) {
            float centerX, centerY;
            switch (anchor) {
                case 1:
                    centerX = left;
                    centerY = top;
                    break;
                case 2:
                    centerX = left;
                    centerY = bottom;
                    break;
                case 3:
                default:
                    centerX = right;
                    centerY = top;
                    break;
                case 4:
                    centerX = right;
                    centerY = bottom;
                    break;
            }
            // The icon is centered on the chosen corner with integer half sizes, and the same
            // rectangle is saved for hit testing by iconType: 1 for the corner icon, otherwise the
            // scale icon.
            float _left = centerX - (iconWidth / 2);
            float _top = centerY - (iconHeight / 2);
            float _right = centerX + (iconWidth / 2);
            float _bottom = centerY + (iconHeight / 2);

            if (iconType == 1) {
                cornerIconLeft = _left;
                cornerIconTop = _top;
                cornerIconRight = _right;
                cornerIconBottom = _bottom;
            } else {
                scaleIconLeft = _left;
                scaleIconTop = _top;
                scaleIconRight = _right;
                scaleIconBottom = _bottom;
            }
            Rect rectSrc = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            Rect rectDst = new Rect((int) _left, (int) _top, (int) _right, (int) _bottom);
            canvas.drawBitmap(icon, rectSrc, rectDst, null);
        }
    }

    private void updateColorFilter() {
        // Brightness shifts R, G and B by value minus 127, e.g. 200 adds 73 to each channel.
        final int bOffset = this.brightness - 127;
        ColorMatrix bMatrix = new ColorMatrix();
        bMatrix.set(new float[]{1, 0, 0, 0, bOffset, 0, 1, 0, 0, bOffset, 0, 0, 1, 0, bOffset, 0, 0, 0, 1, 0});

        int hOffset = this.hue;
        // Hue 127 gives 0 degrees; 254 gives 127/15.875 = 8, then 8/127 × 180 ≈ 11.3 degrees,
        // applied about all three color axes.
        float hValue = (hOffset - 127.0f) / 15.875f / 127.0f * 180;
        ColorMatrix hMatrix = new ColorMatrix();
        ColorMatrix axisMatrix = new ColorMatrix();
        hMatrix.setRotate(0, hValue);
        axisMatrix.setRotate(1, hValue);
        hMatrix.postConcat(axisMatrix);
        axisMatrix.setRotate(2, hValue);
        hMatrix.postConcat(axisMatrix);

        // Saturation 0 turns the bitmap gray and 254 doubles saturation.
        float sValue = this.saturation / 127.f;
        ColorMatrix sMatrix = new ColorMatrix();
        sMatrix.setSaturation(sValue);

        // Contrast scales RGB with no offset: 255 gives 383/256 ≈ 1.50.
        float cValue = (float) ((this.contrast + 128) / 256.0);
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.set(new float[]{cValue, 0, 0, 0, 0, 0, cValue, 0, 0, 0, 0, 0, cValue, 0, 0, 0, 0, 0, 1, 0});

        ColorMatrix mergeSource = new ColorMatrix();

        // Combined in the order brightness, saturation, hue, contrast.
        mergeSource.postConcat(bMatrix);
        mergeSource.postConcat(sMatrix);
        mergeSource.postConcat(hMatrix);
        mergeSource.postConcat(cMatrix);

        if (bitmapPaint != null) bitmapPaint.setColorFilter(new ColorMatrixColorFilter(mergeSource));
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getLeft() {
        return left;
    }

    public final void setLeft(float left) {
        this.left = left;
    }

    public float getRight() {
        return right;
    }

    public final void setRight(float right) {
        this.right = right;
    }

    public float getTop() {
        return top;
    }

    public final void setTop(float top) {
        this.top = top;
    }

    public float getBottom() {
        return bottom;
    }

    public final void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Recycles the previous bitmap, so callers must not keep using it; the box is not recomputed
     * until resize, refresh or a transform call.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            System.gc();
            System.runFinalization();
        }
        this.bitmap = bitmap;
    }

    public Bitmap getCornerIcon() {
        return cornerIcon;
    }

    public void setCornerIcon(Bitmap cornerIcon) {
        this.cornerIcon = cornerIcon;
    }

    public void setIconWidth(int w) {
        this.iconWidth = w;
    }

    public void setIconHeight(int h) {
        this.iconHeight = h;
    }

    public final void setNormalColorTransparent() {
        this.normalColor = Color.TRANSPARENT;
    }

    public void setCornerIconVisible(boolean cornerIconVisible) {
        this.cornerIconVisible = cornerIconVisible;
    }

    /**
     * Switches containsPoint to the per-pixel alpha test.
     */
    public final void lock() {
        locked = true;
    }

    public final void dimBitmap() {
        // Alpha 0x80 is 128 of 255, drawing the bitmap at about half opacity.
        if (null != bitmapPaint)
            bitmapPaint.setAlpha(0x80);
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * Each color setter rebuilds the whole filter from all four current values.
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
        updateColorFilter();
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        updateColorFilter();
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        updateColorFilter();
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        updateColorFilter();
    }

    String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Reads view size, pivot, rotation, scale, right, bottom, left, top and label, in exactly the
     * order writeToParcel writes them; the bitmap is not restored.
     */
    public void readFromParcel(Parcel source) {
        initPaints();
        viewWidth = source.readInt();
        viewHeight = source.readInt();

        pivotX = source.readFloat();
        pivotY = source.readFloat();
        rotation = source.readFloat();
        scale = source.readFloat();
        right = source.readFloat();
        bottom = source.readFloat();
        left = source.readFloat();
        top = source.readFloat();
        label = source.readString();
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Any field added here must be read at the same position in readFromParcel.
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);

        dest.writeFloat(pivotX);
        dest.writeFloat(pivotY);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeString(label);
    }
}
