/*
 * A view that draws a source bitmap with a mask bitmap over it. One finger paints into the mask;
 * two fingers pinch to zoom and pan. Touch points are turned into mask coordinates with zoom and
 * displayScale. A Stroke built by createTool for the current mode draws onto maskCanvas, which
 * wraps maskBitmap. When a stroke with a path ends, the mask goes to the GrabCutSession and
 * hasChanges is set; undo and redo call the session and then reload the mask from it. While
 * painting, onDraw adds a box at the top showing the area under the finger. onSizeChanged runs
 * once to load the bitmap and work out the fit scales.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.graphlibray.BrushDefaults;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.draw.core.Stroke;
import com.galnovio.graphlibray.view.draw.core.StrokeListener;
import com.galnovio.graphlibray.view.draw.core.Tool;
import com.galnovio.graphlibray.view.draw.history.StrokeHistory;
import com.galnovio.graphlibray.view.draw.brush.OvalTool;
import com.galnovio.graphlibray.view.draw.brush.BrushStroke;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

public class MattingView extends View {

    private StrokeListener strokeHistory;
    /**
     * Set to 1 in initPaints and not changed elsewhere in this class; attachStrokeHistory makes a
     * new history only while it is 1.
     */
    private int state;
    private Paint.Style paintStyle;
    private Rect viewRect;

    /**
     * True whenever no single-finger stroke is in progress; onDraw then skips the magnifier box.
     */
    private boolean idle;
    private boolean allowZoom;

    /**
     * 0 means no gesture, 1 means a one-finger stroke, and 2 means a pinch, which stays in force
     * until the last finger lifts.
     */
    private int touchState;

    /**
     * Last known positions of pointers 0 and 1, used to work out each pan step.
     */
    private PointF down0;
    private PointF down1;
    /**
     * The pinch center, fixed when the second finger lands and used as the zoom anchor for the
     * whole gesture.
     */
    private PointF midPoint;
    private PointF touchPoint;
    private float lastDistance;

    private int viewWidth;
    private int viewHeight;

    boolean sized;
    private Bitmap sourceBitmap;
    private ImageLoaderWrapper bitmapLoader;
    private int resourceId;
    private String url;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Bitmap pixels per view pixel at the fitted size.
     */
    private float bitmapScale = 1.0F;
    /**
     * Kept between 1 and 5 by the pinch code.
     */
    private float zoom = 1.0F;
    /**
     * Mask pixels per view pixel at the fitted size; it turns touch distances into mask distances.
     */
    private float displayScale = 1.0F;
    private boolean hasChanges = false;
    private Canvas maskCanvas = null;
    private Stroke tool = null;
    private Bitmap maskBitmap = null;
    private int bgColor = 0;
    private Paint bitmapPaint = null;

    private Paint bgPaint;
    private Paint circlePaint;
    private int magnifierWidth;
    private int magnifierHeight;
    private int magnifierOffsetX = 0;
    /**
     * 2 builds an OvalTool and 5 builds a BrushStroke.
     */
    int mode = 2;

    private int brushSize = 5;
    private int brushColor = BrushDefaults.COLOR;

    private GrabCutSession session;
    private MattingListener callback;

    public MattingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        viewRect = new Rect();
        idle = true;
        sized = false;

        this.allowZoom = true;
        this.touchState = 0;
        this.down0 = new PointF();
        this.down1 = new PointF();
        this.midPoint = new PointF();
        this.touchPoint = new PointF();

        this.maskCanvas = null;
        this.tool = null;
        this.maskBitmap = null;

        this.bgColor = 0x00000000;

        this.bitmapPaint = null;

        this.paintStyle = Paint.Style.STROKE;

        initPaints();
    }

    /**
     * Repeats the setup of the two-argument constructor; the one-argument constructor goes through
     * that one.
     */
    public MattingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        viewRect = new Rect();
        idle = true;
        sized = false;

        this.allowZoom = true;
        this.touchState = 0;
        this.down0 = new PointF();
        this.down1 = new PointF();
        this.midPoint = new PointF();
        this.touchPoint = new PointF();

        this.maskCanvas = null;
        this.tool = null;
        this.maskBitmap = null;

        this.bgColor = 0x00000000;

        this.bitmapPaint = null;

        this.paintStyle = Paint.Style.STROKE;

        initPaints();
    }

    public MattingView(Context context) {
        this(context, null);
    }

    private void initPaints() {
        this.maskCanvas = new Canvas();

        this.bitmapPaint = new Paint(Paint.DITHER_FLAG);
        this.mode = 2;
        // A tool is made here so that one exists before the first touch.
        this.state = 1;

        this.bgPaint = new Paint();
        this.bgPaint.setColor(0xFFFFFFFF);

        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setColor(0xFFFFFFFF);
        this.circlePaint.setStyle(Paint.Style.STROKE);

        createTool();
    }

    /**
     * Needs at least two pointers in the event.
     */
    private void recordPointers(MotionEvent event) {
        this.down0.set(event.getX(0), event.getY(0));
        this.down1.set(event.getX(1), event.getY(1));
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch point is taken relative to the image's current top-left corner, not the
        // view's.
        float touchX = event.getX() - viewRect.left;
        float touchY = event.getY() - viewRect.top;
        touchPoint.set(touchX, touchY);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchState = 1;
                // The canvas is pointed at maskBitmap on every stroke, because reloadMask can
                // replace that bitmap.
                maskCanvas.setBitmap(maskBitmap);
                // A new tool per stroke picks up the current mode, brush size and zoom.
                createTool();

                // View to mask coordinates: with zoom 2 and displayScale 1.5, a touch 400 px into
                // the image maps to 400 / 2 * 1.5 = 300 mask pixels.
                tool.touchDown(
                        touchX / zoom * displayScale,
                        touchY / zoom * displayScale);
                idle = false;
                if (callback != null) callback.onTouchStarted();
                invalidate();
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger hides the magnifier. It also stops painting for the rest of the
                // gesture, since touchState leaves 1.
                idle = true;
                if (allowZoom) {
                    touchState = 2;
                    recordPointers(event);
                    PointF mid = midPoint;
                    mid.set(
                            (event.getX(0) + event.getX(1)) / 2.0f,
                            (event.getY(0) + event.getY(1)) / 2.0f);
                    lastDistance = spacing(event);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (touchState == 1) {
                    tool.touchMove(
                            touchX / zoom * displayScale,
                            touchY / zoom * displayScale);

                    if (mode == 2 || mode == 5) {
                        tool.draw(maskCanvas);
                    }
                } else if (touchState == 2 && event.getPointerCount() > 1) {
                    float newDistance = spacing(event);
                    // The zoom follows the ratio of finger spacing since the last move, then is
                    // clamped to 1..5.
                    zoom *= newDistance / lastDistance;

                    if (zoom < 1.0f) zoom = 1.0f;
                    if (zoom > 5.0f) zoom = 5.0f;

                    float newWidth = (float)bitmapWidth * zoom / bitmapScale;
                    float newHeight = (float)bitmapHeight * zoom / bitmapScale;
                    // The pinch center keeps the same fraction across the image. With viewRect
                    // from 0 to 1000 and the center at 250, scaleX is 0.25; at a new width of 2000
                    // the rect spans -250 to 1750.
                    float scaleX = (midPoint.x - viewRect.left) / (float)viewRect.width();
                    float scaleY = (midPoint.y - viewRect.top) / (float)viewRect.height();
                    int left = (int)(midPoint.x - scaleX * newWidth);
                    int top = (int)(midPoint.y - scaleY * newHeight);
                    int right = (int)(midPoint.x + (newWidth - scaleX * newWidth));
                    int bottom = (int)(midPoint.y + (newHeight - scaleY * newHeight));

                    PointF p0 = new PointF(event.getX(0), event.getY(0));
                    PointF p1 = new PointF(event.getX(1), event.getY(1));
                    int dx0 = (int)(p0.x - down0.x);
                    int dx1 = (int)(p1.x - down1.x);
                    // If the two fingers move in opposite directions on an axis, the gesture is a
                    // pinch on that axis and there is no pan.
                    if (dx1 * dx0 < 0) {
                        dx0 = 0;
                    }

                    int dy0 = (int)(p0.y - down0.y);
                    int dy1 = (int)(p1.y - down1.y);
                    if (dy1 * dy0 < 0) {
                        dy0 = 0;
                    }

                    recordPointers(event);

                    int newLeft, newRight, newTop, newBottom;

                    // An image wider than the view is shifted and then pushed back so no gap
                    // shows. With left -250, right 1750, a view 1080 wide and dx0 of +300, newLeft
                    // would be 50, so the rect becomes 0 to 2000. A narrower image is centered
                    // instead.
                    if (right - left > viewWidth) {
                        newLeft = left + dx0;
                        newRight = right + dx0;
                        if (newLeft > 0) {
                            newRight -= newLeft;
                            newLeft = 0;
                        }
                        if (newRight < viewWidth) {
                            newLeft = newLeft + (viewWidth - newRight);
                            newRight = viewWidth;
                        }
                    } else {
                        newLeft = (viewWidth - (right - left)) / 2;
                        newRight = viewWidth - newLeft;
                    }

                    if (bottom - top > viewHeight) {
                        newTop = top + dy0;
                        newBottom = bottom + dy0;
                        if (newTop > 0) {
                            newBottom -= newTop;
                            newTop = 0;
                        }
                        if (newBottom < viewHeight) {
                            newTop = newTop + (viewHeight - newBottom);
                            newBottom = viewHeight;
                        }
                    } else {
                        newTop = (viewHeight - (bottom - top)) / 2;
                        newBottom = viewHeight - newTop;
                    }

                    viewRect.left   = newLeft;
                    viewRect.top    = newTop;
                    viewRect.right  = newRight;
                    viewRect.bottom = newBottom;
                    lastDistance = newDistance;
                }
                invalidate();
            }
            break;

            case MotionEvent.ACTION_UP: {
                if (touchState == 1) {
                    tool.touchUp(
                            touchX / zoom * displayScale,
                            touchY / zoom * displayScale);
                }

                // The tool draws again here in any mode, which puts the final segment into the
                // mask; in a pinch no touchUp is sent first.
                tool.draw(maskCanvas);
                // Only a stroke that left a path counts as a change and is saved to the session.
                if (tool.hasPath()) {
                    hasChanges = true;
                    if (session != null) {
                        session.saveResults(maskBitmap, null, null);
                    }
                }

                if (callback != null) {
                    callback.onTouchFinished();
                }
                invalidate();
                touchState = 0;
                idle = true;
            }
            break;
        }
        return true;
    }

    private void attachStrokeHistory() {
        // Only Tool instances get history. When state is not 1, the existing strokeHistory, which
        // may be null, is attached instead.
        if (tool instanceof Tool) {
            if (state == 1) {
                strokeHistory = new StrokeHistory((Tool) tool);
            }
            ((Tool) tool).setListener(strokeHistory);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);

        if (sourceBitmap != null) {
            // The source and the mask are both stretched into viewRect, so they stay aligned at
            // any zoom or pan.
            canvas.drawBitmap(sourceBitmap, null, viewRect, bitmapPaint);
        }
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, viewRect, bitmapPaint);
        }

        if (idle) {
            return;
        }

        // The box moves to the right when the finger is under its top-left position and back to
        // the left when the finger is under its top-right position. Otherwise it stays where it
        // was.
        if (touchPoint.y + viewRect.top < magnifierHeight
                && touchPoint.x + viewRect.left < magnifierWidth) {
            magnifierOffsetX = viewWidth - magnifierWidth;
        } else if (touchPoint.y + viewRect.top < magnifierHeight &&
                touchPoint.x + viewRect.left > viewWidth - magnifierWidth) {
            magnifierOffsetX = 0;
        }

        int offX = magnifierOffsetX;
        canvas.drawRect(offX, 0.0f, offX + magnifierWidth, magnifierHeight, bgPaint);

        // The whole image is shifted so the touch point lands at the box center, at the current
        // zoom with no extra enlargement.
        int dx = (int)((magnifierWidth / 2) - touchPoint.x);
        int dy = (int)((magnifierHeight / 2) - touchPoint.y);

        Rect rect = new Rect(dx + offX, dy, dx + offX + viewRect.width(), viewRect.height() + dy);
        // The 10 px inset leaves the white bgPaint rectangle showing as a frame. The clip stays in
        // force for the rest of this draw.
        canvas.clipRect(offX + 10, 10, offX - 10 + magnifierWidth, magnifierHeight - 10);
        canvas.drawColor(0xFF000000);

        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, null, rect, bitmapPaint);
        }
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, rect, bitmapPaint);
        }

        // The circle shows the brush diameter in view pixels; brushSize / 2 is integer division.
        canvas.drawCircle(offX + magnifierWidth / 2, magnifierHeight / 2, brushSize / 2, circlePaint);
    }

    private void createTool() {
        // Any mode other than 2 or 5 leaves tool null, while touch handling calls it unchecked, so
        // mode must be 2 or 5.
        switch (mode) {
            case 2: {
                // The width is in mask pixels: brushSize view pixels scaled to the mask and
                // divided by zoom.
                tool = new OvalTool(
                        (int)(brushSize * displayScale / zoom));
            }
            break;

            case 5: {
                tool = new BrushStroke(
                        (int)(brushSize * displayScale / zoom),
                        brushColor,
                        paintStyle);
            }
            break;

            default: {
                tool = null;
            }
            break;
        }

        attachStrokeHistory();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs only for the first size; later size changes keep the first values.
        if (!sized) {
            this.viewWidth = getWidth();
            this.viewHeight = getHeight();

            magnifierWidth = viewWidth / 3;
            // For a view 1080 wide the box is 360 x 378, since viewWidth / 2 is integer division.
            magnifierHeight = (int)(viewWidth / 2 * 0.7);

            if(viewWidth != 0) {
                if (bitmapLoader == null) {
                    bitmapLoader = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);
                }

                com.c.a.b.a.e imageSize = new com.c.a.b.a.e(viewWidth, viewHeight);
                // A resource id above 0 wins over a url; if neither is set, any bitmap from
                // setSourceBitmap is kept.
                if (resourceId > 0) {
                    sourceBitmap = bitmapLoader.loadBitmapWithOptions(Integer.valueOf(resourceId), imageSize);
                } else if (!TextUtils.isEmpty(url)) {
                    sourceBitmap = bitmapLoader.loadBitmapWithOptions(url, imageSize);
                }

                if (sourceBitmap != null) {
                    bitmapWidth = sourceBitmap.getWidth();
                    bitmapHeight = sourceBitmap.getHeight();
                }
            }

            // This is the same fit rule as for height, but using the full view height. A 720x1280
            // bitmap in a 1080x1920 view gives ratios of 0.667, so it is enlarged to 1080 wide.
            float ratioW = (float)bitmapWidth / (float)viewWidth;
            float ratioH = (float)bitmapHeight / (float)viewHeight;

            boolean fitW = ratioW > 1.0f;
            boolean fitH = ratioH > 1.0f;

            if (fitW && fitH) {
                bitmapScale = ratioW > ratioH ? ratioW : ratioH;
            } else if (fitW) {
                bitmapScale = ratioW;
            } else if (fitH) {
                bitmapScale = ratioH;
            }

            if (ratioW < 1.0f && ratioH < 1.0f) {
                bitmapScale = ratioW > ratioH ? ratioW : ratioH;
            }

            int newWidth = (int)((float) bitmapWidth / bitmapScale);

            // displayScale is set only if the mask was supplied before this first layout;
            // otherwise it stays 1. In the example, a 720-wide mask gives 720 / 1080 = 0.667.
            if (maskBitmap != null) {
                displayScale = (float)maskBitmap.getWidth() / (float)newWidth;
            }

            // viewRect is not sized here and comes from setViewRect or pinching.
            sized = true;
        }
    }

    public final void setMode(int mode) {
        // Any other value falls back to 2. The new mode takes effect at the next finger-down, when
        // the tool is rebuilt.
        if (mode == 2 || mode == 5) {
            this.mode = mode;
        } else {
            this.mode = 2;
        }
    }

    public final void setBrushSize(int size) {
        brushSize = size;
    }

    /**
     * bmp must not be null, since its size is read. Clearing the resource id and url keeps the
     * first onSizeChanged from loading over it.
     */
    public final void setSourceBitmap(Bitmap bmp) {
        sourceBitmap = bmp;
        resourceId = 0;
        url = "";
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();
        invalidate();
    }

    public final Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public final void setMaskBitmap(Bitmap bmp) {
        maskBitmap = bmp;
    }

    public final Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public final boolean hasChanges() {
        return hasChanges;
    }

    public final void clearChanged() {
        hasChanges = false;
    }

    public final Rect getViewRect() {
        return viewRect;
    }

    /**
     * The rect is kept by reference, and pinching changes that same object.
     */
    public final void setViewRect(Rect rect) {
        viewRect = rect;
    }

    public final float getZoom() {
        return zoom;
    }

    /**
     * Neither redraws nor resizes viewRect; it only changes the coordinate mapping and brush width
     * of later strokes.
     */
    public final void setZoom(float zoomVal) {
        zoom = zoomVal;
    }

    private void reloadMask() {
        if (session != null) {
            Bitmap oldMask = maskBitmap;
            // When the session cannot undo, the mask is replaced by a new all-transparent bitmap
            // of the same size; if that allocation runs out of memory, the old mask is kept.
            if (!session.canUndo()) {
                int width = maskBitmap.getWidth();
                int height = maskBitmap.getHeight();
                try {
                    maskBitmap =
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    FileUtil.recycleBitmap(oldMask);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                FileUtil.recycleBitmap(oldMask);
                maskBitmap = session.loadBitmap();
            }
        }
        // Set even without a session, so callers see the view as changed after any undo or redo
        // attempt.
        hasChanges = true;
        invalidate();
    }

    public final void undo() {
        if (session != null) {
            session.undo();
            reloadMask();
        }
    }

    public final void redo() {
        if (session != null) {
            session.redo();
            reloadMask();
        }
    }

    public final void setSession(GrabCutSession session) {
        this.session = session;
    }

    public final void setCallback(MattingListener listener) {
        callback = listener;
    }

    /**
     * onTouchStarted fires on a single-finger down, and onTouchFinished on every final finger-up.
     */
    public interface MattingListener {
        void onTouchFinished();

        void onTouchStarted();
    }
}
