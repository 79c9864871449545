/*
 * Draws face-detection results over the camera preview and turns them into dock movement packets
 * and timed photos. Camera.Face arrays arrive through onFacesDetected, which stores them and
 * invalidates the view. onDraw then maps them into view coordinates and picks a target rectangle
 * for the current mode. It asks FocusRects for an offset from guideRect, then either calls
 * trackFace, which sends a direction through the BLE controller, or starts the countdown that ends
 * in cameraView.takePhoto. Flags such as countingDown, pendingSent, captureAllowed and the
 * lastX/lastY/lastEventType triple carry state between frames, and several Handlers post delayed
 * resets. cameraView, cameraController and countdownText are dereferenced without null checks on
 * the face-drawing and countdown paths, so their setters must run before faces arrive.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.camera.dock.DirectionCodes;
import com.torrodor.camera.dock.DockHandler;
import com.torrodor.camera.dock.FocusCallback;
import com.torrodor.camera.dock.FocusRects;
import com.torrodor.camera.dock.PaintFactory;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.camera.dock.ShotSequenceHandler;
import com.torrodor.capture.CaptureController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Flags;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.TextHelper;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;

public class FaceView extends View {

    /**
     * Candidate values for scaleFactor, chosen by updateScaleFactor from tracking speed 0, 1 or 2
     * and used as the cell size fraction in buildGrid and FocusRects.computeFocusOffsets.
     */
    private static float scaleSmall = 0.05f;
    private static float scaleMedium = 0.1f;
    private static float scaleLarge = 0.2f;
    /**
     * Fraction of the preview that bounds captureRect in updateCaptureRect; for a 1000×600 preview
     * the allowed region is the centred 500×300 box.
     */
    private static float rangeRatio = 0.5f;
    /**
     * When true, updateGeometry also rebuilds scale, capture rect and grid, and onDraw outlines
     * guideRect, every grid cell and, in mode 11, captureRect.
     */
    public static boolean debugDraw;

    private SharedPreferences prefs;
    private OnFaceStateListener stateListener;
    private DisplayMetrics displayMetrics;
    /**
     * Display dimensions sorted by length so they do not depend on the current orientation;
     * longSide is the right drawing limit in mode 11 and feeds rightBound.
     */
    private int shortSide;
    private int longSide;

    /**
     * Size of guideRect taken once in initView; setZoomIndex scales from these fixed values, so
     * repeated zoom calls do not compound.
     */
    private float rectWidth;
    private float rectHeight;
    /**
     * Horizontal limits in view pixels: a face whose rectangle touches or crosses either one is
     * not drawn in most modes.
     */
    private int leftBound;
    private int rightBound;
    private OnCaptureListener captureListener;
    private CameraView cameraView;
    private BleDeviceController cameraController;
    /**
     * Receives the number shown on each countdown step.
     */
    private CaptureController countdownListener;

    public final void setStateListener(OnFaceStateListener listener) {
        stateListener = listener;
    }

    private void notifyFaceAppeared() {
        if (stateListener != null) {
            stateListener.onFaceAppeared();
        }
    }

    private void notifyFaceDisappeared() {
        if (stateListener != null) {
            stateListener.onFaceDisappeared();
        }
    }

    private Handler mainHandler = new Handler();
    /**
     * Set when an empty-face frame schedules faceTimeoutTask and cleared only in clearTask, so at
     * most one timeout is queued at a time.
     */
    private boolean timeoutPending;
    /**
     * Runs 5 s after the first empty-face frame and reports the start through captureListener
     * unless the mode is 11, 12 or 13.
     */
    private Runnable faceTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (mode != 11 && mode != 12 && mode != 13) {
                if (captureListener != null) {
                    captureListener.onCaptureStart();
                }
            }
        }
    };
    /**
     * Posted when faces reappear or the preview stops; removeCallbacksAndMessages(null) drops
     * everything still queued on mainHandler, including a pending faceTimeoutTask, so the timeout
     * cannot fire after faces return.
     */
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            timeoutPending = false;
            if (captureListener != null) {
                captureListener.onCaptureEnd();
            }
            mainHandler.removeCallbacksAndMessages(null);
        }
    };

    public final void setCaptureListener(OnCaptureListener listener) {
        captureListener = listener;
    }

    private Paint facePaint;
    private Paint framePaint;
    private Paint gridPaint;
    private Paint focusPaint;

    /**
     * Rebuilt on every onDraw that has faces.
     */
    private Matrix transform;
    private boolean faceDetected;
    private RectF faceRect;
    private PreviewConfig previewGeometry;
    /**
     * Optional view drawn in place of the plain face rectangle when set.
     */
    private View overlayView;
    private ShotSequenceHandler detectionHandler;
    private DockHandler secondaryHandler;

    private FocusCallback faceStateCallback;
    /**
     * Posted 500 ms after a drawn frame when none is pending; zeroing lastX, lastY and
     * lastEventType makes the next sendDirectionIfChanged treat its command as new, so an
     * unchanged direction is repeated about every half second while faces stay in view.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            resetCounters();
            facesRefreshPending = false;
        }
    };
    /**
     * Posted by onDraw after faces vanish (300 or 800 ms) and cancelled when faces return in time;
     * when it runs it resyncs the dock and stops any countdown.
     */
    private Runnable overlayTask = new Runnable() {
        @Override
        public void run() {
            resetCapture();
            cancelCountdown();
            overlayScheduled = false;
        }
    };
    private RectF focusRect;
    private RectF guideRect;
    private boolean fitPreview = true;
    private boolean facesRefreshPending = false;
    /**
     * Set for 3 s after a mode-3 photo; while true the generic face-drawing branch of onDraw
     * returns before drawing.
     */
    private boolean suppressDraw = false;
    private Runnable suppressTask = new Runnable() {
        @Override
        public void run() {
            suppressDraw = false;
        }
    };
    /**
     * Counts photos taken in mode 3; onPreviewStopped zeroes it.
     */
    private int captureCount = 0;
    /**
     * Concentric rectangles built by buildGrid and drawn only when debugDraw is on.
     */
    private ArrayList<RectF> gridRects = new ArrayList<RectF>();
    /**
     * Latched: once isLandscapeLocked sees true it stays true and the device query is skipped.
     */
    private boolean landscapeLock = false;
    /**
     * Zoom ratio divided by 100, so a step value of 250 becomes 2.5.
     */
    private float zoomScale = 1.0f;
    private int rotation = 0;
    private float scaleFactor;

    /**
     * Draws only when the face-frame preference is on. When cameraView is wider than the screen,
     * the rectangle shifts left by half the difference, e.g. view 1440 and screen 1080 give 180
     * px, so it lines up with the centred visible part. An overlay view is measured to exactly the
     * rectangle's size and laid out there; the canvas is translated first because View.draw paints
     * from the view's own origin.
     */
    private void drawFaceOverlay(Canvas canvas, RectF anchorRect, Paint paint) {
        if (PreferenceStore.isFaceFrame(getContext())) {
            RectF block = new RectF(anchorRect);
            int extraSpace = (cameraView.getWidth() - displayMetrics.widthPixels) / 2;
            if (extraSpace > 0) {
                block.left -= extraSpace;
                block.right -= extraSpace;
            }

            if (overlayView != null) {
                overlayView.measure(View.MeasureSpec.makeMeasureSpec((int) (block.right - block.left), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((int) (block.bottom - block.top), View.MeasureSpec.EXACTLY));
                overlayView.layout((int) block.left, (int) block.top,
                        (int) block.right, (int) block.bottom);
                canvas.save();
                canvas.translate(block.left, block.top);
                overlayView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(block, paint);
            }
        }
    }

    /**
     * Landscape-locked docks force fitPreview to true; geometry is recomputed either way.
     */
    public final void setFitPreview(boolean value) {
        fitPreview = value;
        if (isLandscapeLocked()) {
            fitPreview = true;
        }

        updateOrientation(rotation);
    }

    /**
     * Rotation must reach previewGeometry before updateGeometry reads it to build guideRect.
     */
    private void updateOrientation(int value) {
        previewGeometry.setRotation(value);
        updateGeometry();
    }

    /**
     * guideRect comes from FocusRects, large focus rect when landscape-locked, otherwise the
     * preview rect honouring fitPreview; the debug branch then refreshes everything derived from
     * it.
     */
    public final void updateGeometry() {
        if (isLandscapeLocked()) {
            guideRect = FocusRects.getLargeFocusRect(getContext(), previewGeometry);
        } else {
            guideRect = FocusRects.getPreviewRect(getContext(), fitPreview, previewGeometry);
        }

        if (debugDraw) {
            updateScaleFactor();
            updateCaptureRect();
            buildGrid();
            requestLayout();
        }
    }

    /**
     * Clears first, so zero scale or empty geometry leaves no grid.
     */
    private void buildGrid() {
        gridRects.clear();
        // The first cell is graphW×graphH centred on guideRect and each loop grows every side by
        // one cell. Example: preview 1000×600, scaleFactor 0.1 and guide centred at 500,300 give a
        // 100×60 cell; steps 1 to 4 add rectangles, and at step 5 the sides reach -50, -30, 1050,
        // 630, all outside, so the loop returns without adding it.
        if (scaleFactor > 0.0f && previewGeometry.getWidth() > 0 && previewGeometry.getHeight() > 0) {
            float graphW = previewGeometry.getWidth() * scaleFactor;
            float graphH = previewGeometry.getHeight() * scaleFactor;
            float left = guideRect.centerX() - graphW / 2.0f;
            float top = guideRect.centerY() - graphH / 2.0f;
            float right = guideRect.centerX() + graphW / 2.0f;
            float bottom = guideRect.centerY() + graphH / 2.0f;
            // Grow outward one cell per step until every side lies outside the preview.
            while (true) {
                left -= graphW;
                top -= graphH;
                right += graphW;
                bottom += graphH;
                if (left < 0.0f && top < 0.0f && right > previewGeometry.getWidth()
                        && bottom > previewGeometry.getHeight()) {
                    return;
                }
                RectF rect = new RectF();
                rect.set(left, top, right, bottom);
                gridRects.add(rect);
            }
        }
    }

    /**
     * Asks DeviceModels about the controller's dock manager only while the latch is still false.
     */
    private boolean isLandscapeLocked() {
        if (!landscapeLock && cameraController != null) {
            landscapeLock = DeviceModels.isGimbalOrD1Record(cameraController.getDockManager());
        }

        return landscapeLock;
    }

    /**
     * Countdown text and icon are rotated only when both have been supplied.
     */
    public final void setDisplayRotation(int value) {
        rotation = value;
        if (countdownText != null && faceIconView != null) {
            countdownText.setRotation(rotation);
            faceIconView.setRotation(rotation);
        }

        updateOrientation(rotation);
    }

    /**
     * An index past the end of the ratio list, or an empty list, leaves zoom unchanged. With
     * fitPreview, guideRect is resized around its current centre to the initial size times
     * zoomScale, e.g. rectWidth 400 at ratio 200 gives a width of 800; captureRect is not
     * recomputed here.
     */
    public final void setZoomIndex(int value) {
        if (cameraView == null) {
            return;
        }

        List<Integer> zoomSteps = cameraView.getZoomRatios2();
        if (zoomSteps != null && zoomSteps.size() > 0 && value < zoomSteps.size()) {
            zoomScale = zoomSteps.get(value).intValue() / 100.0f;
            new StringBuilder("scale:").append(zoomScale);
            if (fitPreview) {
                float half_w = (rectWidth / 2.0f) * zoomScale;
                float half_h = (rectHeight / 2.0f) * zoomScale;
                float left = guideRect.centerX() - half_w;
                float top = guideRect.centerY() - half_h;
                float right = guideRect.centerX() + half_w;
                float bottom = guideRect.centerY() + half_h;
                guideRect.set(left, top, right, bottom);
            }

        }
    }

    /**
     * Cleared when a countdown starts and set again once faces are apart or missing, gating the
     * next mode-2 countdown.
     */
    private boolean readyToCount = true;
    private TextView countdownText;
    /**
     * -1 until setMode is called; onDraw's switch then does nothing.
     */
    private int mode = -1;
    /**
     * Counts consecutive mode-2 frames with the two faces apart; past 15 (10 on Lenovo)
     * notifyFaceAppeared fires and the count restarts.
     */
    private int stableCount = 0;
    private boolean iconShown = false;
    private boolean countingDown = false;
    private ImageView faceIconView;
    /**
     * Set only in sendDirectionIfChanged and cleared after a photo, so outside mode 3 a capture
     * can start only after at least one movement packet.
     */
    private boolean pendingCapture = false;
    private int lastX = 0;
    private int lastY = 0;
    private Handler uiHandler = new Handler();
    /**
     * sendDirectionIfChanged compares pendingSent with lastPendingSent; reset paths set both true,
     * and the next send sets both false.
     */
    private boolean pendingSent = false;
    private boolean lastPendingSent;
    private boolean active = false;
    protected int busy = 0;
    private CountDownTimer countDownTimer;
    private Handler delayHandler = new Handler();
    private boolean overlayScheduled = false;
    private boolean autoSearchEnabled = false;
    /**
     * Mirrors the detection handler's countdown state; while true, empty-face frames skip the
     * no-face handling in onDraw.
     */
    private boolean previewStarted = false;
    private boolean autoSearchStarted = false;
    private boolean secondaryStarted = false;
    /**
     * Set on each non-empty face frame and by the dock handler; onDraw reads it to decide whether
     * a face loss triggers a reset.
     */
    private boolean facesChanged = false;

    /**
     * Reads Count_Down_Sec_Face (default 2) and maps 2, 3 and 5 to 2050, 3100 and 5250 ms with 100
     * ms ticks. The label changes when the rounded remaining seconds change and shows that value
     * plus one. Example with 3: ticks near 3000 ms round to 3 and show nothing new, 2400 shows
     * "3", 1400 shows "2", 400 shows "1".
     */
    private Runnable countdownTask = new Runnable() {
        private int countdownSec;

        @Override
        public void run() {
            int sec = prefs.getInt("Count_Down_Sec_Face", 2);
            this.countdownSec = sec;
            int ms = sec == 2 ? 2050 : sec == 3 ? 3100 : sec == 5 ? 5250 : 0;
            countDownTimer = new CountDownTimer(ms, 100L) {

                @Override
                public void onTick(long left) {
                    // A cancelled countdown clears countingDown; the timer then stops itself on
                    // its next tick.
                    if (countingDown) {
                        float seconds = left / 1000.0f;
                        if (Math.round(seconds) != countdownSec) {
                            countdownSec = Math.round(seconds);
                            TextHelper.animate(countdownText);
                            if (countdownListener != null) {
                                countdownListener.playCountdownTick(countdownSec + 1);
                            }
                            countdownText.setText("" + (countdownSec + 1));
                        }
                    } else {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // countingDown is checked at finish and again after the 250 ms delay so a
                    // cancel in between prevents the photo.
                    if (!countingDown) {
                        return;
                    }

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!countingDown) {
                                return;
                            }

                            cameraView.takePhoto();
                            if (faceStateCallback != null) {
                                if (mode == 1) {
                                    faceStateCallback.onFocusStart();
                                } else if (mode == 2) {
                                    faceStateCallback.onFocusEnd();
                                } else if (mode == 3) {
                                    faceStateCallback.onFocusFail();
                                }
                            }

                            // cancelCountdown hides the text and icon and clears countingDown;
                            // readyToCount stays false until a later frame sets it.
                            pendingCapture = false;
                            cancelCountdown();
                            if (mode == 3) {
                                captureCount++;
                                if (captureCount > 0) {
                                    uiHandler.removeCallbacks(suppressTask);
                                    suppressDraw = true;
                                    uiHandler.postDelayed(suppressTask, 3000L);
                                }
                            }

                        }
                    }, 250L);
                }
            }.start();

        }

    };
    /**
     * Direction byte last sent, 0 after a dock resync; with lastCommandTime it drives the 60 ms
     * throttle shared by resetCapture and sendDirection.
     */
    private byte lastEventType;
    private long lastCommandTime = 0L;
    /**
     * Mode-11 latch: false until the face leaves captureRect in a permitted direction, cleared
     * again once the face is centred or tracking is deactivated.
     */
    private boolean captureAllowed = false;
    private RectF captureRect = new RectF();
    /**
     * Copy of the current faces, sorted widest first each frame.
     */
    private ArrayList<Camera.Face> trackedFaces;
    private Camera.Face[] faces;
    /**
     * Centre in camera coordinates of the face being followed, and when it was last confirmed;
     * trackedTime 0 means no face is being followed.
     */
    private int trackedX;
    private int trackedY;
    private long trackedTime;

    public FaceView(Context context) {
        super(context, null);
        initView(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * For products outside the gimbal family, guideRect is widened by one step per sensitivity
     * level above 1 and clamped into the centred rangeRatio box. Example: 1000×600 preview,
     * 200×200 guide at 400,200; the box is 500×300 with padding 250,150; steps are (500-200)/8=37
     * and (300-200)/8=12; sensitivity 3 gives two steps, so 326,176 to 674,424. Gimbal-family
     * products use guideRect itself.
     */
    public final void updateCaptureRect() {
        if (!ProductPrefs.isGimbalFamilyChoice(getContext())) {
            int trackingSensitivity = PreferenceStore.getVideoTrackingSensitivity(getContext());
            int width = previewGeometry.getWidth();
            int height = previewGeometry.getHeight();
            float scale = rangeRatio;
            int graph_w = (int) (width * scale);
            int graph_h = (int) (height * scale);

            int xPadding = (width - graph_w) / 2;
            int yPadding = (height - graph_h) / 2;

            int maxRight = width - xPadding;
            int maxBottom = height - yPadding;

            int squareWidth = (int) ((graph_w - guideRect.width()) / 4.0f / 2.0f);
            int squareHeight = (int) ((graph_h - guideRect.height()) / 4.0f / 2.0f);

            if (trackingSensitivity < 0) {
                trackingSensitivity = 1;
            } else if (trackingSensitivity > 5) {
                trackingSensitivity = 5;
            }

            int steps = trackingSensitivity - 1;
            float variance = squareWidth * steps;
            float horVariance = squareHeight * steps;

            int left = (int) (guideRect.left - variance);
            int top = (int) (guideRect.top - horVariance);
            int right = (int) (guideRect.right + variance);
            int bottom = (int) (guideRect.bottom + horVariance);

            if (left < xPadding) {
                left = xPadding;
            }

            if (right > maxRight) {
                right = maxRight;
            }

            if (top < yPadding) {
                top = yPadding;
            }

            if (bottom > maxBottom) {
                bottom = maxBottom;
            }

            captureRect.set(left, top, right, bottom);
            return;
        }
        captureRect.set(guideRect);
    }

    /**
     * previewGeometry must exist before updateOrientation fills guideRect, and
     * rectWidth/rectHeight are read only afterwards.
     */
    private void initView(Context context) {
        prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        displayMetrics = CameraUtils.getDisplayMetrics2(context);
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            shortSide = displayMetrics.widthPixels;
            longSide = displayMetrics.heightPixels;
        } else {
            shortSide = displayMetrics.heightPixels;
            longSide = displayMetrics.widthPixels;
        }
        faceDetected = false;
        facePaint = PaintFactory.createPaint(-65536, 10);
        framePaint = PaintFactory.createPaint(-16711936, 1);
        gridPaint = PaintFactory.createPaint(-16776961, 1);
        focusPaint = PaintFactory.createPaint(-256, 1);
        faceRect = new RectF();
        guideRect = new RectF();
        focusRect = new RectF();
        previewGeometry = new PreviewConfig(displayMetrics, rotation, (byte) 0);
        updateOrientation(rotation);
        autoSearchEnabled = prefs.getBoolean("Auto_Search_Face", false);
        rectWidth = Math.abs(guideRect.left - guideRect.right);
        rectHeight = Math.abs(guideRect.top - guideRect.bottom);
        int side = shortSide;
        // Half the gap between a 16:9 and a 4:3 frame on the long side.
        leftBound = (int) (side * 16 / 9 - side * 1.33f) / 2 + (int) (displayMetrics.density * 1.0f);
        rightBound = longSide - leftBound;
        detectionHandler = new ShotSequenceHandler();
        // Finishing clears autoSearchStarted so a later empty frame can restart the search; state
        // changes feed previewStarted, which gates the no-face path in onDraw.
        detectionHandler.setListener(new ShotSequenceHandler.ShotSequenceListener() {
            @Override
            public void onCountdownFinished() {
                autoSearchStarted = false;
            }

            @Override
            public void onCountdownStateChanged(boolean started) {
                previewStarted = started;
            }
        });
        secondaryHandler = new DockHandler();
        // Finishing allows onFacesDetected to start the dock countdown again; state changes are
        // stored as facesChanged.
        secondaryHandler.setListener(new DockHandler.DockListener() {
            @Override
            public void onDockFinished() {
                secondaryStarted = false;
            }

            @Override
            public void onDockStateChanged(boolean started) {
                setFacesChanged(started);
            }
        });
    }

    public final void setOverlayView(View overlay) {
        overlayView = overlay;
    }

    public final void setFaceStateCallback(FocusCallback callback) {
        faceStateCallback = callback;
    }

    public final void setCountdownText(TextView countdownText) {
        this.countdownText = countdownText;
    }

    public final void setFaceIcon(ImageView faceIconView) {
        this.faceIconView = faceIconView;
    }

    /**
     * Both handlers receive the same camera view so their countdowns act on the preview this view
     * draws over.
     */
    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (detectionHandler != null) {
            detectionHandler.setCameraView(this.cameraView);
        }

        if (secondaryHandler != null) {
            secondaryHandler.setCameraView(this.cameraView);
        }
    }

    public final void setCameraController(BleDeviceController controller) {
        cameraController = controller;
        if (detectionHandler != null) {
            detectionHandler.setController(cameraController);
        }

        if (secondaryHandler != null) {
            secondaryHandler.setController(cameraController);
        }
    }

    public final void setCountdownListener(CaptureController listener) {
        countdownListener = listener;
    }

    /**
     * On the listed manufacturers with auto search enabled, setting any mode starts the detection
     * countdown, once until its listener reports it finished.
     */
    public final void setMode(int currentMode) {
        mode = currentMode;
        if ((DeviceInfo.manufacturer.equalsIgnoreCase("HTC")
                || DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")
                || DeviceInfo.manufacturer.equalsIgnoreCase("GIGABYTE")
                || DeviceInfo.manufacturer.equalsIgnoreCase("Asus"))
                && autoSearchEnabled && !autoSearchStarted) {
            autoSearchStarted = true;
            detectionHandler.startCountdown();
        }

    }

    /**
     * Activation recomputes scale and capture rect on every call; deactivation clears
     * captureAllowed so mode 11 must qualify again.
     */
    private void setActive(boolean bool) {
        active = bool;
        if (active) {
            updateScaleFactor();
            updateCaptureRect();
        } else {
            captureAllowed = false;
        }
    }

    /**
     * Applies only with custom tracking speed on a non-FieBot product; otherwise, or for speeds
     * other than 0–2, scaleFactor keeps its previous value, initially 0.
     */
    public final void updateScaleFactor() {
        if (PreferenceStore.isTrackingSpeedCustom(getContext()) && !ProductPrefs.isFieBotChoice(getContext())) {
            int trackingSpeed = PreferenceStore.getTrackingSpeed(getContext());
            if (trackingSpeed == 0) {
                scaleFactor = scaleSmall;
            } else if (trackingSpeed == 1) {
                scaleFactor = scaleMedium;
            } else if (trackingSpeed == 2) {
                scaleFactor = scaleLarge;
            }
        }
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        if (debugDraw) {
            canvas.drawRect(guideRect, framePaint);
            for (RectF gridRect : gridRects) {
                canvas.drawRect(gridRect, gridPaint);
            }

            if (active && mode == 11) {
                canvas.drawRect(captureRect, focusPaint);
            }

        }

        // Everything below needs active tracking; with tracking off only the debug outlines
        // remain.
        if (!active) {
            return;
        }

        transform = new Matrix();
        if (faceDetected) {
            busy = 0;
            int oriWidth = getWidth();
            int oriHeight = getHeight();
            // Camera face coordinates run from -1000 to 1000 on both axes.
            transform.postRotate(0.0f);
            // Maps the camera's ±1000 range onto the view: for width 1080, x −1000 gives 0 and x
            // 1000 gives 1080.
            transform.postScale(oriWidth / 2000.0f, oriHeight / 2000.0f);
            transform.postTranslate(oriWidth / 2.0f, oriHeight / 2.0f);
            // Rebuilt every frame, so pickTrackedFace and hasEnoughFaces see only the current
            // detection.
            trackedFaces = new ArrayList<Camera.Face>();
            for (int i = 0; i < faces.length; i++) {
                Camera.Face face = faces[i];
                trackedFaces.add(face);
                faceRect = FocusRects.mapFaceRect(face, cameraView.getCameraId(), transform);
                // Mode 2 draws every in-bounds face unless the countdown icon is showing; modes 1,
                // 4 and 11 draw only the picked face further down.
                if (mode == 2) {
                    if (!iconShown && !(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)) {
                        drawFaceOverlay(canvas, faceRect, facePaint);
                    }
                } else if (mode != 11 && mode != 12 && mode != 13 && mode != 1 && mode != 4
                        && !(faceRect.left <= leftBound) && !(faceRect.right >= rightBound)) {
                    if (suppressDraw) {
                        return;
                    }

                    drawFaceOverlay(canvas, faceRect, facePaint);
                }
            }

            // Largest face first.
            Collections.sort(trackedFaces, new Comparator<Camera.Face>() {
                @Override
                public int compare(Camera.Face f1, Camera.Face f2) {
                    return f2.rect.width() - f1.rect.width();
                }
            });

            int dx;
            int dy;
            // In each mode a zero offset from computeFocusOffsets means the target already sits in
            // guideRect; any other offset goes to trackFace.
            switch (mode) {
                case 1: {
                    focusRect = FocusRects.mapFaceRect(pickTrackedFace(),
                            cameraView.getCameraId(), transform);
                    if (!isOutOfBounds(focusRect, leftBound, rightBound)) {
                        drawFaceOverlay(canvas, focusRect, facePaint);
                    }

                    int[] offset = FocusRects.computeFocusOffsets(
                            fitPreview, getWidth(), getHeight(),
                            scaleFactor, previewGeometry,
                            focusRect, guideRect);
                    dx = offset[0];
                    dy = offset[1];
                    if (dx == 0 && dy == 0) {
                        // Centred in mode 1: try to start the countdown, then mark the state reset
                        // so the next movement is sent again.
                        startCaptureIfReady();
                        resetMotion();
                    } else {
                        trackFace(focusRect, 1, dx, dy, 0.0f, null, null);
                    }
                    break;
                }
                case 2: {
                    // Mode 2 acts only on exactly two faces, taking the two widest after sorting;
                    // any other count resyncs the dock and stops the countdown.
                    if (faces.length == 2) {
                        int facing = cameraView.getCameraId();
                        Camera.Face t1 = trackedFaces.get(0);
                        Camera.Face t2 = trackedFaces.get(1);
                        focusRect = FocusRects.mapFacePairRect(t1, t2, facing, transform);
                        RectF f11 = FocusRects.mapFaceRect(t1, facing, transform);
                        RectF f21 = FocusRects.mapFaceRect(t2, facing, transform);
                        float x = Math.abs(f11.centerX() - f21.centerX());
                        float y = Math.abs(f11.centerY() - f21.centerY());
                        // Distance between the two face centres in view pixels.
                        float sub = (float) Math.sqrt(x * x + y * y);
                        int[] offset1 = FocusRects.computeFocusOffsets(
                                fitPreview, getWidth(), getHeight(),
                                scaleFactor, previewGeometry,
                                focusRect, guideRect);
                        dx = offset1[0];
                        dy = offset1[1];
                        if (dx == 0 && dy == 0) {
                            resetCapture();
                            // Faces count as close when the centre distance is below 1.2 times
                            // their summed widths, e.g. widths 200 and 180 allow up to 456 px.
                            if (sub < (f11.width() + f21.width()) * 1.2f) {
                                if (!countingDown) {
                                    if (readyToCount) {
                                        if (faceIconView != null) {
                                            faceIconView.setVisibility(View.VISIBLE);
                                            iconShown = true;
                                        } else {
                                            iconShown = false;
                                        }

                                        // startCountdown dereferences countdownText, so mode 2
                                        // needs setCountdownText before two close faces appear.
                                        startCountdown();
                                    }

                                    resetCounters();
                                    stableCount = 0;
                                    notifyFaceDisappeared();
                                }
                                pendingSent = true;
                                lastPendingSent = pendingSent;
                            } else if (!countingDown) {
                                iconShown = false;
                                readyToCount = true;
                                if (faceIconView != null) {
                                    faceIconView.setVisibility(View.GONE);
                                    iconShown = false;
                                }

                                cancelCountdown();
                                stableCount++;
                                // More than 15 such frames, or 10 on Lenovo, report the faces as
                                // apart and restart the count.
                                int limit = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
                                if (stableCount > limit) {
                                    stableCount = 0;
                                    notifyFaceAppeared();
                                }

                                pendingSent = true;
                                lastPendingSent = pendingSent;
                            }
                        } else if (!countingDown) {
                            iconShown = false;
                            if (faceIconView != null) {
                                faceIconView.setVisibility(View.GONE);
                                iconShown = false;
                            }

                            stableCount++;
                            int limit = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
                            if (stableCount > limit) {
                                stableCount = 0;
                                notifyFaceAppeared();
                            }
                            readyToCount = true;
                            trackFace(focusRect, 2, dx, dy, sub, f11, f21);
                        }
                    } else {
                        // Returning while counting also skips the refresh and overlay scheduling
                        // at the end of onDraw.
                        if (countingDown) {
                            return;
                        }

                        pendingSent = true;
                        lastPendingSent = pendingSent;
                        resetCapture();
                        cancelCountdown();
                        readyToCount = true;
                    }
                    break;
                }
                case 3: {
                    int facing = cameraView.getCameraId();
                    // The target is one rectangle covering all current faces.
                    focusRect = FocusRects.mapFacesRect(trackedFaces, facing, transform);
                    int[] offset4 = FocusRects.computeFocusOffsets(
                            fitPreview, getWidth(), getHeight(),
                            scaleFactor, previewGeometry,
                            focusRect, guideRect);
                    dx = offset4[0];
                    dy = offset4[1];
                    if (dx == 0 && dy == 0) {
                        onMultipleFaces();
                    } else {
                        trackFace(focusRect, 3, dx, dy, 0.0f, null, null);
                    }
                    break;
                }
                // Same target choice as mode 1, but centring only resyncs the dock and never
                // starts a capture.
                case 4: {
                    focusRect = FocusRects.mapFaceRect(pickTrackedFace(),
                            cameraView.getCameraId(), transform);
                    if (!isOutOfBounds(focusRect, leftBound, rightBound)) {
                        drawFaceOverlay(canvas, focusRect, facePaint);
                    }

                    int[] offset3 = FocusRects.computeFocusOffsets(
                            fitPreview, getWidth(), getHeight(),
                            scaleFactor, previewGeometry,
                            focusRect, guideRect);
                    dx = offset3[0];
                    dy = offset3[1];
                    if (dx == 0 && dy == 0) {
                        resetCapture();
                        resetMotion();
                    } else {
                        trackFace(focusRect, 4, dx, dy, 0.0f, null, null);
                    }
                    break;
                }
                case 11: {
                    focusRect = FocusRects.mapFaceRect(
                            pickTrackedFace(), cameraView.getCameraId(), transform);
                    // Mode 11 draws against the full long side instead of leftBound and
                    // rightBound.
                    if (!isOutOfBounds(focusRect, 0, longSide)) {
                        drawFaceOverlay(canvas, focusRect, facePaint);
                    }

                    // A captureRect centred at zero has not been computed yet, so following is
                    // allowed at once.
                    if (captureRect.centerX() != 0.0f && captureRect.centerY() != 0.0f) {
                        // Start following only once the face leaves the capture range in a direction the dock can turn to.
                        if (!captureAllowed) {
                            if (captureRect.left > focusRect.centerX()) {
                                // Example: face centre left of captureRect with rotation 270 and
                                // dockMode 1 leaves captureAllowed false, and the face is not
                                // followed.
                                captureAllowed = (previewGeometry.getRotation() != 270 || cameraController.dockMode != 1)
                                        && (previewGeometry.getRotation() != 90 || cameraController.dockMode != 2);
                            } else if (captureRect.right < focusRect.centerX()) {
                                captureAllowed = (previewGeometry.getRotation() != 90 || cameraController.dockMode != 1)
                                        && (previewGeometry.getRotation() != 270 || cameraController.dockMode != 2);
                            } else if (captureRect.top > focusRect.centerY()) {
                                captureAllowed = (previewGeometry.getRotation() != 0 || cameraController.dockMode != 1)
                                        && (previewGeometry.getRotation() != 180 || cameraController.dockMode != 2);
                            } else if (captureRect.bottom < focusRect.centerY()) {
                                captureAllowed = (previewGeometry.getRotation() != 180 || cameraController.dockMode != 1)
                                        && (previewGeometry.getRotation() != 0 || cameraController.dockMode != 2);
                            }
                        }
                    } else {
                        captureAllowed = true;
                    }

                    if (captureAllowed) {
                        int[] offset6 = FocusRects.computeFocusOffsets(
                                fitPreview, getWidth(), getHeight(),
                                scaleFactor, previewGeometry,
                                focusRect, guideRect);
                        dx = offset6[0];
                        dy = offset6[1];
                        if (dx == 0 && dy == 0) {
                            resetCapture();
                            resetMotion();
                            // Once centred, the face must leave captureRect again before mode 11
                            // resumes following.
                            captureAllowed = false;
                        } else {
                            trackFace(focusRect, 11, dx, dy, 0.0f, null, null);
                        }
                    } else {
                        resetCapture();
                        resetMotion();
                    }
                    break;
                }
                default:
                    break;
            }

            // Schedules the periodic counter reset that makes unchanged commands resend.
            if (!facesRefreshPending) {
                delayHandler.removeCallbacks(refreshTask);
                delayHandler.postDelayed(refreshTask, 500L);
                facesRefreshPending = true;
            }

            // A visible face cancels a pending overlayTask when landscape-locked, in modes 1 and
            // 4, or in modes 11–13; in other modes it stays scheduled.
            if (isLandscapeLocked()) {
                if (overlayScheduled) {
                    delayHandler.removeCallbacks(overlayTask);
                    overlayScheduled = false;
                }
            } else if (mode != 1 && mode != 4) {
                if ((mode == 11 || mode == 12 || mode == 13) && overlayScheduled) {
                    delayHandler.removeCallbacks(overlayTask);
                    overlayScheduled = false;
                }
            } else if (overlayScheduled) {
                delayHandler.removeCallbacks(overlayTask);
                overlayScheduled = false;
            }
        } else if (!previewStarted) {
            cancelCountdown();
            canvas.drawColor(0);
            pendingSent = true;
            lastPendingSent = pendingSent;
            if (!facesRefreshPending) {
                delayHandler.removeCallbacks(refreshTask);
                delayHandler.postDelayed(refreshTask, 500L);
                facesRefreshPending = true;
            }

            // Landscape-locked docks resync after 300 ms without faces, modes 11–13 after 800 ms,
            // modes 1 and 4 after 800 ms only if faces were recently seen; other modes with
            // facesChanged reset immediately.
            if (isLandscapeLocked()) {
                if (!overlayScheduled) {
                    delayHandler.removeCallbacks(overlayTask);
                    delayHandler.postDelayed(overlayTask, 300L);
                    overlayScheduled = true;
                }
            } else if (mode != 1 && mode != 4) {
                if (mode == 11 || mode == 11 || mode == 12 || mode == 13) {
                    if (!overlayScheduled) {
                        delayHandler.removeCallbacks(overlayTask);
                        delayHandler.postDelayed(overlayTask, 800L);
                        overlayScheduled = true;
                    }
                } else if (facesChanged) {
                    resetCapture();
                    cancelCountdown();
                    if (faceIconView != null) {
                        faceIconView.setVisibility(View.GONE);
                    }
                }
            } else if (facesChanged && !overlayScheduled) {
                delayHandler.removeCallbacks(overlayTask);
                delayHandler.postDelayed(overlayTask, 800L);
                overlayScheduled = true;
            }
        }

    }

    public final void setFacesChanged(boolean value) {
        facesChanged = value;
    }

    public final void clearFaces() {
        faceDetected = false;
        invalidate();
    }

    /**
     * Zeroing these makes the next non-zero offset or direction count as a change in
     * sendDirectionIfChanged.
     */
    public final void resetCounters() {
        lastX = 0;
        lastY = 0;
        lastEventType = 0;
    }

    /**
     * Always requests a dock resync first, subject to its throttle. Mode 3 starts the countdown
     * unless one is running and, with the multi-limit preference on, only once enough faces are
     * tracked; other modes also require pendingCapture.
     */
    private void startCaptureIfReady() {
        resetCapture();
        if (mode == 3) {
            if (!countingDown) {
                if (PreferenceStore.isFaceTrackingMultiLimitTake(getContext())) {
                    if (hasEnoughFaces()) {
                        startCountdown();
                    }

                } else {
                    startCountdown();
                }
            }
        } else if (!countingDown && pendingCapture) {
            startCountdown();
        }
    }

    /**
     * removeCallbacks first so repeated calls leave one pending start; the timer begins 500 ms
     * later in mode 3 and 1000 ms later otherwise.
     */
    private void startCountdown() {
        countingDown = true;
        readyToCount = false;
        countdownText.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(countdownTask);
        if (mode == 3) {
            uiHandler.postDelayed(countdownTask, 500L);
        } else {
            uiHandler.postDelayed(countdownTask, 1000L);
        }

    }

    /**
     * Does nothing unless a countdown is active, so the icon is hidden here only while counting.
     */
    private void cancelCountdown() {
        if (!countingDown) {
            return;
        }

        countdownText.setText("");
        countdownText.setVisibility(View.GONE);
        if (faceIconView != null) {
            faceIconView.setVisibility(View.GONE);
            iconShown = false;
        }

        countingDown = false;
        uiHandler.removeCallbacks(countdownTask);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

    }

    /**
     * Marks the state reset and clears the last-sent values so the next movement packet is not
     * suppressed as unchanged.
     */
    private void resetMotion() {
        pendingSent = true;
        lastPendingSent = pendingSent;
        resetCounters();
    }

    /**
     * Needs a non-empty trackedFaces, which faceDetected implies. While a face is being followed,
     * the face nearest the stored centre wins; otherwise the widest face is taken with distance 0.
     * The stored centre moves only when it is older than 2 s or the winner is within 200 camera
     * units (40000 = 200²), so a jump of 300 units within 2 s keeps the old anchor.
     */
    private Camera.Face pickTrackedFace() {
        Camera.Face closest = null;
        double distance = Double.MAX_VALUE;
        if (trackedTime > 0L) {
            for (Camera.Face face : trackedFaces) {
                double dista = Math.pow(trackedX - face.rect.centerX(), 2.0D)
                        + Math.pow(trackedY - face.rect.centerY(), 2.0D);
                if (dista < distance) {
                    closest = face;
                    distance = dista;
                }
            }
        }

        if (closest == null) {
            closest = trackedFaces.get(0);
            distance = 0.0D;
        }

        if (System.currentTimeMillis() - trackedTime > 2000L || distance < 40000.0D) {
            trackedX = closest.rect.centerX();
            trackedY = closest.rect.centerY();
            trackedTime = System.currentTimeMillis();
        }

        return closest;
    }

    /**
     * Touching a limit counts as out, since both comparisons include equality.
     */
    private static boolean isOutOfBounds(RectF rectF, int min, int max) {
        return rectF.left <= min || rectF.right >= max;
    }

    /**
     * When the dock is connected, command slot 17 is written first. Close faces start the
     * countdown only if a movement was already sent; faces apart follow the same 15/10-frame count
     * as in onDraw.
     */
    private void checkFaceSize(float distance, RectF firstRect, RectF secondRect) {
        if (cameraController.getDockManager() != null && cameraController.getDockManager().connected) {
            cameraController.getDockManager().writeCommand(CommandBytes.commandSlot17);
        }

        if (distance < (firstRect.width() + secondRect.width()) * 1.2f) {
            if (!countingDown) {
                if (faceIconView != null) {
                    faceIconView.setVisibility(View.VISIBLE);
                    iconShown = true;
                } else {
                    iconShown = false;
                }

                if (!countingDown && pendingCapture) {
                    startCountdown();
                }

                resetCounters();
                stableCount = 0;
                notifyFaceDisappeared();
            }
        } else {
            iconShown = false;
            if (faceIconView != null) {
                faceIconView.setVisibility(View.GONE);
            }

            cancelCountdown();
            stableCount++;
            int limit = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;
            if (stableCount > limit) {
                stableCount = 0;
                notifyFaceAppeared();
            }
        }

        pendingSent = true;
        lastPendingSent = pendingSent;
    }

    /**
     * Compares with the minimum face count from the multi-limit preference.
     */
    private boolean hasEnoughFaces() {
        return trackedFaces != null && trackedFaces.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext());
    }

    /**
     * Tries to start a capture unless enough faces are tracked and a countdown is already running.
     */
    private void onMultipleFaces() {
        if (!hasEnoughFaces() || !countingDown) {
            startCaptureIfReady();
            resetMotion();
        }
    }

    /**
     * Only landscape-locked docks treat a face fully inside guideRect, or with its centre inside,
     * as centred.
     */
    private boolean containsFace(RectF outer, RectF inner) {
        return isLandscapeLocked() && (outer.contains(inner) || outer.contains(inner.centerX(), inner.centerY()));
    }

    /**
     * Direction comes from DirectionCodes, using the opposite-diagonal variant when
     * Flags.oppositeGimbal is set. A face contained in guideRect, or a zero horizontal offset with
     * direction 37/38 in dockMode 1 or 39/40 in dockMode 2, is treated like a centred target for
     * its mode. Otherwise the direction is sent in every case except mode 3 with enough faces
     * while a countdown runs.
     */
    private void trackFace(RectF rect, int type, int offsetX, int offsetY, float distance, RectF firstRect,
            RectF secondRect) {
        byte direction;
        if (Flags.oppositeGimbal) {
            direction = DirectionCodes.computeOppositeDiagonalDirection(rect, guideRect, rotation, cameraView.getCameraId());
        } else {
            direction = DirectionCodes.computeDiagonalDirection(rect, guideRect, rotation, cameraView.getCameraId());
        }
        if (containsFace(guideRect, rect)) {
            if (type == 1) {
                startCaptureIfReady();
                pendingSent = true;
                return;
            }
            if (type == 2) {
                checkFaceSize(distance, firstRect, secondRect);
                return;
            }
            if (type == 3) {
                onMultipleFaces();
                return;
            }
            if (type == 4 || type == 11) {
                resetCapture();
                pendingSent = true;
            }
            return;
        }
        if (cameraController.dockMode == 1) {
            if (offsetX == 0 && (direction == 37 || direction == 38)) {
                if (type == 1) {
                    startCaptureIfReady();
                    pendingSent = true;
                    return;
                }
                if (type == 2) {
                    checkFaceSize(distance, firstRect, secondRect);
                    return;
                }
                if (type == 3) {
                    onMultipleFaces();
                    return;
                }
                if (type != 4 && type != 11) {
                    return;
                }
                resetCapture();
                pendingSent = true;
                return;
            }
            if (offsetX > 0) {
                if (type != 3 || !hasEnoughFaces()) {
                    sendDirectionIfChanged(direction, offsetX, offsetY);
                    return;
                }
                if (countingDown) {
                    return;
                }
            } else {
                if (type != 3 || !hasEnoughFaces()) {
                    sendDirectionIfChanged(direction, offsetX, offsetY);
                    return;
                }
                if (countingDown) {
                    return;
                }
            }
        } else if (cameraController.dockMode == 2) {
            if (offsetX == 0 && (direction == 39 || direction == 40)) {
                if (type == 1) {
                    startCaptureIfReady();
                    pendingSent = true;
                    return;
                }
                if (type == 2) {
                    checkFaceSize(distance, firstRect, secondRect);
                    return;
                }
                if (type == 3) {
                    onMultipleFaces();
                    return;
                }
                if (type != 4 && type != 11) {
                    return;
                }
                resetCapture();
                pendingSent = true;
                return;
            }
            if (offsetX > 0) {
                if (type != 3 || !hasEnoughFaces()) {
                    sendDirectionIfChanged(direction, offsetX, offsetY);
                    return;
                }
                if (countingDown) {
                    return;
                }
            } else {
                if (type != 3 || !hasEnoughFaces()) {
                    sendDirectionIfChanged(direction, offsetX, offsetY);
                    return;
                }
                if (countingDown) {
                    return;
                }
            }
        } else if (type == 3 && hasEnoughFaces() && countingDown) {
            return;
        }

        sendDirectionIfChanged(direction, offsetX, offsetY);

    }

    /**
     * Skipped if the last command was within 60 ms, unless the last event was a direction; e.g.
     * two resyncs 30 ms apart send only the first. Zeroing lastEventType makes the next direction
     * count as new.
     */
    public final void resetCapture() {
        if (System.currentTimeMillis() - lastCommandTime >= 60L || lastEventType != 0) {
            lastCommandTime = System.currentTimeMillis();
            lastEventType = 0;
            if (cameraController != null) {
                cameraController.requestDockSync();
            }
        }
    }

    /**
     * Drops a packet within 60 ms of any previous command, including a resync; with a controller
     * set, getDockManager must not be null.
     */
    private void sendDirection(byte direction, int offsetX, int offsetY) {
        if (System.currentTimeMillis() - lastCommandTime < 60L) {
            return;
        }

        lastCommandTime = System.currentTimeMillis();
        if (cameraController != null) {
            cameraController.getDockManager().sendPacket(direction, offsetX, offsetY);
        }

    }

    /**
     * Sends only when offsets, direction or the pending flag differ from the last send. Movement
     * cancels any countdown, and pendingCapture allows the next centred frame to start one.
     */
    private void sendDirectionIfChanged(byte direction, int offsetX, int offsetY) {
        if (lastX != offsetX || lastY != offsetY || lastEventType != direction || lastPendingSent != pendingSent) {
            cancelCountdown();
            pendingSent = false;
            sendDirection(direction, offsetX, offsetY);
            lastX = offsetX;
            lastY = offsetY;
            lastEventType = direction;
            lastPendingSent = pendingSent;
            pendingCapture = true;
        }

    }

    /**
     * detectedFaces must be non-null when enabled. An empty array starts the auto search, the dock
     * countdown and the 5 s timeout, each only if not already running. A non-empty array stops a
     * running search, stores the faces, messages the dock handler and clears a pending timeout.
     */
    public final void onFacesDetected(Camera.Face[] detectedFaces, boolean enabled) {
        setActive(enabled);
        if (enabled) {
            if (detectedFaces.length == 0) {
                faceDetected = false;
                if (autoSearchEnabled && !autoSearchStarted) {
                    autoSearchStarted = true;
                    detectionHandler.startCountdown();
                }

                if (!secondaryStarted) {
                    secondaryStarted = true;
                    secondaryHandler.startDockCountdown();
                }

                if (!timeoutPending) {
                    timeoutPending = true;
                    mainHandler.postDelayed(faceTimeoutTask, 5000L);
                }
            } else {
                if (autoSearchEnabled && autoSearchStarted) {
                    detectionHandler.sendMessage(detectionHandler
                            .obtainMessage(0));
                }

                faceDetected = true;
                faces = detectedFaces;
                if (secondaryHandler != null) {
                    secondaryHandler.sendMessage(secondaryHandler
                            .obtainMessage(0));
                }

                facesChanged = true;
                if (timeoutPending) {
                    mainHandler.post(clearTask);
                }
            }

            invalidate();

        } else {
            faceDetected = false;
            invalidate();
        }
    }

    public final void notifyDetector() {
        if (detectionHandler != null) {
            detectionHandler.sendMessage(detectionHandler.obtainMessage(0));
        }

    }

    /**
     * trackedTime 0 makes pickTrackedFace forget the followed face; on Lenovo face detection is
     * also stopped here.
     */
    public final void onPreviewStopped() {
        resetCapture();
        cancelCountdown();
        trackedTime = 0L;
        if (faceIconView != null) {
            faceIconView.setVisibility(View.GONE);
        }

        if (cameraView != null && DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")) {
            cameraView.stopFaceDetection();
        }

        if (autoSearchEnabled && autoSearchStarted) {
            detectionHandler.sendMessage(detectionHandler.obtainMessage(0));
        }

        if (timeoutPending) {
            mainHandler.post(clearTask);
        }

        captureCount = 0;
    }

    /**
     * Rereads the preference so later empty frames start or skip the auto search.
     */
    public final void reloadAutoSearch() {
        autoSearchEnabled = prefs.getBoolean("Auto_Search_Face", false);
    }

    /**
     * Clears faceDetected so the next draw has no stale faces, whatever the new state.
     */
    public final void setPreviewEnabled(boolean enabled) {
        setActive(enabled);
        faceDetected = false;
        invalidate();
    }

    /**
     * onCaptureStart comes from the 5 s no-face timeout, onCaptureEnd from clearTask when faces
     * return or the preview stops.
     */
    public interface OnCaptureListener {
        void onCaptureStart();

        void onCaptureEnd();
    }

    /**
     * onFaceDisappeared fires when two faces are close enough for a countdown; onFaceAppeared
     * after they stay apart past the frame limit.
     */
    public interface OnFaceStateListener {
        void onFaceAppeared();

        void onFaceDisappeared();
    }

}
