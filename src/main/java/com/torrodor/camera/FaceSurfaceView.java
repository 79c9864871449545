/*
 * Draws the face-detection overlay on a transparent surface and, from the face rectangles reported
 * for each camera frame, decides whether a Bluetooth dock should turn or whether a self-timer
 * photo should start. onFrame locks the canvas and hands the rectangles to drawFaces. drawFaces
 * maps them from a 640x480 space to the surface and branches on mode: one face is tracked (1, 4,
 * 11), exactly two are checked for spacing (2), or all are bounded together (3). Offsets from
 * frameRect go through dispatchAction into sendIfChanged, a deduplicated and throttled dock
 * command, or else a countdown ends in cameraView.takePhoto. Flags and Handler runnables shared by
 * these paths keep timeouts from being posted twice, and the modes that run the countdown need
 * cameraView, cameraController and countdownText set before frames arrive.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.dock.DirectionCodes;
import com.torrodor.camera.dock.FocusCallback;
import com.torrodor.camera.dock.FocusRects;
import com.torrodor.camera.dock.PaintFactory;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.capture.CaptureController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Flags;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.torrodor.ui.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SurfaceView whose canvas is cleared and redrawn on every onFrame call; all Handlers are created
 * on the constructing thread, so the posted runnables and the frame callbacks share these fields
 * without locking.
 */
public class FaceSurfaceView extends SurfaceView {
    /**
     * When true, updateFrameRect also refreshes scale, anchor and grid, and drawFaces paints
     * frameRect and the grid cells before any face logic.
     */
    public static boolean debugDraw = false;

    /**
     * Cell scale for tracking speed 0; medium and large below serve speeds 1 and 2 in
     * updateScaleFactor.
     */
    private static float smallScale = 0.05F;
    private static float mediumScale = 0.1F;
    private static float largeScale = 0.2F;
    /**
     * Fraction of each display dimension kept as the central region that clamps anchorRect.
     */
    private static float centerRatio = 0.5F;

    private FocusCallback stateListener;
    private SharedPreferences prefs;
    private DisplayMetrics screenMetrics;
    private PreviewConfig displayInfo;
    private View overlayView;

    private CameraView cameraView;
    private BleDeviceController cameraController;
    private CaptureController countListener;

    private RectF frameRect;
    private RectF faceRect;
    private RectF drawRect;

    private Paint boxPaint;
    private Paint fillPaint;
    private Paint gridPaint;

    /**
     * Rebuilt on every frame that has faces and sorted widest first, so index 0 is the largest
     * face; hasEnoughFaces and pickClosestFace read it between frames.
     */
    private ArrayList<Rect> detectedFaces;
    private ArrayList<RectF> gridRects;

    private float frameWidth;
    private float frameHeight;
    private float scaleFactor;
    /**
     * Shorter and longer screen dimension regardless of orientation, set once in init.
     */
    private int shortSide;
    private int longSide;
    /**
     * A mapped face whose left edge is at or below leftBound, or whose right edge is at or above
     * rightBound, gets no outline.
     */
    private int leftBound;
    private int rightBound;
    private int rotation;

    private boolean hasFaces;
    private boolean tooClose;
    private boolean fitMode;
    private boolean fixedFrame;
    /**
     * Latched true by drawTracking once the face leaves anchorRect; cleared only when detection is
     * switched off through updateDetectMode.
     */
    private boolean needsAdjust;
    /**
     * True while checkRunnable is pending, so a run of frames posts it only once.
     */
    private boolean scheduledCheck;
    /**
     * True from startCountdown until cancelCountdown; the timer callbacks check it and stop when
     * it is cleared.
     */
    private boolean countingDown;
    /**
     * Set each time a movement command goes out and cleared after a photo; outside mode 3 a
     * countdown starts only when it is set.
     */
    private boolean wasCounting;
    /**
     * True for 3 s after each mode-3 capture; during that time drawFaces returns early in modes
     * that reach that check.
     */
    private boolean resumePending;
    /**
     * True while hideRunnable is pending, so it is posted once and can be withdrawn when faces
     * come back.
     */
    private boolean hideScheduled;
    /**
     * While false, drawFaces runs its no-face handling each frame that has no faces.
     */
    private boolean noFaceHandled;
    private boolean detectEnabled;
    /**
     * sendIfChanged sends whenever idleFlag and lastFrameFlag differ, so setting only idleFlag to
     * true forces the next command out even when code and offsets repeat.
     */
    private boolean idleFlag;
    private boolean lastFrameFlag;

    private Handler uiHandler;
    private Handler timerHandler;
    private CountDownTimer countdownTimer;

    /**
     * Coordinate space of the incoming face rectangles; onSurfaceChanged scales it to the real
     * surface size.
     */
    private final int viewWidth = 640;
    private final int viewHeight = 480;

    private Matrix scaleMatrix;

    /**
     * Last command code and offsets that sendIfChanged recorded; lastDirection 0 means the dock
     * was last told to stop.
     */
    private byte lastDirection;
    private int lastLeft;
    private int lastTop;
    /**
     * Time of the last dock packet or sync request, used by the 60 ms throttle in sendCommand and
     * resetCapture.
     */
    private long lastCommandTime;
    /**
     * Time the tracked face's centre was last adopted; 0 means no face is tracked yet.
     */
    private long lastTargetTime;
    private int targetCenterX;
    private int targetCenterY;

    private ImageView hintImage;
    private TextView countdownText;
    private int mode;
    /**
     * Goes past 15, or past the manufacturer-specific limit in handleDistance, before onFaceLost
     * fires, and is reset to 0 when it does.
     */
    private int missCount;  //偶发性漏脸容忍计数
    /**
     * Dead zone for mode 11: the dock is moved only after the face centre leaves this rectangle.
     */
    private RectF anchorRect;
    private int captureCount;
    /**
     * Zoom ratio as a factor, from the camera's percent values; 1.0 means no zoom.
     */
    private float zoomScale;
    private FaceListener faceListener;

    public final void setFaceListener(FaceListener l) { faceListener = l; }

    /**
     * Callbacks fired only from the two-face spacing checks of mode 2.
     */
    public interface FaceListener {
        void onFaceFound();
        void onFaceLost();
    }

    private void notifyFaceFound() {
        // The field is read once into a local so the null check and the call use the same
        // listener.
        FaceListener l = faceListener;
        if (l != null) l.onFaceFound();
    }

    private void notifyFaceLost() {
        FaceListener l = faceListener;
        if (l != null) l.onFaceLost();
    }

    /**
     * Both constructors set the same defaults; mode -1 matches no branch, so nothing is tracked
     * until setMode is called. init must come last because updateFrameRect may call buildGrid,
     * which uses gridRects.
     */
    public FaceSurfaceView(Context context) {
        super(context);
        mode = -1;
        missCount = 0;
        lastLeft = 0;
        lastTop = 0;
        timerHandler = new Handler();
        scheduledCheck = false;
        noFaceHandled = false;
        detectEnabled = false;
        uiHandler = new Handler();
        zoomScale = 1.0F;
        tooClose = false;
        hideScheduled = false;
        fixedFrame = false;
        fitMode = true;
        resumePending = false;
        captureCount = 0;
        scaleMatrix = new Matrix();
        gridRects = new ArrayList<RectF>();
        anchorRect = new RectF();
        init(context);
    }

    public FaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = -1;
        missCount = 0;
        lastLeft = 0;
        lastTop = 0;
        timerHandler = new Handler();
        scheduledCheck = false;
        noFaceHandled = false;
        detectEnabled = false;
        uiHandler = new Handler();
        zoomScale = 1.0F;
        tooClose = false;
        hideScheduled = false;
        fixedFrame = false;
        fitMode = true;
        resumePending = false;
        captureCount = 0;
        scaleMatrix = new Matrix();
        gridRects = new ArrayList<RectF>();
        anchorRect = new RectF();
        init(context);
    }

    /**
     * Derives screen geometry and paints, builds the preview config at rotation 0 and computes the
     * first frameRect. frameWidth and frameHeight are captured only here and stay the base size
     * that applyZoom scales.
     */
    private void init(Context ctx) {
        prefs = ctx.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        screenMetrics = CameraUtils.getDisplayMetrics2(ctx);
        if (screenMetrics.heightPixels > screenMetrics.widthPixels) {
            shortSide = screenMetrics.widthPixels;
            longSide = screenMetrics.heightPixels;
        } else {
            shortSide = screenMetrics.heightPixels;
            longSide = screenMetrics.widthPixels;
        }
        rotation = 0;
        hasFaces = false;
        boxPaint = PaintFactory.createPaint(Color.parseColor("#fff000"), 10);
        fillPaint = PaintFactory.createPaint(Color.GREEN, 1);
        gridPaint = PaintFactory.createPaint(Color.BLUE, 1);
        drawRect = new RectF();
        frameRect = new RectF();
        faceRect = new RectF();
        displayInfo = new PreviewConfig(screenMetrics, rotation);
        applyRotation(rotation);
        frameWidth = Math.abs(frameRect.left - frameRect.right);
        frameHeight = Math.abs(frameRect.top - frameRect.bottom);
        int lenLS = longSide;
        int lenSS = shortSide;
        // margin left on each side of the long edge by a 4:3 preview
        int margin = (int) ((float) lenLS - (float) lenSS * 1.33F) / 2;
        // Worked example for a 1920x1080 screen: 1080 * 1.33 = 1436.4, the margin becomes (int)
        // 483.6 / 2 = 241, and rightBound = 1920 - 482 = 1438.
        leftBound = 0;
        rightBound = lenLS - margin * 2;
    }

    public final void setOverlayView(View v) { overlayView = v; }

    /**
     * A fixed frame overrides the argument and forces fit mode; the frame rectangle is then
     * rebuilt for the current rotation.
     */
    public final void setFitMode(boolean fit) {
        fitMode = fit;
        if (isFixedFrame()) fitMode = true;
        applyRotation(rotation);
    }

    public final void setStateListener(FocusCallback listener) {
        stateListener = listener;
    }

    /**
     * Pushes the rotation into the preview config and rebuilds frameRect from it.
     */
    private void applyRotation(int rot) {
        displayInfo.setRotation(rot);
        updateFrameRect();
    }

    /**
     * Replaces frameRect with a new rectangle, the small focus rect for a fixed frame or the
     * preview rect otherwise; this undoes any zoom that applyZoom applied.
     */
    public final void updateFrameRect() {
        if (isFixedFrame()) {
            frameRect = FocusRects.getSmallFocusRect(getContext(), displayInfo);
        } else {
            frameRect = FocusRects.getPreviewRect(getContext(), fitMode, displayInfo);
        }
        if (debugDraw) {
            updateScaleFactor();
            updateAnchorRect();
            buildGrid();
            requestLayout();
        }
    }

    /**
     * Builds concentric rectangles around the frame centre, each one cell larger on every side
     * than the last, and stops once a rectangle lies past all four display edges; that last one is
     * not added. Example: display 1000x600, scale 0.1, centred frame: cells are 100x60, the loop
     * breaks on its fifth step, and four rectangles are stored. With scaleFactor 0 the list stays
     * empty.
     */
    private void buildGrid() {
        gridRects.clear();
        float cellW = (float) displayInfo.getWidth() * scaleFactor;
        float cellH = (float) displayInfo.getHeight() * scaleFactor;
        if (cellW <= 0.0F || cellH <= 0.0F) return;
        float left = frameRect.centerX() - cellW / 2.0F;
        float top = frameRect.centerY() - cellH / 2.0F;
        float right = frameRect.centerX() + cellW / 2.0F;
        float bottom = frameRect.centerY() + cellH / 2.0F;
        while (true) {
            left -= cellW;
            top -= cellH;
            right += cellW;
            bottom += cellH;
            if (left < 0.0F && top < 0.0F && right > (float) displayInfo.getWidth() && bottom > (float) displayInfo.getHeight()) {
                break;
            }
            RectF cell = new RectF();
            cell.set(left, top, right, bottom);
            gridRects.add(cell);
        }
    }

    /**
     * The countdown text and hint image are turned to match only when both views have been set.
     */
    public final void setDisplayRotation(int degree) {
        rotation = degree;
        if (countdownText != null && hintImage != null) {
            countdownText.setRotation(rotation);
            hintImage.setRotation(rotation);
        }
        applyRotation(rotation);
    }

    /**
     * Camera zoom ratios are percentages, so 150 gives zoomScale 1.5; in fit mode frameRect is
     * then re-centred at 1.5 times the frame size captured in init. An index past the list, or an
     * empty list, leaves everything unchanged.
     */
    public final void applyZoom(int index) {
        if (cameraView == null) return;
        List<Integer> zooms = cameraView.getZoomRatios2();
        if (zooms != null && zooms.size() > 0 && index < zooms.size()) {
            zoomScale = (float) zooms.get(index).intValue() / 100.0F;
            new StringBuilder("scale:").append(zoomScale);
            if (fitMode) {
                float halfW = frameWidth / 2.0F * zoomScale;
                float halfH = frameHeight / 2.0F * zoomScale;
                float left = frameRect.centerX() - halfW;
                float top = frameRect.centerY() - halfH;
                float right = frameRect.centerX() + halfW;
                float bottom = frameRect.centerY() + halfH;
                frameRect.set(left, top, right, bottom);
            }
        }
    }

    public final void setCountdownText(TextView t) {
        countdownText = t;
    }

    public final void setHintImage(ImageView img) {
        hintImage = img;
    }

    public final void setCameraView(CameraView cv) {
        cameraView = cv;
    }

    public final void setCameraController(BleDeviceController ctrl) {
        cameraController = ctrl;
    }

    public final void setCountListener(CaptureController listener) {
        countListener = listener;
    }

    public final void setMode(int m) {
        mode = m;
    }

    public final void resetDetection() {
        hasFaces = false;
        invalidate();
    }

    /**
     * Forgets the last sent command so the next sendIfChanged sends even if code and offsets match
     * it.
     */
    public final void resetCounters() {
        lastLeft = 0;
        lastTop = 0;
        lastDirection = 0;
    }

    /**
     * Stops the dock, cancels any countdown and drops the tracked face, so the next pick starts
     * from the largest face.
     */
    public final void stopAll() {
        resetCapture();
        cancelCountdown();
        lastTargetTime = 0L;
        if (hintImage != null) hintImage.setVisibility(View.GONE);
        captureCount = 0;
    }

    public final void setDetectEnabled(boolean enabled) {
        updateDetectMode(enabled);
        hasFaces = false;
        invalidate();
    }

    /**
     * Example: a 1280x960 surface gives scale 2.0 on both axes from the 640x480 detection space.
     */
    public final void onSurfaceChanged(int width, int height) {
        new StringBuilder("FaceSurfaceView surfaceChanged width ").append(width).append(" height ").append(height);
        scaleMatrix.setScale((float) width / viewWidth, (float) height / viewHeight);
    }

    /**
     * Draws nothing unless the face-frame preference is on. An overlay view is measured and laid
     * out at the rectangle's exact size and drawn after a translate, because a View draws from its
     * own origin.
     */
    private void drawOverlay(Canvas canvas, RectF rect, Paint paint) {
        if (PreferenceStore.isFaceFrame(getContext())) {
            if (overlayView != null) {
                overlayView.measure(View.MeasureSpec.makeMeasureSpec((int) (rect.right - rect.left), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (rect.bottom - rect.top), View.MeasureSpec.EXACTLY));
                overlayView.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                canvas.save();
                canvas.translate(rect.left, rect.top);
                overlayView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(rect, paint);
            }
        }
    }

    /**
     * A fixed frame comes from the flag or from the dock type reported by the controller; with no
     * controller only the flag counts.
     */
    private boolean isFixedFrame() {
        if (fixedFrame) return true;
        return cameraController != null && DeviceModels.isGimbalOrD1Record(cameraController.getDockManager());
    }

    /**
     * Per-frame decision point. With no faces it cancels the countdown and schedules the counter
     * reset and the delayed stop; with faces it outlines them, runs the mode handler, and
     * withdraws any pending stop.
     */
    private void drawFaces(Canvas canvas, Rect[] rects, boolean frontCamera) {
        if (debugDraw) {
            canvas.drawRect(frameRect, fillPaint);
            for (RectF cell : gridRects) {
                canvas.drawRect(cell, gridPaint);
            }
        }
        if (!detectEnabled) return;
        // Reached only when detection is enabled but the frame array is empty. A fixed frame stops
        // after 300 ms and modes 1, 4 and 11 to 13 after 800 ms, so brief dropouts are ignored;
        // other modes stop at once.
        if (!hasFaces) {
            if (!noFaceHandled) {
                cancelCountdown();
                canvas.drawColor(0);
                idleFlag = true;
                lastFrameFlag = idleFlag;
                if (!scheduledCheck) {
                    uiHandler.removeCallbacks(checkRunnable);
                    uiHandler.postDelayed(checkRunnable, 500L);
                    scheduledCheck = true;
                }
                if (isFixedFrame()) {
                    if (!hideScheduled) {
                        uiHandler.removeCallbacks(hideRunnable);
                        uiHandler.postDelayed(hideRunnable, 300L);
                        hideScheduled = true;
                    }
                } else {
                    if (mode == 1 || mode == 4) {
                        if (!hideScheduled) {
                            uiHandler.removeCallbacks(hideRunnable);
                            uiHandler.postDelayed(hideRunnable, 800L);
                            hideScheduled = true;
                        }
                    } else if (mode == 11 || mode == 11 || mode == 12 || mode == 13) {
                        if (!hideScheduled) {
                            uiHandler.removeCallbacks(hideRunnable);
                            uiHandler.postDelayed(hideRunnable, 800L);
                            hideScheduled = true;
                        }
                    } else {
                        resetCapture();
                        cancelCountdown();
                        if (hintImage != null) hintImage.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        // A fresh list each frame, so a handler that runs later never sees the previous frame's
        // faces mixed in.
        detectedFaces = new ArrayList<Rect>();
        for (Rect rawRect : rects) {
            detectedFaces.add(rawRect);
            drawRect = FocusRects.mapSensorRect(rawRect, frontCamera, scaleMatrix);
            // Mode 2 outlines each face inside the bounds unless the pair was judged too close.
            if (mode == 2) {
                if (tooClose || drawRect.left <= leftBound || drawRect.right >= rightBound) continue;
            } else {
                // Single-face modes skip this loop's outline because their handlers draw only the
                // chosen face.
                if (mode == 11 || mode == 12 || mode == 13 ||
                        mode == 1 || mode == 4 ||
                        drawRect.left <= leftBound || drawRect.right >= rightBound) continue;
                // During the 3 s pause after a mode-3 capture the frame ends here, skipping the
                // mode handler and the rescheduling below.
                if (resumePending) {
                    return;
                }
            }
            drawOverlay(canvas, drawRect, boxPaint);
        }
        // Widest first, so get(0) is the largest face for pickClosestFace's fallback.
        Collections.sort(detectedFaces, new Comparator<Object>() {
            @Override
            public final int compare(Object a, Object b) {
                Rect ra = (Rect) a;
                return ((Rect) b).width() - ra.width();
            }
        });
        // Modes 12 and 13 reach the default case and send no dock command.
        switch (mode) {
            case 1:
                drawSingleFace(canvas);
                break;
            case 2:
                // Mode 2 acts only on exactly two faces; any other count stops the dock and
                // cancels a countdown that has not started yet.
                if (rects.length == 2) {
                    handleTwoFaces();
                } else {
                    if (countingDown) return;
                    idleFlag = true;
                    lastFrameFlag = idleFlag;
                    resetCapture();
                    cancelCountdown();
                }
                break;
            case 3:
                handleMultipleFaces();
                break;
            case 4:
                drawAltFace(canvas);
                break;
            case 11:
                drawTracking(canvas);
                break;
            default:
                break;
        }
        if (!scheduledCheck) {
            uiHandler.removeCallbacks(checkRunnable);
            uiHandler.postDelayed(checkRunnable, 500L);
            scheduledCheck = true;
        }
        // Faces are back, so a pending delayed stop for these modes is withdrawn.
        if (isFixedFrame()) {
            if (hideScheduled) {
                uiHandler.removeCallbacks(hideRunnable);
                hideScheduled = false;
            }
        } else {
            if (mode == 1 || mode == 4) {
                if (hideScheduled) {
                    uiHandler.removeCallbacks(hideRunnable);
                    hideScheduled = false;
                }
            } else if (mode == 11 || mode == 12 || mode == 13) {
                if (hideScheduled) {
                    uiHandler.removeCallbacks(hideRunnable);
                    hideScheduled = false;
                }
            }
        }
    }

    /**
     * Called from onFrame on every frame, so scale and anchor follow preference changes; disabling
     * also clears the tracking latch.
     */
    private void updateDetectMode(boolean enabled) {
        detectEnabled = enabled;
        if (!detectEnabled) {
            needsAdjust = false;
            return;
        }
        updateScaleFactor();
        updateAnchorRect();
    }

    /**
     * Leaves scaleFactor unchanged unless custom tracking speed is on and the ProductPrefs check
     * is false; speeds other than 0, 1 and 2 also leave it unchanged, and the field starts at 0.
     */
    public final void updateScaleFactor() {
        if (!PreferenceStore.isTrackingSpeedCustom(getContext())
                || ProductPrefs.isFieBotChoice(getContext())) return;
        int speed = PreferenceStore.getTrackingSpeed(getContext());
        if (speed == 0) {
            scaleFactor = smallScale;
        } else if (speed == 1) {
            scaleFactor = mediumScale;
        } else if (speed == 2) {
            scaleFactor = largeScale;
        }
    }

    /**
     * Grows frameRect by (level - 1) steps per side and clamps the result to the central half of
     * the display. Example: display 1000x600 and a 200x100 centred frame at 400..600, 250..350
     * give stepX 37 and stepY 25; level 3 yields 326, 200, 674, 400, and level 5 reaches the clamp
     * at 252..748 by 150..450.
     */
    public final void updateAnchorRect() {
        if (ProductPrefs.isGimbalFamilyChoice(getContext())) {
            anchorRect.set(frameRect);
            return;
        }
        int level = PreferenceStore.getVideoTrackingSensitivity(getContext());
        int w = displayInfo.getWidth();
        int h = displayInfo.getHeight();
        float cr = centerRatio;
        int cw = (int) ((float) w * cr);
        int ch = (int) ((float) h * cr);
        int x0 = (w - cw) / 2;
        int y0 = (h - ch) / 2;
        int x1 = w - x0;
        int y1 = h - y0;
        int stepX = (int) (((float) cw - frameRect.width()) / 4.0F / 2.0F);
        int stepY = (int) (((float) ch - frameRect.height()) / 4.0F / 2.0F);
        // Sensitivity levels above 5 become 5 and negative levels become 1.
        if (level < 0) {
            level = 1;
        } else if (level > 5) {
            level = 5;
        }
        int k = level - 1;
        int L = (int) (frameRect.left - stepX * k);
        int T = (int) (frameRect.top - stepY * k);
        int R = (int) (frameRect.right + stepX * k);
        int B = (int) (frameRect.bottom + stepY * k);
        if (L < x0) L = x0;
        if (R > x1) R = x1;
        if (T < y0) T = y0;
        if (B > y1) B = y1;
        anchorRect.set(L, T, R, B);
    }

    /**
     * Runs 500 ms after being posted and forgets the last command, so an unchanged offset is sent
     * to the dock again.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public final void run() {
            resetCounters();
            scheduledCheck = false;
        }
    };

    /**
     * Always stops the dock first. Mode 3 starts counting when the face-count limit is off or
     * enough faces are present; other modes start only if a movement was sent since the last
     * photo.
     */
    private void startCountdownIfReady() {
        resetCapture();
        if (mode == 3) {
            if (!countingDown && (!PreferenceStore.isFaceTrackingMultiLimitTake(getContext()) || hasEnoughFaces())) {
                startCountdown();
            }
        } else {
            if (!countingDown && wasCounting) {
                startCountdown();
            }
        }
    }

    /**
     * Needs countdownText set. The timer itself is built by countdownRunnable after 500 ms in mode
     * 3 or 1000 ms otherwise.
     */
    private void startCountdown() {
        countingDown = true;
        countdownText.setVisibility(View.VISIBLE);
        timerHandler.removeCallbacks(countdownRunnable);
        if (mode == 3) {
            timerHandler.postDelayed(countdownRunnable, 500L);
        } else {
            timerHandler.postDelayed(countdownRunnable, 1000L);
        }
    }

    /**
     * Does nothing when no countdown is active; otherwise hides the views, drops the pending start
     * and stops a running timer.
     */
    private void cancelCountdown() {
        if (!countingDown) return;
        countdownText.setText("");
        countdownText.setVisibility(View.GONE);
        if (hintImage != null) hintImage.setVisibility(View.GONE);
        countingDown = false;
        timerHandler.removeCallbacks(countdownRunnable);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Delayed stop posted when faces vanish: halts the dock and the countdown, then allows a new
     * posting.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            resetCapture();
            cancelCountdown();
            hideScheduled = false;
        }
    };

    private Runnable resumeRunnable = new Runnable() {
        @Override
        public final void run() {
            resumePending = false;
        }
    };

    /**
     * Marks the view idle with both flags equal and clears the command memory, so the next
     * movement is always sent.
     */
    private void markIdle() {
        idleFlag = true;
        lastFrameFlag = idleFlag;
        resetCounters();
    }

    /**
     * Within 2 s of adopting a target, returns the face whose centre is nearest the target;
     * otherwise the largest. The target is re-adopted when it is older than 2 s or the squared
     * distance is below 18432, about 135 units. Example: target (320,240), face at (400,300): 6400
     * + 3600 = 10000, so the target moves to that face.
     */
    private Rect pickClosestFace() {
        Rect best = null;
        double bestDist = Double.MAX_VALUE;
        if (lastTargetTime > 0L) {
            for (Rect r : detectedFaces) {
                double d = Math.pow((double) (targetCenterX - r.centerX()), 2.0D)
                        + Math.pow((double) (targetCenterY - r.centerY()), 2.0D);
                if (d < bestDist) {
                    best = r;
                    bestDist = d;
                }
            }
        }
        if (best == null) {
            best = detectedFaces.get(0);
            bestDist = 0.0D;
        }
        if (System.currentTimeMillis() - lastTargetTime > 2000L || bestDist < 18432.0D) {
            targetCenterX = best.centerX();
            targetCenterY = best.centerY();
            lastTargetTime = System.currentTimeMillis();
        }
        return best;
    }

    /**
     * Offsets come from the box bounding both faces. When centred, centres closer than 1.2 times
     * the summed widths count as together: e.g. widths 100 and 120 give a limit of 264. Off-centre
     * frames count as misses and move the dock unless a countdown is running.
     */
    private void handleTwoFaces() {
        int facing = cameraView.getCameraId();
        Rect r1 = detectedFaces.get(0);
        Rect r2 = detectedFaces.get(1);
        faceRect = FocusRects.mapRectPairBounds(r1, r2, facing, scaleMatrix);
        RectF f1 = FocusRects.mapRectByRotation(r1, facing, scaleMatrix);
        RectF f2 = FocusRects.mapRectByRotation(r2, facing, scaleMatrix);
        float dx = Math.abs(f1.centerX() - f2.centerX());
        float dy = Math.abs(f1.centerY() - f2.centerY());
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        int[] dt = FocusRects.computeFocusOffsets(fitMode, getWidth(), getHeight(),
                scaleFactor, displayInfo, faceRect, frameRect);
        int ddLR = dt[0];
        int ddTB = dt[1];
        if (ddLR == 0 && ddTB == 0) {
            resetCapture();
            if (dist < (f1.width() + f2.width()) * 1.2F) {
                if (!countingDown) {
                    if (hintImage != null) {
                        // tooClose is set only when a hint view exists, and it suppresses mode 2
                        // outlines in drawFaces.
                        hintImage.setVisibility(VISIBLE);
                        tooClose = true;
                    } else {
                        tooClose = false;
                    }
                    if (!countingDown && wasCounting) startCountdown();
                    resetCounters();
                    missCount = 0;
                    notifyFaceFound();
                }
            } else {
                tooClose = false;
                if (hintImage != null) hintImage.setVisibility(View.GONE);
                cancelCountdown();
                missCount++;
                if (missCount > 15) {
                    missCount = 0;
                    notifyFaceLost();
                }
            }
            idleFlag = true;
            lastFrameFlag = idleFlag;
            return;
        }
        if (countingDown) return;
        tooClose = false;
        if (hintImage != null) hintImage.setVisibility(View.GONE);
        missCount++;
        if (missCount > 15) {
            missCount = 0;
            notifyFaceLost();
        }
        dispatchAction(faceRect, 2, ddLR, ddTB, dist, f1, f2);
    }

    /**
     * Moves the dock toward the box around every face; when it is centred, handleNoFace starts the
     * countdown.
     */
    private void handleMultipleFaces() {
        int facing = cameraView.getCameraId();
        faceRect = FocusRects.mapRectsBounds(detectedFaces, facing, scaleMatrix);
        int[] dt = FocusRects.computeFocusOffsets(fitMode, getWidth(), getHeight(),
                scaleFactor, displayInfo, faceRect, frameRect);
        int ddLR = dt[0];
        int ddTB = dt[1];
        if (ddLR == 0 && ddTB == 0) {
            handleNoFace();
        } else {
            dispatchAction(faceRect, 3, ddLR, ddTB, 0.0F, null, null);
        }
    }

    /**
     * Tracks one face: a centred face starts the countdown, otherwise the offsets move the dock.
     */
    private void drawSingleFace(Canvas canvas) {
        int facing = cameraView.getCameraId();
        Rect r = pickClosestFace();
        faceRect = FocusRects.mapRectByRotation(r, facing, scaleMatrix);
        if (!isOutOfBounds(faceRect, leftBound, rightBound)) {
            drawOverlay(canvas, faceRect, boxPaint);
        }
        int[] dt = FocusRects.computeFocusOffsets(fitMode, getWidth(), getHeight(),
                scaleFactor, displayInfo, faceRect, frameRect);
        int ddLR = dt[0];
        int ddTB = dt[1];
        if (ddLR == 0 && ddTB == 0) {
            startCountdownIfReady();
            markIdle();
        } else {
            dispatchAction(faceRect, 1, ddLR, ddTB, 0.0F, null, null);
        }
    }

    /**
     * Same tracking as drawSingleFace, but a centred face only stops the dock and starts no
     * countdown.
     */
    private void drawAltFace(Canvas canvas) {
        int facing = cameraView.getCameraId();
        Rect r = pickClosestFace();
        faceRect = FocusRects.mapRectByRotation(r, facing, scaleMatrix);
        if (!isOutOfBounds(faceRect, leftBound, rightBound)) {
            drawOverlay(canvas, faceRect, boxPaint);
        }
        int[] dt = FocusRects.computeFocusOffsets(fitMode, getWidth(), getHeight(),
                scaleFactor, displayInfo, faceRect, frameRect);
        int ddLR = dt[0];
        int ddTB = dt[1];
        if (ddLR == 0 && ddTB == 0) {
            resetCapture();
            markIdle();
        } else {
            dispatchAction(faceRect, 4, ddLR, ddTB, 0.0F, null, null);
        }
    }

    private static boolean isOutOfBounds(RectF rect, int leftBound, int rightBound) {
        return rect.left <= (float) leftBound || rect.right >= (float) rightBound;
    }

    /**
     * Only a fixed frame can capture a face: the face must lie fully inside or have its centre
     * inside frameRect.
     */
    private boolean isFaceInside(RectF frame, RectF face) {
        if (!isFixedFrame()) return false;
        return frame.contains(face) || frame.contains(face.centerX(), face.centerY());
    }

    /**
     * Turns offsets into a direction byte (mirrored when Flags.oppositeGimbal is set) and sends
     * it. A face inside the fixed frame, or a zero x offset with codes 37/38 in dock mode 1 or
     * 39/40 in dock mode 2, is handled as centred for its dataType. Needs cameraController set.
     */
    private void dispatchAction(RectF face, int dataType, int x, int y, float dist, RectF f1, RectF f2) {
        byte code;
        if (Flags.oppositeGimbal) {
            code = DirectionCodes.computeOppositeDiagonalDirection(face, frameRect,
                    rotation, cameraView.getCameraId());
        } else {
            code = DirectionCodes.computeDiagonalDirection(face, frameRect,
                    rotation, cameraView.getCameraId());
        }
        if (isFaceInside(frameRect, face)) {
            // Setting idleFlag without lastFrameFlag makes the next sendIfChanged send even an
            // unchanged command.
            if (dataType == 1) {
                startCountdownIfReady();
                idleFlag = true;
            } else if (dataType == 2) handleDistance(dist, f1, f2);
            else if (dataType == 3) handleNoFace();
            else if (dataType == 4 || dataType == 11) {
                resetCapture();
                idleFlag = true;
            }
            return;
        }
        if (cameraController.dockMode == 1) {
            if (x == 0 && (code == 37 || code == 38)) {
                if (dataType == 1) {
                    startCountdownIfReady();
                    idleFlag = true;
                } else if (dataType == 2) handleDistance(dist, f1, f2);
                else if (dataType == 3) handleNoFace();
                else if (dataType == 4 || dataType == 11) {
                    resetCapture();
                    idleFlag = true;
                }
                return;
            }
            // For either sign of x the outcome matches: mode 3 with enough faces and a running
            // countdown sends nothing; all else is sent.
            if (x > 0) {
                if (dataType == 3 && hasEnoughFaces()) {
                    if (countingDown) return;
                } else {
                    sendIfChanged(code, x, y);
                    return;
                }
            } else {
                if (dataType == 3 && hasEnoughFaces()) {
                    if (countingDown) return;
                } else {
                    sendIfChanged(code, x, y);
                    return;
                }
            }
        } else if (cameraController.dockMode == 2) {
            if (x == 0 && (code == 39 || code == 40)) {
                if (dataType == 1) {
                    startCountdownIfReady();
                    idleFlag = true;
                } else if (dataType == 2) handleDistance(dist, f1, f2);
                else if (dataType == 3) handleNoFace();
                else if (dataType == 4 || dataType == 11) {
                    resetCapture();
                    idleFlag = true;
                }
                return;
            }
            if (x > 0) {
                if (dataType == 3 && hasEnoughFaces()) {
                    if (countingDown) return;
                } else {
                    sendIfChanged(code, x, y);
                    return;
                }
            } else {
                if (dataType == 3 && hasEnoughFaces()) {
                    if (countingDown) return;
                } else {
                    sendIfChanged(code, x, y);
                    return;
                }
            }
        } else {
            // Dock modes other than 1 and 2 skip the centred-code check and send directly.
            if (dataType == 3 && hasEnoughFaces() && countingDown) return;
        }
        sendIfChanged(code, x, y);
    }

    /**
     * Asks the dock to sync, which here acts as the stop. Skipped only when the dock is already
     * stopped and the last request was under 60 ms ago, so a stop after a move is never throttled.
     */
    private void resetCapture() {
        if (System.currentTimeMillis() - lastCommandTime < 60L && lastDirection == 0) return;
        lastCommandTime = System.currentTimeMillis();
        lastDirection = 0;
        if (cameraController != null) {
            cameraController.requestDockSync();
        }
    }

    /**
     * Drops commands within 60 ms of the last one; sendIfChanged still records a dropped command
     * as sent, so it is not resent until the counters are cleared.
     */
    private void sendCommand(byte code, int x, int y) {
        if (System.currentTimeMillis() - lastCommandTime < 60L) return;
        lastCommandTime = System.currentTimeMillis();
        if (cameraController != null) {
            cameraController.getDockManager().sendPacket(code, x, y);
        }
    }

    /**
     * Sends only when code, offsets or idle state changed, cancelling any countdown because the
     * dock is about to move.
     */
    private void sendIfChanged(byte code, int x, int y) {
        if (lastLeft != x || lastTop != y || lastDirection != code || lastFrameFlag != idleFlag) {
            cancelCountdown();
            idleFlag = false;
            sendCommand(code, x, y);
            lastLeft = x;
            lastTop = y;
            lastDirection = code;
            lastFrameFlag = idleFlag;
            wasCounting = true;
        }
    }

    /**
     * Moves the dock only after the face centre leaves anchorRect, or always when the anchor
     * centre has a zero coordinate. Some rotation and dock-mode pairs ignore a side: a face left
     * of the anchor at rotation 270 in dock mode 1 does not latch. Once latched, tracking targets
     * frameRect until the offsets reach zero.
     */
    private void drawTracking(Canvas canvas) {
        int facing = cameraView.getCameraId();
        Rect r = pickClosestFace();
        faceRect = FocusRects.mapRectByRotation(r, facing, scaleMatrix);
        if (!isOutOfBounds(faceRect, leftBound, rightBound)) {
            drawOverlay(canvas, faceRect, boxPaint);
        }
        if (anchorRect.centerX() == 0.0F || anchorRect.centerY() == 0.0F) {
            needsAdjust = true;
        } else if (!needsAdjust) {
            if (anchorRect.left > faceRect.centerX()) {
                needsAdjust = (displayInfo.getRotation() != 270 || cameraController.dockMode != 1)
                        && (displayInfo.getRotation() != 90 || cameraController.dockMode != 2);
            } else if (anchorRect.right < faceRect.centerX()) {
                needsAdjust = (displayInfo.getRotation() != 90 || cameraController.dockMode != 1)
                        && (displayInfo.getRotation() != 270 || cameraController.dockMode != 2);
            } else if (anchorRect.top > faceRect.centerY()) {
                needsAdjust = (displayInfo.getRotation() != 0 || cameraController.dockMode != 1)
                        && (displayInfo.getRotation() != 180 || cameraController.dockMode != 2);
            } else if (anchorRect.bottom < faceRect.centerY()) {
                needsAdjust = (displayInfo.getRotation() != 180 || cameraController.dockMode != 1)
                        && (displayInfo.getRotation() != 0 || cameraController.dockMode != 2);
            }
        }
        if (needsAdjust) {
            int[] dt = FocusRects.computeFocusOffsets(fitMode, getWidth(), getHeight(),
                    scaleFactor, displayInfo, faceRect, frameRect);
            int ddLR = dt[0];
            int ddTB = dt[1];
            if (ddLR != 0 || ddTB != 0) {
                dispatchAction(faceRect, 11, ddLR, ddTB, 0.0F, null, null);
                return;
            }
        }
        resetCapture();
        markIdle();
    }

    /**
     * A null canvas means the surface is not ready, and the frame is dropped. The hasFaces
     * argument becomes detectEnabled, so false makes drawFaces stop after the debug drawing; true
     * with an empty array runs the no-face path.
     */
    public final void onFrame(Rect[] rects, boolean frontCamera, boolean hasFaces) {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        updateDetectMode(hasFaces);
        if (hasFaces) {
            this.hasFaces = rects.length != 0;
            drawFaces(canvas, rects, frontCamera);
        } else {
            this.hasFaces = false;
            drawFaces(canvas, rects, frontCamera);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }

    /**
     * Reads the countdown length each time; 2, 3 and 5 s map to durations with a small extra
     * margin, and any other value gives a 0 ms timer. With 2 s, "2" appears once under 1.5 s
     * remain and "1" once under 0.5 s remain, each with a tick sound.
     */
    private Runnable countdownRunnable = new Runnable() {
        private int secondsLeft;

        @Override
        public final void run() {
            secondsLeft = prefs.getInt("Count_Down_Sec_Face", 2);
            int totalMs = 0;
            if (secondsLeft == 2) totalMs = 2050;
            else if (secondsLeft == 3) totalMs = 3100;
            else if (secondsLeft == 5) totalMs = 5250;
            countdownTimer = new CountDownTimer(totalMs, 100L) {
                @Override
                public final void onTick(long tickMs) {
                    if (!countingDown) {
                        cancel();
                        return;
                    }
                    float round = tickMs / 1000.0F;
                    int roundInt = Math.round(round);
                    if (roundInt != secondsLeft) {
                        secondsLeft = roundInt;
                        TextHelper.animate(countdownText);
                        if (countListener != null) {
                            countListener.playCountdownTick(secondsLeft + 1);
                        }
                        countdownText.setText("" + (secondsLeft + 1));
                    }
                }

                @Override
                public final void onFinish() {
                    if (!countingDown) return;
                    // The photo is taken 250 ms after the timer ends, and only if the countdown
                    // was not cancelled meanwhile.
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!countingDown) return;
                            cameraView.takePhoto();
                            if (stateListener != null) {
                                if (mode == 1) stateListener.onFocusStart();
                                else if (mode == 2) stateListener.onFocusEnd();
                                else if (mode == 3) stateListener.onFocusFail();
                            }
                            wasCounting = false;
                            cancelCountdown();
                            // In mode 3 each capture pauses face handling for 3 s through
                            // resumePending, so the same group is not shot again at once.
                            if (mode == 3) {
                                captureCount++;
                                if (captureCount <= 0) return;
                                timerHandler.removeCallbacks(resumeRunnable);
                                resumePending = true;
                                timerHandler.postDelayed(resumeRunnable, 3000L);
                            }
                        }
                    }, 250L);
                }
            };
            countdownTimer.start();
        }
    };

    /**
     * Centred two-face check reached from dispatchAction. Close faces show the hint, start the
     * countdown if a movement preceded it and report found; apart faces count misses, with one
     * manufacturer's devices reporting lost after 10 instead of 15.
     */
    private void handleDistance(float dist, RectF f1, RectF f2) {
        resetCapture();
        if (dist < (f1.width() + f2.width()) * 1.2F) {
            if (!countingDown) {
                if (hintImage != null) {
                    hintImage.setVisibility(VISIBLE);
                    tooClose = true;
                } else {
                    tooClose = false;
                }
                if (!countingDown && wasCounting) startCountdown();
                resetCounters();
                missCount = 0;
                notifyFaceFound();
            }
        } else {
            tooClose = false;
            if (hintImage != null) hintImage.setVisibility(View.GONE);
            cancelCountdown();
            missCount++;
            int limit = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
            if (missCount > limit) {
                missCount = 0;
                notifyFaceLost();
            }
        }
        idleFlag = true;
        lastFrameFlag = idleFlag;
    }

    /**
     * False before any frame with faces; otherwise compares the last frame's face count with the
     * configured minimum.
     */
    private boolean hasEnoughFaces() {
        if (detectedFaces == null) return false;
        return detectedFaces.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext());
    }

    /**
     * Called for centred mode-3 groups; it starts the countdown and marks idle unless one is
     * already running with enough faces.
     */
    private void handleNoFace() {
        if (!hasEnoughFaces() || !countingDown) {
            startCountdownIfReady();
            markIdle();
        }
    }
}
