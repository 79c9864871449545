/*
 * Lets the user place two independent circles on the image and reads their centers and radii back
 * through getParams. layoutHandles loads the close and zoom icons and places both circles side by
 * side at the view center, sized from the image bounds. onTouch picks which circle is selected on
 * touch-down and forwards the gesture to it. The inner CircleHandle then drags the circle, resizes
 * it from its zoom icon, or hides it on a quick tap of its close icon. draw paints the unselected
 * circle first, so the selected one, with its frame and icons, lands on top.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

import java.util.HashMap;
import java.util.Map;

public final class DualCircleCrop extends BeautyShape {
    /**
     * Drag modes for a CircleHandle gesture; they are only compared with one another.
     */
    private static final int TOUCH_MODE_CLOSE = 2015010900;
    private static final int TOUCH_MODE_ZOOM = 2015010901;
    private static final int TOUCH_MODE_DRAG = 2015010902;

    /**
     * layoutHandles selects firstHandle; a touch-down may move the selection to the other circle
     * or clear it from both.
     */
    private CircleHandle firstHandle;
    private CircleHandle secondHandle;

    private Paint borderPaint;
    private Paint highlightPaint;

    private Bitmap zoomBitmap;
    private Bitmap closeBitmap;

    public DualCircleCrop(int viewWidth, int viewHeight, int radius, Rect bounds) {
        super(viewWidth, viewHeight, radius, bounds);

        int borderThickness = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);

        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.parseColor("#ff2d9d"));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(borderThickness);
        this.borderPaint.setAntiAlias(true);

        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(Color.WHITE);
        this.highlightPaint.setStyle(Paint.Style.STROKE);
        this.highlightPaint.setStrokeWidth(borderThickness);
        this.highlightPaint.setAntiAlias(true);

        layoutHandles();
    }

    @Override
    public void setColor(int color) {
        this.borderPaint.setColor(color);
    }

    public void setHighlightColor(int color) {
        this.highlightPaint.setColor(color);
    }

    /**
     * Called from the constructor and from reset. Icons are loaded only while a field is still
     * null, so a loaded icon is reused. The circle radius is one tenth of the shorter side of
     * bounds, and the two centers sit 2 × radius left and right of the view center, leaving one
     * diameter between the circles. With 600 × 800 bounds in a 1080 × 1600 view, the radius is 60
     * and the centers are (420, 800) and (660, 800).
     */
    private void layoutHandles() {
        if (this.closeBitmap == null || this.zoomBitmap == null) {
            ActivityStack.getInstance();
            BaseActivity activity = ActivityStack.getTopActivity();
            ImageLoaderWrapper loader = new ImageLoaderWrapper();
            e size = new e(
                    DeviceInfo.getActivityScreenWidth(activity),
                    DeviceInfo.getScreenHeight(activity)
            );

            if (this.closeBitmap == null) {
                int closeIcResId = WFApp.getInstance().getDrawableId("basic_ic_border_close");
                this.closeBitmap = loader.loadBitmapWithOptions(closeIcResId, size);
            }

            if (this.zoomBitmap == null) {
                int zoomIcResId = WFApp.getInstance().getDrawableId("basic_ic_border_zoom");
                this.zoomBitmap = loader.loadBitmapWithOptions(zoomIcResId, size);
            }
        }

        float radius = bounds.width() > bounds.height() ? bounds.height() / 10f : bounds.width() / 10f;
        float cy = this.viewHeight / 2f;
        float cx = this.viewWidth / 2f - radius * 2;
        // Existing handles are resized and given a fresh center object, and both are shown again,
        // so a hidden circle returns on reset; icons are attached only when a handle is created.
        if (this.firstHandle == null) {
            this.firstHandle = new CircleHandle(radius, new PointF(cx, cy));
            this.firstHandle.setIcons(this.closeBitmap, this.zoomBitmap);
        } else {
            this.firstHandle.setRadius(radius);
            this.firstHandle.setCenter(new PointF(cx, cy));
        }
        this.firstHandle.show();
        this.firstHandle.setSelected(true);

        cx = this.viewWidth / 2f + radius * 2;
        if (this.secondHandle == null) {
            this.secondHandle = new CircleHandle(radius, new PointF(cx, cy));
            this.secondHandle.setIcons(this.closeBitmap, this.zoomBitmap);
        } else {
            this.secondHandle.setRadius(radius);
            this.secondHandle.setCenter(new PointF(cx, cy));
        }
        this.secondHandle.show();
        this.secondHandle.setSelected(false);
    }

    @Override
    public void drawPreview(Canvas canvas) {
        // do nothing
    }

    @Override
    public void drawUnderlay(Canvas canvas) {
        // do nothing
    }

    @Override
    public void drawOverlay(Canvas canvas, Bitmap originalBitmap) {
        // do nothing
    }

    /**
     * Replaces the base draw, so the three empty hooks are not called from here; nothing is
     * painted while previewing.
     */
    @Override
    public void draw(Canvas canvas, Bitmap originalBitmap) {
        if (!this.previewing) {
            CircleHandle selectedHandle = this.secondHandle.isSelected() ? this.secondHandle : this.firstHandle;
            CircleHandle unselectedHandle = selectedHandle == this.firstHandle ? this.secondHandle : this.firstHandle;

            unselectedHandle.draw(canvas);
            selectedHandle.draw(canvas);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Any touch ends previewing, so draw shows the circles again.
        this.previewing = false;

        // The current selection is hit-tested first, and firstHandle is tried first when neither
        // is selected, so where the two boxes overlap the circle drawn on top wins. A hidden
        // circle can still be hit and marked selected, but isSelected reports false for it, so it
        // gets no events. A touch-down outside both clears the selection, and the rest of that
        // gesture reaches neither circle.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            CircleHandle selectedHandle = this.secondHandle.isSelected() ? this.secondHandle : this.firstHandle;
            CircleHandle unselectedHandle = selectedHandle == this.firstHandle ? this.secondHandle : this.firstHandle;
            if (selectedHandle.hitTest(event)) {
                selectedHandle.setSelected(true);
                unselectedHandle.setSelected(false);
            } else if (unselectedHandle.hitTest(event)) {
                selectedHandle.setSelected(false);
                unselectedHandle.setSelected(true);
            } else {
                selectedHandle.setSelected(false);
                unselectedHandle.setSelected(false);
            }
            // The down event is forwarded after the selection is settled, so the chosen handle
            // records its start point and picks its drag mode.
            if (this.firstHandle.isSelected()) {
                this.firstHandle.onTouch(event);
            } else if (this.secondHandle.isSelected()) {
                this.secondHandle.onTouch(event);
            }
        } else {
            // Move and up events go to whichever circle the last touch-down selected.
            if (this.firstHandle.isSelected()) {
                this.firstHandle.onTouch(event);
            } else if (this.secondHandle.isSelected()) {
                this.secondHandle.onTouch(event);
            }
        }
    }

    @Override
    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * Keys bx1/by1/r1 and bx2/by2/r2 describe the first and second circle as Floats; a hidden
     * circle keeps its center but reports radius 0.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();

        PointF center = this.firstHandle.getCenter();
        float radius = this.firstHandle.getRadius();
        params.put("bx1", center.x);
        params.put("by1", center.y);
        params.put("r1", radius);

        center = this.secondHandle.getCenter();
        radius = this.secondHandle.getRadius();
        params.put("bx2", center.x);
        params.put("by2", center.y);
        params.put("r2", radius);

        return params;
    }

    /**
     * Restores the initial layout: both circles visible at their starting size and place, with
     * firstHandle selected.
     */
    @Override
    public void reset() {
        layoutHandles();
        this.previewing = false;
    }

    /**
     * One circle with its own position, size, visibility, selection and gesture state, drawn with
     * the outer class's paints.
     */
    private final class CircleHandle {
        private float circleRadius;
        private PointF center;
        private Bitmap closeIcon;
        private Bitmap zoomIcon;

        /**
         * Side length of each icon in pixels, 25dp; the half sizes below stay 0 for a null icon,
         * which removes its touch target and narrows hitTest's box on that side.
         */
        private int iconSize;
        private float closeIconHalfW = 0;
        private float closeIconHalfH = 0;
        private float zoomIconHalfW = 0;
        private float zoomIconHalfH = 0;

        private boolean visible = true;
        private boolean selected = false;
        private int dragMode = TOUCH_MODE_DRAG;
        private PointF lastTouch = new PointF();
        private long lastTapTime;

        public CircleHandle(float radius, PointF center) {
            this.circleRadius = radius;
            this.center = center;
            this.iconSize = CommonUtils.dpToPx(WFApp.getInstance(), 25.0F);
        }

        /**
         * Sets the radius to the touch's distance from the center divided by √2, which keeps the
         * frame's corner under the finger on a diagonal drag; a touch offset of (30, 40) is 50
         * away and gives a radius of about 35.36.
         */
        private void scaleRadius(MotionEvent event) {
            // Handle circle scale
            float x = event.getX() - this.center.x;
            float y = event.getY() - this.center.y;
            float r2 = (x * x + y * y) / 2;
            this.circleRadius = (float)Math.sqrt(r2);
        }

        /**
         * Shifts the center by the finger's movement since lastTouch, then advances lastTouch so
         * the next event adds only its own step. The center object is changed in place, so an
         * object obtained from getCenter shows the new position.
         */
        private void moveCenter(MotionEvent event) {
            // move circle center
            float x = event.getX();
            float y = event.getY();
            this.center.x = this.center.x + x - this.lastTouch.x;
            this.center.y = this.center.y + y - this.lastTouch.y;

            // update position
            this.lastTouch.x = x;
            this.lastTouch.y = y;
        }

        /**
         * A hidden circle draws nothing. A selected circle also gets its square frame of side 2 ×
         * radius, with the close icon centered on the frame's top-left corner and the zoom icon on
         * its bottom-right corner.
         */
        public void draw(Canvas canvas) {
            if (!this.visible) {
                return;
            }

            // Draw circle
            canvas.drawCircle(this.center.x, this.center.y, this.circleRadius,
                    borderPaint);

            if (this.selected) {
                // Draw selection frame
                canvas.drawRect(this.center.x - this.circleRadius, this.center.y - this.circleRadius,
                        this.center.x + this.circleRadius, this.center.y + this.circleRadius, highlightPaint);

                if (this.closeIcon != null) {
                    float left = this.center.x - this.circleRadius - this.closeIconHalfW;
                    float top = this.center.y - this.circleRadius - this.closeIconHalfH;
                    float right = this.center.x - this.circleRadius + this.closeIconHalfW;
                    float bottom = this.center.y - this.circleRadius + this.closeIconHalfH;
                    canvas.drawBitmap(this.closeIcon, null, new Rect((int)left, (int)top, (int)right, (int)bottom), null);
                }

                if (this.zoomIcon != null) {
                    float left = this.center.x + this.circleRadius - this.zoomIconHalfW;
                    float top = this.center.y + this.circleRadius - this.zoomIconHalfH;
                    float right = this.center.x + this.circleRadius + this.zoomIconHalfW;
                    float bottom = this.center.y + this.circleRadius + this.zoomIconHalfH;
                    canvas.drawBitmap(this.zoomIcon, null, new Rect((int)left, (int)top, (int)right, (int)bottom), null);
                }
            }
        }

        /**
         * The action is compared unmasked, so a second finger's pointer down and up events match
         * no case.
         */
        public void onTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastTouch.x = event.getX();
                    this.lastTouch.y = event.getY();

                    // The close icon is tested first, and a hit leaves the block at once, so where
                    // the two icons overlap close wins; otherwise a zoom-icon hit selects zoom and
                    // any other touch a drag.
                    hitCheck:
                    {
                        if (this.closeIcon != null) {
                            float left = this.center.x - this.circleRadius - this.closeIconHalfW;
                            float top = this.center.y - this.circleRadius - this.closeIconHalfH;
                            float right = this.center.x - this.circleRadius + this.closeIconHalfW;
                            float bottom = this.center.y - this.circleRadius + this.closeIconHalfH;

                            if (this.lastTouch.x >= left && this.lastTouch.x <= right &&
                                    this.lastTouch.y >= top && this.lastTouch.y <= bottom) {
                                this.dragMode = TOUCH_MODE_CLOSE;
                                break hitCheck;
                            }
                        }

                        if (this.zoomIcon != null) {
                            float left = this.center.x + this.circleRadius - this.zoomIconHalfW;
                            float top = this.center.y + this.circleRadius - this.zoomIconHalfH;
                            float right = this.center.x + this.circleRadius + this.zoomIconHalfW;
                            float bottom = this.center.y + this.circleRadius + this.zoomIconHalfH;

                            if (this.lastTouch.x >= left && this.lastTouch.x <= right &&
                                    this.lastTouch.y >= top && this.lastTouch.y <= bottom) {
                                this.dragMode = TOUCH_MODE_ZOOM;
                            } else {
                                this.dragMode = TOUCH_MODE_DRAG;
                            }
                        } else {
                            this.dragMode = TOUCH_MODE_DRAG;
                        }
                    }

                    if (this.dragMode == TOUCH_MODE_CLOSE) {
                        lastTapTime = System.currentTimeMillis();
                    }
                    break;

                // Close mode moves the circle like a drag, so pressing the close icon and sliding
                // still repositions it.
                case MotionEvent.ACTION_MOVE:
                    if (this.dragMode == TOUCH_MODE_ZOOM) {
                        scaleRadius(event);
                    } else {
                        moveCenter(event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Releasing within 300 ms of the press hides the circle: pressed at t and
                    // released at t + 200 ms it disappears, while a release at t + 500 ms only
                    // ends a drag.
                    if (this.dragMode == TOUCH_MODE_CLOSE) {
                        // a quick tap on the close icon hides the circle
                        if (System.currentTimeMillis() - lastTapTime < 300L) {
                            this.visible = false;
                        } else {
                            moveCenter(event);
                        }
                    } else if (this.dragMode == TOUCH_MODE_ZOOM) {
                        scaleRadius(event);
                    } else {
                        moveCenter(event);
                    }
                    break;
            }
        }

        /**
         * The box is the circle's frame widened by half the close icon on the top and left and by
         * half the zoom icon on the bottom and right, so both icons count as hits; visibility is
         * not checked here.
         */
        public boolean hitTest(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            float left = this.center.x - this.circleRadius - this.closeIconHalfW;
            float top = this.center.y - this.circleRadius - this.closeIconHalfH;
            float right = this.center.x + this.circleRadius + this.zoomIconHalfW;
            float bottom = this.center.y + this.circleRadius + this.zoomIconHalfH;

            return x >= left && x <= right && y >= top && y <= bottom;
        }

        public void show() {
            this.visible = true;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * A hidden circle never reports as selected, whatever its flag holds.
         */
        public boolean isSelected() {
            if (!this.visible) {
                return false;
            }
            return this.selected;
        }

        public void setRadius(float radius) {
            this.circleRadius = radius;
        }

        public float getRadius() {
            if (!this.visible) {
                return 0;
            }
            return this.circleRadius;
        }

        public void setCenter(PointF center) {
            this.center = center;
        }

        public PointF getCenter() {
            return this.center;
        }

        public void setIcons(Bitmap closeIcon, Bitmap zoomIcon) {
            this.closeIcon = closeIcon;
            this.zoomIcon = zoomIcon;

            if (this.closeIcon != null) {
                this.closeIconHalfW = this.closeIconHalfH = this.iconSize / 2f;
            } else {
                this.closeIconHalfW = this.closeIconHalfH = 0;
            }

            if (this.zoomIcon != null) {
                this.zoomIconHalfW = this.zoomIconHalfH = this.iconSize / 2f;
            } else {
                this.zoomIconHalfW = this.zoomIconHalfH = 0;
            }
        }
    }
}
