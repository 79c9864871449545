/*
 * Displays a source image with a mask and an outline overlay, and lets the user paint brush
 * strokes or draw a closed curve that is handed to the GrabCut wrapper on a worker thread.
 * onTouchEvent sends single-finger input to handleDrawTouch and treats two fingers as pinch-zoom
 * and pan of imageRect. onSizeChanged must run before any drawing: it loads the source, computes
 * fitScale and imageRect, initializes grabCut and allocates the mask. Each stroke is built twice,
 * once in view coordinates for display and once in mask coordinates for segmentation. An optional
 * GrabCutSession stores every result and supplies the state that undo, redo and resumeSession
 * restore.
 */
package com.galnovio.graphlibray.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.c.a.b.a.e;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.jni.GrabCut;
import com.galnovio.graphlibray.view.draw.core.Stroke;
import com.galnovio.graphlibray.view.draw.core.StrokeListener;
import com.galnovio.graphlibray.view.draw.core.Tool;
import com.galnovio.graphlibray.view.draw.brush.BrushStroke;
import com.galnovio.graphlibray.view.draw.history.StrokeHistory;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

public class GrabCutView extends View {
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;

    private String imagePath;
    private int resourceId;
    private ImageLoaderWrapper imageLoader;
    private Bitmap sourceBitmap;

    /**
     * Outline bitmap from grabCut.generateDash, drawn above the mask; each run replaces it and
     * recycles the previous one on the UI thread.
     */
    Bitmap resultBitmap;
    GrabCut grabCut;
    String foregroundHint;
    String backgroundHint;
    /**
     * Optional; when null, results are not persisted and undo/redo do nothing.
     */
    GrabCutSession session;

    private boolean sizeInitialized = false;
    /**
     * strokeActive stays true from the first touch until the worker finishes, so onDraw keeps
     * showing the stroke and magnifier; busy makes handleDrawTouch ignore touches while a worker
     * runs.
     */
    boolean strokeActive = false;
    boolean busy = false;
    boolean ready = true;
    /**
     * Set after each completed run or session reset; read through isFinished and cleared by
     * resetFinished.
     */
    boolean finished = false;
    /**
     * Draws into maskBitmap; it must be rebound with setBitmap whenever maskBitmap is replaced.
     */
    Canvas maskCanvas = null;
    private Stroke currentStroke = null;
    Stroke previewStroke = null;
    Bitmap maskBitmap = null;
    private int backgroundColor = Color.TRANSPARENT;
    private Paint imagePaint = null;

    private int strokeColor = Color.GREEN;
    private int strokeWidth = 5;
    private int defaultStrokeWidth = 5;
    private StrokeListener currentStrokeHistory = null;
    private Paint.Style strokeStyle = Paint.Style.STROKE;

    /**
     * Maps image-relative view pixels at zoom 1 to mask pixels, for example a 2000-px-wide source
     * shown 1000 px wide with a full-size mask gives 2, so imageX 300 becomes mask x 600.
     */
    private float bitmapScale = 1f;
    /**
     * Source pixels per screen pixel when the image is fitted to the view.
     */
    private float fitScale = 1f;
    /**
     * Pinch zoom factor, clamped to 1..5 while pinching; dividing by it keeps mask coordinates
     * independent of zoom.
     */
    private float zoom = 1f;

    /**
     * Set by setTool: 0 is the green brush with the foreground hint, 1 the blue brush with the
     * background hint, 2 the red closed curve.
     */
    int mode = 0;

    /**
     * On-screen rectangle where source, mask and outline are drawn; pinch gestures rewrite it in
     * place.
     */
    private Rect imageRect = new Rect();

    /**
     * 0 idle, 1 single-finger drawing, 2 pinch; stays 2 until the final ACTION_UP, so drawing
     * resumes only with a new gesture.
     */
    private int touchMode = 0;
    private PointF startPoint0 = new PointF();
    private PointF startPoint1 = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing at the previous move, so zoom changes incrementally per event.
     */
    private float startDistance;

    /**
     * Set by resumeSession; makes onSizeChanged restore the mask from the session instead of
     * allocating a blank one.
     */
    private boolean sessionStarted = false;


    /**
     * Builds the reusable paints and the GrabCut wrapper; the one-argument constructor delegates,
     * so each constructor path runs this once.
     */
    private void init() {
        maskCanvas = new Canvas();
        imagePaint = new Paint(Paint.DITHER_FLAG);
        grabCut = new GrabCut();
        barPaint = new Paint();
        barPaint.setColor(Color.WHITE);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Dashes of 5 px on and 5 px off; strokePaint draws the closing segment of a curve in mode
        // 2.
        PathEffect pathEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        strokePaint.setPathEffect(pathEffect);
    }

    public GrabCutView(Context context) {
        this(context, null);
    }

    public GrabCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GrabCutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Refreshed on every pinch move, so pan deltas are measured per event rather than from the
     * gesture start.
     */
    private void recordTouchPoints(MotionEvent event) {
        startPoint0.set(event.getX(0), event.getY(0));
        startPoint1.set(event.getX(1), event.getY(1));
    }

    /**
     * Distance between the first two pointers, for example (0,0) and (3,4) give 5.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * touchPoint is the raw finger position used to pick the magnifier side; lastPoint is the
     * position relative to imageRect that the magnifier centers on.
     */
    private PointF touchPoint=new PointF();
    private PointF lastPoint=new PointF();
    private int magnifierWidth;
    private int magnifierHeight;
    /**
     * Left edge of the magnifier box, either 0 or viewWidth - magnifierWidth.
     */
    private int magnifierOffsetX = 0;

    private Paint barPaint;
    private Paint circlePaint;
    private Paint strokePaint;

    /**
     * startAnchor is where the curve began and endAnchor its latest point; the dashed line between
     * them previews the segment that will close the curve.
     */
    private PointF startAnchor = new PointF();
    private PointF endAnchor = new PointF();

    /**
     * On down and move, starts or extends the pair of strokes; on up, finishes them and, if both
     * bitmaps exist, runs segmentation on a worker thread and applies the result on the UI thread.
     */
    private void handleDrawTouch(MotionEvent event) {
        if (busy) {
            return;
        }
        float x = event.getX();
        float y = event.getY();
        // Stored before clamping, so magnifier placement follows the finger even outside the
        // image.
        touchPoint.x=x;
        touchPoint.y=y;
        // Curve points are clamped into imageRect, for example x = imageRect.left - 20 becomes
        // imageRect.left.
        if (mode == 2) {
            if (x < imageRect.left) {
                x = imageRect.left;
            } else if (x > imageRect.right) {
                x = imageRect.right;
            }
            if (y < imageRect.top) {
                y = imageRect.top;
            } else if (y > imageRect.bottom) {
                y = imageRect.bottom;
            }

            PointF pointF = new PointF(x,y);
            x = pointF.x;
            y = pointF.y;
            // The anchor is fixed at the down position; endAnchor follows every event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startAnchor.x = x;
                startAnchor.y = y;
            }
            endAnchor.x=x;
            endAnchor.y=y;
        }

        // Touch position relative to the displayed image
        float imageX = x - imageRect.left;
        float imageY = y - imageRect.top;
        lastPoint.set(imageX,imageY);

        // Both down and move land here; the first event with no active stroke creates the strokes,
        // later ones extend them.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            if (!strokeActive) {
                if (mode != 2) {
                    currentStroke = new BrushStroke(strokeWidth, strokeColor, strokeStyle);
                    // Mask-space width is strokeWidth * bitmapScale / zoom, for example 5 * 2 / 2
                    // = 5.
                    this.previewStroke = new BrushStroke((int) (strokeWidth * bitmapScale / zoom), strokeColor, strokeStyle);
                } else {
                    currentStroke = new BrushStroke(strokeWidth, strokeColor, strokeStyle);
                    // Curve width ignores zoom and is floored at 1, for example 3 * 0.2 = 0.6
                    // truncates to 0 and becomes 1, so the outline still reaches the mask.
                    int ps = (int) (strokeWidth * bitmapScale);
                    if (ps <= 0) {
                        ps = 1;
                    }
                    this.previewStroke = new BrushStroke(ps, strokeColor, strokeStyle);
                }
                ((BrushStroke) currentStroke).getPaint().setDither(false);
                ((BrushStroke) previewStroke).getPaint().setDither(false);
                // Each stroke gets its own StrokeHistory listener; only the view-space one is kept
                // in a field.
                currentStrokeHistory = new StrokeHistory((Tool) currentStroke);
                ((Tool) currentStroke).setListener(currentStrokeHistory);
                StrokeHistory strokeHistory = new StrokeHistory((Tool) previewStroke);
                ((Tool) previewStroke).setListener(strokeHistory);
                currentStroke.touchDown(x, y);
                // Same point in mask space: subtract imageRect's origin, undo the zoom, then scale
                // by bitmapScale.
                previewStroke.touchDown(imageX / zoom * bitmapScale, imageY / zoom * bitmapScale);
                strokeActive = true;
            } else {
                currentStroke.touchMove(x, y);
                previewStroke.touchMove(imageX / zoom * bitmapScale, imageY / zoom * bitmapScale);
            }
            return;
        }

        if (strokeActive && event.getAction() == MotionEvent.ACTION_UP) {
            if(mode == 2) {
                // The path is extended to the last point and then ended at startAnchor, so the
                // outline closes where it began, in both coordinate spaces.
                if (currentStroke.hasPath()) {
                    currentStroke.touchMove(x, y);
                    currentStroke.touchUp(startAnchor.x, startAnchor.y);
                    previewStroke.touchMove(imageX / zoom * bitmapScale, imageY / zoom * bitmapScale);
                    previewStroke.touchUp((startAnchor.x - imageRect.left) / zoom * bitmapScale, (startAnchor.y - imageRect.top) / zoom * bitmapScale);
                    // Without both bitmaps the stroke is dropped by clearing strokeActive.
                    if (maskBitmap != null && sourceBitmap != null) {
                        // busy is set before the thread starts so touches arriving meanwhile are
                        // ignored; the progress dialog cannot be cancelled.
                        busy = true;
                        WFApp.getInstance().showProgress((Activity) getContext(), "", false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The curve image is 10 px larger in each dimension and shifted by
                                // 5, so mask point (0,0) lands at (5,5); for a 400x300 mask it is
                                // 410x310.
                                Bitmap strokeBitmap = Bitmap.createBitmap(maskBitmap.getWidth() + 10, maskBitmap.getHeight() + 10, Bitmap.Config.ARGB_8888);
                                Canvas strokeCanvas = new Canvas(strokeBitmap);
                                strokeCanvas.translate(5, 5);
                                previewStroke.draw(strokeCanvas);
                                // grabCut takes the mask and the curve image, then initMask with
                                // argument 2 and generateDash build the new outline.
                                grabCut.updateByCurve(maskBitmap, strokeBitmap);
                                grabCut.initMask(maskBitmap, 2);
                                Bitmap dashBitmap = grabCut.generateDash(maskBitmap);
                                FileUtil.recycleBitmap(strokeBitmap);
                                ready = false;
                                // The previous outline is recycled only on the UI thread, after
                                // the reference is swapped, so onDraw never draws a recycled
                                // bitmap.
                                final Bitmap oldResult = resultBitmap;
                                resultBitmap = dashBitmap;
                                // The session stores the mask bitmap, the wrapper's mask and the
                                // outline as one step.
                                if(session !=null){
                                    session.saveResults(maskBitmap, grabCut.getMask(), resultBitmap);
                                }
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtil.recycleBitmap(oldResult);
                                        strokeActive = false;
                                        busy = false;
                                        finished = true;
                                        invalidate();
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        strokeActive = false;
                    }
                } else {
                    strokeActive = false;
                }
            } else{
                // Brush strokes end at the finger position, not at an anchor.
                currentStroke.touchUp(x, y);
                previewStroke.touchUp(imageX / zoom * bitmapScale, imageY / zoom * bitmapScale);
                if (currentStroke.hasPath()) {
                    if (maskBitmap != null && sourceBitmap != null) {
                        busy = true;
                        WFApp.getInstance().showProgress((Activity) getContext(), "", false);
                        // Backup taken on the UI thread before the worker paints into maskBitmap;
                        // it is restored if runGrabCut returns null.
                        final Bitmap copy = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The brush stroke is painted into the mask in mask coordinates
                                // before runGrabCut reads it with the current mode.
                                previewStroke.draw(maskCanvas);
                                final Bitmap bitmap = grabCut.runGrabCut(maskBitmap, mode);
                                Bitmap dashBitmap = grabCut.generateDash(bitmap);
                                final Bitmap oldResult = resultBitmap;
                                // On success the returned mask replaces maskBitmap and maskCanvas
                                // is rebound so later strokes draw into it.
                                if (bitmap != null) {
                                    maskBitmap = bitmap;
                                    maskCanvas.setBitmap(maskBitmap);
                                    FileUtil.recycleBitmap(copy);
                                    resultBitmap = dashBitmap;
                                    if(session !=null){
                                        session.saveResults(maskBitmap, grabCut.getMask(), resultBitmap);
                                    }
                                }
                                ready = false;
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        strokeActive = false;
                                        busy = false;
                                        finished = true;
                                        // The old outline is recycled only when a new one replaced
                                        // it.
                                        if (bitmap != null) {
                                            FileUtil.recycleBitmap(oldResult);
                                        }
                                        // On failure the backup replaces the mask, discarding the
                                        // painted stroke, and the hint for modes 0 or 1 is shown
                                        // if non-empty; mode 2 has no hint.
                                        if (bitmap == null) {
                                            String hint = "";
                                            if (mode == 0) {
                                                hint = foregroundHint;
                                            } else if (mode == 1) {
                                                hint = backgroundHint;
                                            }
                                            FileUtil.recycleBitmap(maskBitmap);
                                            maskBitmap = copy;
                                            maskCanvas.setBitmap(maskBitmap);

                                            if (!TextUtils.isEmpty(hint)) {
                                                Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        invalidate();
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        strokeActive = false;
                    }
                } else {
                    strokeActive = false;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index so ACTION_POINTER_DOWN matches for any pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                // Makes sure strokes start against the current maskBitmap.
                maskCanvas.setBitmap(maskBitmap);
                handleDrawTouch(event);
                if (listener != null) {
                    listener.onTouchStarted();
                }
                invalidate();
                break;
            // A second finger switches to pinch and drops any in-progress stroke without
            // processing it.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 2;
                recordTouchPoints(event);
                midPoint.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
                startDistance = spacing(event);
                this.strokeActive = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    handleDrawTouch(event);
                } else if (touchMode == 2 && event.getPointerCount() > 1) {
                    float distance = spacing(event);
                    // Incremental zoom, for example zoom 1 with spacing going from 200 to 240
                    // gives 1.2; the result is clamped to 1..5.
                    zoom *= distance / startDistance;
                    if (zoom < 1) {
                        zoom = 1;
                    }
                    if (zoom > 5) {
                        zoom = 5;
                    }
                    // The new rect keeps the same image fraction under midPoint; with a rect at
                    // 0..1000, midpoint 500 (fraction 0.5) and a new width 2000, it becomes
                    // -500..1500.
                    float reScaleWidth = imageWidth * zoom / fitScale;
                    float reScaleHeight = imageHeight * zoom / fitScale;
                    float precentX = (midPoint.x - imageRect.left) / imageRect.width();
                    float precentY = (midPoint.y - imageRect.top) / imageRect.height();
                    int left = (int) (midPoint.x - precentX * reScaleWidth);
                    int top = (int) (midPoint.y - precentY * reScaleHeight);
                    int right = (int) (midPoint.x + (reScaleWidth - precentX * reScaleWidth));
                    int bottom = (int) (midPoint.y + (reScaleHeight - precentY * reScaleHeight));
                    PointF point0 = new PointF(event.getX(0), event.getY(0));
                    PointF point1 = new PointF(event.getX(1), event.getY(1));
                    // A pan delta counts only when both fingers move the same way on an axis; for
                    // example dx 10 and dx2 -8 give dx 0, since spreading fingers is zoom, not
                    // pan.
                    int dx = (int) (point0.x - startPoint0.x);
                    int dx2 = (int) (point1.x - startPoint1.x);
                    if (dx2 * dx < 0) {
                        dx = 0;
                    }
                    int dy = (int) (point0.y - startPoint0.y);
                    int dy2 = (int) (point1.y - startPoint1.y);
                    if (dy2 * dy < 0) {
                        dy = 0;
                    }
                    // Baseline refreshed so the next delta covers one event.
                    recordTouchPoints(event);

                    // When wider than the view, panning is clamped so no gap shows at either edge,
                    // for example left 50 with width 2000 shifts to 0..2000; a narrower image is
                    // centered instead.
                    if (right - left > viewWidth) {
                        left += dx;
                        right += dx;
                        if (left > 0) {
                            right += 0 - left;
                            left = 0;
                        }
                        if (right < viewWidth) {
                            left += viewWidth - right;
                            right = viewWidth;
                        }
                    } else {
                        left = (viewWidth - (right - left)) / 2;
                        right = viewWidth - left;
                    }
                    if (bottom - top > viewHeight) {
                        top += dy;
                        bottom += dy;
                        if (top > 0) {
                            bottom += 0 - top;
                            top = 0;
                        }
                        if (bottom < viewHeight) {
                            top += viewHeight - bottom;
                            bottom = viewHeight;
                        }
                    } else {
                        top = (viewHeight - (bottom - top)) / 2;
                        bottom = viewHeight - top;
                    }
                    // Written in place, so a rect obtained through getViewport sees the change.
                    imageRect.left = left;
                    imageRect.top = top;
                    imageRect.right = right;
                    imageRect.bottom = bottom;
                    // Becomes the baseline for the next incremental zoom step.
                    startDistance = distance;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only a drawing gesture finishes a stroke; a pinch ends without one.
                if (touchMode == 1) {
                    handleDrawTouch(event);
                }
                if (listener != null) {
                    listener.onTouchFinished();
                }
                invalidate();
                touchMode = 0;
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layers are drawn in this order: source, mask, outline, all scaled into imageRect.
        canvas.drawColor(backgroundColor);
        if(sourceBitmap != null)
            canvas.drawBitmap(sourceBitmap, null, imageRect, imagePaint);

        if(maskBitmap != null)
            canvas.drawBitmap(maskBitmap, null, imageRect, imagePaint);

        if(resultBitmap !=null)
            canvas.drawBitmap(resultBitmap, null, imageRect, imagePaint);

        if (strokeActive) {
            if(mode != 2) {
                // Brush strokes are clipped to the image; curve points were already clamped. The
                // UNION clip then restores the whole view for the magnifier.
                canvas.clipRect(imageRect);
            }
            currentStroke.draw(canvas);
            canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.UNION);

            // Dashed segment from the curve start to the finger, previewing how the curve will
            // close.
            if(mode == 2){
                Path path =new Path();
                path.moveTo(startAnchor.x,startAnchor.y);
                path.lineTo(endAnchor.x,endAnchor.y);
                canvas.drawPath(path,strokePaint);
            }

            // Move the magnifier to the other side when the finger covers it
            if(touchPoint.y<magnifierHeight &&touchPoint.x<magnifierWidth){
                magnifierOffsetX=viewWidth-magnifierWidth;
            }else if(touchPoint.y<magnifierHeight &&touchPoint.x>viewWidth-magnifierWidth){
                magnifierOffsetX=0;
            }

            // White frame; the clip below insets the content by 10 px.
            canvas.drawRect(magnifierOffsetX,0,magnifierOffsetX+magnifierWidth,0+magnifierHeight,barPaint);

            // Offsets the image so lastPoint lands at the magnifier center, for example a 360-wide
            // magnifier at offset 0 and lastPoint.x 100 give curleft 80.
            float curleft=magnifierWidth /2 +magnifierOffsetX - lastPoint.x;
            float curtop= magnifierHeight /2 - lastPoint.y;

            Rect curRect = new Rect((int)(curleft), (int)( curtop),
                                    (int)(curleft+imageRect.width()), (int)( curtop+imageRect.height()));
            canvas.clipRect( magnifierOffsetX+10,10,magnifierOffsetX+magnifierWidth-10,magnifierHeight-10);
            canvas.drawColor(Color.BLACK);
            if(sourceBitmap != null)
                canvas.drawBitmap(sourceBitmap, null,curRect, imagePaint);

            if(maskBitmap != null)
                canvas.drawBitmap(maskBitmap, null, curRect, imagePaint);

            // Circle with the stroke width as diameter marks the touch point.
            canvas.drawCircle(magnifierWidth /2+magnifierOffsetX,magnifierHeight /2,strokeWidth /2,circlePaint);
            canvas.clipRect(curRect, Region.Op.INTERSECT);
            // Shifts view coordinates so the on-screen stroke lines up with the copy drawn in
            // curRect.
            canvas.translate(curleft-imageRect.left,curtop-imageRect.top);
            currentStroke.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Setup runs once; later size changes keep the existing layout and mask.
        if (sizeInitialized) {
            return;
        }
        viewWidth = getWidth();
        viewHeight = getHeight();

        // For a 1080-px-wide view: magnifier 360x378, default stroke width 5.
        magnifierWidth=viewWidth/3;
        magnifierHeight=(int)((viewWidth/2)*0.7);
        defaultStrokeWidth = (int) (viewWidth * 0.005);
        this.strokeWidth =defaultStrokeWidth;

        // Must run first, since the fit below needs imageWidth and imageHeight.
        loadSourceBitmap();

        // Shrinks by the larger ratio when either side exceeds the view, or enlarges by the larger
        // ratio when both are smaller; other cases keep the current fitScale. For example
        // 3000x2000 in 1000x1500 gives ratios 3 and 1.33, so the image shows at 1000x666.
        final float widthScale = imageWidth / (float) viewWidth;
        final float heightScale = imageHeight / (float) viewHeight;

        if (widthScale > 1 || heightScale > 1) {
            if (widthScale > 1 && heightScale > 1) {
                if (widthScale > heightScale) {
                    fitScale = widthScale;
                } else {
                    fitScale = heightScale;
                }
            } else if (widthScale > 1) {
                fitScale = widthScale;
            } else if (heightScale > 1) {
                fitScale = heightScale;
            }
        } else if (widthScale < 1 && heightScale < 1) {
            if (widthScale > heightScale) {
                fitScale = widthScale;
            } else {
                fitScale = heightScale;
            }
        }

        final int imageFitWidth = (int) (imageWidth / fitScale);
        final int imageFitHeight =(int) (imageHeight / fitScale);
        // Centered, with right and bottom mirroring left and top; 1000 - 666 = 334 gives 167..833.
        int left = (viewWidth - imageFitWidth) / 2;
        int top = (viewHeight - imageFitHeight) / 2;

        imageRect.left = left;
        imageRect.top = top;
        imageRect.right=viewWidth-left;
        imageRect.bottom= viewHeight-top;

        if(sourceBitmap != null){
            grabCut.initGrabCut(sourceBitmap);
        }

        // The mask starts at full source resolution.
        int maskWidth = imageWidth;
        int maskHeight = imageHeight;
        if (maskWidth > 0) {
            if(maskBitmap == null) {
                if (!sessionStarted) {
                    bitmapScale = fitScale;

                    // Halve the mask size until the allocation succeeds
                    while (true) {
                        try {
                            maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                            break;
                        } catch (OutOfMemoryError e) {
                            if (bitmapScale < 0.1) {
                                break;
                            } else {
                                bitmapScale = bitmapScale / 2;
                                maskWidth /= 2;
                                maskHeight /= 2;
                            }
                        }
                    }
                } else {
                    // A resumed session supplies the mask through resetToSession.
                    bitmapScale = fitScale;
                    resetToSession();
                }
            }
        }

        if(maskBitmap != null){
            // Recomputed from the actual mask size, for example a 1500-wide mask for a 3000-wide
            // source with fitScale 3 gives 1.5.
            this.bitmapScale = ((float)maskBitmap.getWidth()/(float)sourceBitmap.getWidth()) * fitScale;
            maskCanvas.setBitmap(maskBitmap);
        }
        sizeInitialized = true;
    }

    /**
     * Needs the view size, which it uses as the target size; resourceId takes precedence over
     * imagePath. A bitmap whose getConfig returns null is copied to ARGB_8888 first.
     */
    private void loadSourceBitmap() {
        if (viewWidth==0) {
            return;
        }

        if (imageLoader == null) {
            imageLoader = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);
        }
        e options = new e(viewWidth, viewHeight);
        if (resourceId > 0) {
            sourceBitmap = imageLoader.loadBitmapWithOptions(Integer.valueOf(resourceId), options);
        } else if (!TextUtils.isEmpty(imagePath)) {
            sourceBitmap = imageLoader.loadBitmapWithOptions(imagePath, options);
        }
        if (sourceBitmap != null) {
            if (sourceBitmap.getConfig() == null) {
                Bitmap tempBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                FileUtil.recycleBitmap(sourceBitmap);
                sourceBitmap = tempBitmap;
            }
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
        }
    }

    /**
     * Clears the other sources so a later loadSourceBitmap leaves this bitmap in place; layout and
     * grabCut are not recomputed here.
     */
    public final void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        resourceId = 0;
        imagePath = "";
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();
        invalidate();
    }

    /**
     * Loads at once when the view size is known, otherwise in onSizeChanged.
     */
    public final void setImagePath(String path) {
        FileUtil.recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        resourceId = 0;
        imagePath = path;
        loadSourceBitmap();
        invalidate();
    }

    public final Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * A null bitmap is ignored but still triggers a redraw; a non-null one rebinds the canvas and
     * reloads the outline from the session.
     */
    public final void setMaskBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            maskBitmap = bitmap;
            maskCanvas.setBitmap(maskBitmap);
            syncWithSession();
        }
        invalidate();
    }

    public final Bitmap getMaskBitmap() {
        return this.maskBitmap;
    }

    /**
     * The curve uses a fixed width of 3; other tool values change nothing.
     */
    public final void setTool(int tool) {
        if (tool == 0) {
            mode = 0;
            strokeColor = Color.GREEN;
            strokeWidth = defaultStrokeWidth;
        } else if (tool == 1) {
            mode = 1;
            strokeColor = Color.BLUE;
            strokeWidth = defaultStrokeWidth;
        } else if (tool == 2) {
            mode = 2;
            strokeColor = Color.RED;
            strokeWidth = 3;
        }
    }

    public final void finishLoading() {
        ready = false;
    }

    /**
     * Returns the matting result using the view size and output path, or null when the mask or
     * source is missing.
     */
    public final Bitmap segment(Bitmap maskBitmap, String outputImagePath) {
        if (maskBitmap != null && sourceBitmap != null) {
            return grabCut.matting(sourceBitmap, maskBitmap, getWidth(), getHeight(),outputImagePath);
        }
        return null;
    }

    public final void release() {
        if(grabCut != null){
            grabCut.hvRelease();
        }
    }


    /**
     * Does nothing unless a session with an undo step exists; loads the stored outline, or
     * rebuilds it from the mask and saves it when none is stored.
     */
    private void syncWithSession() {
        if(session == null || !session.canUndo())return;
        if(session.canUndo()){
            resultBitmap = session.loadDashBitmap();
            if(resultBitmap == null){
                grabCut.initMask(maskBitmap, 2);
                resultBitmap = grabCut.generateDash(maskBitmap);
                session.saveEdits(grabCut.getMask(),resultBitmap);
            }else{
                grabCut.loadMask(session.getMaskPath());
            }
        }else{
            resultBitmap = null;
            grabCut.releaseMask();
        }
    }

    /**
     * Recycles the current bitmaps, then either allocates a blank mask and clears the outline when
     * nothing can be undone, or loads the session's mask and outline.
     */
    private void resetToSession() {
        if(session != null) {
            FileUtil.recycleBitmap(maskBitmap);
            FileUtil.recycleBitmap(resultBitmap);
            if(!session.canUndo()) {
                int w = maskBitmap != null ? maskBitmap.getWidth() : imageWidth;
                int h = maskBitmap != null ? maskBitmap.getHeight() : imageHeight;

                try {
                    maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                resultBitmap = null;
                grabCut.releaseMask();
            }else{
                maskBitmap = session.loadBitmap();
                syncWithSession();
            }
        }
        finished = true;
        invalidate();
    }

    /**
     * Steps the session back and reloads its state.
     */
    public final void undo() {
        if(session != null) {
            session.undo();
            resetToSession();
        }
    }

    /**
     * Steps the session forward and reloads its state.
     */
    public final void redo() {
        if(session != null) {
            session.redo();
            resetToSession();
        }
    }

    /**
     * Takes effect in onSizeChanged through sessionStarted, so it must be called before the first
     * layout.
     */
    public final void resumeSession(int index) {
        if(session!=null) {
            sessionStarted = true;
            session.setIndex(index);
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void resetFinished() {
        finished = false;
    }

    public final Rect getViewport() {
        return imageRect;
    }

    /**
     * Replaces the rect object; later pinch moves mutate the one passed in.
     */
    public final void setViewport(Rect imageRect) {
        this.imageRect = imageRect;
    }

    public final float getZoom() {
        return zoom;
    }

    /**
     * Not clamped here; the next pinch move clamps it.
     */
    public final void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public final void setHints(String foregroundHint, String backgroundHint) {
        this.foregroundHint = foregroundHint;
        this.backgroundHint = backgroundHint;
    }

    public final void setSession(GrabCutSession session) {
        this.session = session;
    }

    /**
     * Notified at gesture start and end when non-null.
     */
    private MattingView.MattingListener listener = null;
}
