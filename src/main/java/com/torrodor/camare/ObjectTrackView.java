/*
 * Overlays touch-selected object tracking on a camera preview. While active, a drag draws a
 * selection; on release it is mapped into tracker coordinates and state becomes 0. Preview frames
 * arrive through FrameCallback into a two-slot Mat buffer and wake a TrackerWorker thread waiting
 * on frameLock. That thread prepares a frame, initialises or updates KCFTracker, maps the result
 * back into displayRect and posts a redraw. onDraw then shows the selection, the tracked box, or a
 * lost-target patch with tip text, and keeps a TrackController in step. cameraView must be set
 * before touches or drawing, since both read its size.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.analytics.AppConfig;
import com.torrodor.ui.TextHelper;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.capture.CaptureController;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.galnovio.common.util.NativeLibLoader;
import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ObjectTrackView extends View {

    /**
     * Static, so one switch covers every instance; when on, worker.trackRect is outlined and
     * updateTracker forces an extra ratio update and redraw.
     */
    public static boolean debugDraw = false;

    private BleDeviceController dataSource;

    private Context context;

    private CaptureController callback;

    private boolean mirrored;

    private int orientation;

    /**
     * Preview size defaults to 640x480 until a frame arrives with a Camera, then follows the
     * camera's preview size.
     */
    private int previewHeight = 480;

    private int previewWidth = 640;

    private TrackController worker;

    private CameraView cameraView;

    private DisplayMetrics metrics;

    private PreviewConfig displayAdapter;

    /**
     * Two slots chosen by frameIndex; FrameCallback fills the slot the worker will read next, and
     * both are reallocated under frameLock when the preview width changes.
     */
    private Mat[] frames;

    private Mat grayFrame = new Mat();

    private Mat resizedFrame = new Mat();

    /**
     * Tracker coordinates are preview coordinates divided by this factor, and displayRect
     * multiplies by it again.
     */
    private int scale = 10;

    /**
     * Besides holding the tracker's rectangle, this object is the monitor for state changes, so a
     * touch cannot change state while the worker is inside init or update.
     */
    private RectF trackerRect = new RectF();

    private android.graphics.RectF displayRect = new android.graphics.RectF();

    /**
     * -1 until the first frame, which is then placed in both slots so the worker never reads an
     * unfilled slot.
     */
    private int frameIndex = -1;

    /**
     * Guards frames, stopped and tracker, and carries the wait/notify handshake between
     * FrameCallback, stop and TrackerWorker.
     */
    private Object frameLock = new Object();

    private boolean stopped = false;

    private KCFTracker tracker;

    private Paint boxPaint = new Paint();

    private Paint textPaint = new Paint();

    /**
     * zoom divides the selection in the size test and in the tracker mapping; zoomFactor divides
     * only the worker's mapping back to view pixels.
     */
    private float zoom = 1.0f;

    private float zoomFactor = 1.0f;

    private boolean dragging = false;

    /**
     * -1: no target and the worker skips frames; 0: a selection is waiting for tracker init; above
     * 0: the tracker was initialised and each frame is an update.
     */
    private int state = -1;

    private PointF startPoint = new PointF();

    private boolean forceMirror = false;

    private android.graphics.RectF selection;

    /**
     * Result of the latest update; false switches onDraw to the lost-target drawing.
     */
    private boolean tracking = false;

    /**
     * Gates both touch handling and frame intake; start sets it and stop clears it.
     */
    private boolean active = false;

    private Bitmap normalBitmap;

    private Bitmap loseBitmap;

    private NinePatch normalPatch;

    private NinePatch losePatch;

    private ArrayList<android.graphics.RectF> history = new ArrayList<>();

    private PointF tempPoint;

    private Paint trackPaint = new Paint();

    private float cornerLength = 25.0f;

    /**
     * Stored by startWithMode; 100 enables the automatic centred selection in onDraw.
     */
    private int trackingMode;

    /**
     * Preview pixels per cameraView pixel on each axis, refreshed on every ACTION_DOWN and while
     * the automatic box is drawn.
     */
    private float scaleY;

    private float scaleX;

    /**
     * Volatile because the countdown and touch handlers clear it while onDraw reads it; while true
     * (and in mode 100 with the beta option), onDraw keeps showing the automatic box.
     */
    public volatile boolean running = true;

    private CountDownTimer countdown;

    private TextView countdownView;

    public ObjectTrackView(Context context) {
        this(context, null, 0);
    }

    public ObjectTrackView(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
        // NV21 preview buffers: height * 1.5 rows
        this.frames = new Mat[]{new Mat(this.previewHeight + this.previewHeight / 2, this.previewWidth, org.opencv.core.a.a), new Mat(this.previewHeight + this.previewHeight / 2, this.previewWidth, org.opencv.core.a.a)};
        this.metrics = new DisplayMetrics();
        this.metrics = getResources().getDisplayMetrics();
        this.displayAdapter = new PreviewConfig(this.metrics, 0, (byte) 0);
        this.tracker = new KCFTracker();
        this.tempPoint = new PointF();
        this.selection = new android.graphics.RectF();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.DKGRAY);
        this.textPaint.setTextSize(44.0f);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.boxPaint.setStyle(Paint.Style.STROKE);
        this.boxPaint.setStrokeWidth(6.0f);
        this.boxPaint.setAntiAlias(true);
        this.boxPaint.setColor(Color.GREEN);
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(4.0f);
        this.trackPaint.setColor(Color.rgb(255, 165, 0));
        // If decoding throws, both bitmaps are nulled and the patches stay null, so a lost target
        // later draws neither patch nor tip text.
        try {
            this.normalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_normal);
            this.loseBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_lose);
            this.normalPatch = toNinePatch(this.normalBitmap);
            this.losePatch = toNinePatch(this.loseBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            this.normalBitmap = null;
            this.loseBitmap = null;
        }
    }

    public ObjectTrackView(Context context, @Nullable AttributeSet attr) {
        this(context, attr, 0);
    }

    private boolean initialized = false;

    public final void setCountdownView(TextView countdownView) {
        this.countdownView = countdownView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch cancels a pending countdown, even while inactive, so the automatic selection
        // never fires after the user has touched the view.
        if (this.countdown != null) {
            this.countdown.cancel();
        }
        // Returning false leaves the event unconsumed while tracking is off.
        if (!this.active) {
            return false;
        }
        // Clearing running stops the automatic box, letting a manual selection take over.
        this.running = false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.dragging = true;
                this.startPoint.x = x;
                this.startPoint.y = y;
                this.selection.left = x;
                this.selection.top = y;
                this.selection.right = x;
                this.selection.bottom = y;
                // Pressing while a target is being tracked first calls worker.trigger, then drops
                // state to -1 under the trackerRect lock, so the worker finishes any current
                // update before it starts skipping frames.
                if (this.state > 0 && this.worker != null) {
                    this.worker.trigger();
                }
                synchronized (this.trackerRect) {
                    this.state = -1;
                }
                // Example: a 640x480 preview in a 1280x960 camera view gives scaleX = scaleY =
                // 0.5.
                this.scaleY = ((float) this.previewHeight) / ((float) this.cameraView.getHeight());
                this.scaleX = ((float) this.previewWidth) / ((float) this.cameraView.getWidth());
                break;
            case MotionEvent.ACTION_UP:
                this.dragging = false;
                updateSelection(x, y);
                // Only accept selections that are large enough and not too elongated
                if (this.selection.width() / this.zoom > 25.0f && this.selection.height() / this.zoom > 25.0f
                        && this.selection.width() / this.selection.height() < 32.0f
                        && this.selection.height() / this.selection.width() < 32.0f) {
                    // With zoom 1, a 30x40 selection passes, 30x20 fails on height, and 1000x30
                    // fails because 1000/30 is about 33.3, not below 32. An accepted selection
                    // becomes state 0, and displayRect is rebuilt from trackerRect so the box
                    // snaps to whole pixels; unlike the worker's mapping, zoomFactor is not
                    // applied here.
                    resetSelection();
                    this.displayRect.left = (float) ((int) (this.trackerRect.getX() * this.zoom * this.scale / this.scaleX));
                    this.displayRect.top = (float) ((int) (this.trackerRect.getY() * this.zoom * this.scale / this.scaleY));
                    this.displayRect.right = (float) ((int) ((this.trackerRect.getX() + this.trackerRect.getWidth()) * this.zoom * this.scale / this.scaleX));
                    this.displayRect.bottom = (float) ((int) ((this.trackerRect.getY() + this.trackerRect.getHeight()) * this.zoom * this.scale / this.scaleY));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.dragging = true;
                updateSelection(x, y);
                break;
        }
        // Redraws after every handled event so the corner marks follow the finger.
        invalidate();
        return true;
    }

    // Converts the on-screen selection into tracker coordinates and requests tracker initialisation.
    public final void resetSelection() {
        // Setting state 0 and the rectangle under one lock means the worker sees both together and
        // initialises on its next processed frame. Example: left 400, scaleX 0.5, zoom 1, scale 10
        // gives x = 400*0.5/1/10 = 20.
        synchronized (this.trackerRect) {
        this.state = 0;
        this.trackerRect.setX(this.selection.left * this.scaleX / this.zoom / this.scale);
        this.trackerRect.setY(this.selection.top * this.scaleY / this.zoom / this.scale);
        this.trackerRect.setWidth(this.selection.width() * this.scaleX / this.zoom / this.scale);
        this.trackerRect.setHeight(this.selection.height() * this.scaleY / this.zoom / this.scale);
        }
    }

    /**
     * Normalises the drag in any direction: start (100,100) and end (60,150) give left 60, top
     * 100, right 100, bottom 150.
     */
    private void updateSelection(float endX, float endY) {
        this.selection.left = Math.min(endX, this.startPoint.x);
        this.selection.top = Math.min(endY, this.startPoint.y);
        this.selection.right = this.selection.left + Math.abs(endX - this.startPoint.x);
        this.selection.bottom = this.selection.top + Math.abs(endY - this.startPoint.y);
    }

    public final void start(int mode) {
        // A previous worker destroys the tracker and nulls it under this same lock when it stops,
        // so a fresh one is created here if needed.
        synchronized (this.frameLock) {
            if (this.tracker == null) {
                this.tracker = new KCFTracker();
            }
            this.active = true;
            this.stopped = false;
        }
        this.running = true;
        new Thread(new TrackerWorker()).start();
        // The controller gets mirrored and the current view size only here; later size and
        // rotation changes reach it through updateTracker.
        this.worker = new TrackController(getContext(), this.dataSource, this.mirrored, getWidth(), getHeight(), this.displayAdapter, this.cameraView);
        updateTracker();
        this.worker.updateRatio();
        this.worker.setCallback(this.callback);
        this.worker.setHintView(this.hintView);
        this.worker.createOverlay();
        this.worker.setMode(mode);
    }

    public final void startWithMode(int mode) {
        // The controller always gets mode 2 from here; the argument only becomes trackingMode,
        // where 100 turns on the automatic selection.
        start(2);
        this.trackingMode = mode;
    }

    public final void stop() {
        if (this.worker != null) {
            // The overlay is stopped only when the controller is in mode 1.
            this.worker.trigger();
            if (this.worker.getMode() == 1) {
                this.worker.stopOverlay();
            }
        }
        this.active = false;
        this.state = -1;
        // stopped plus notifyAll releases the worker from wait; its loop then ends and it destroys
        // the tracker.
        synchronized (this.frameLock) {
            this.stopped = true;
            this.frameLock.notifyAll();
        }
        invalidate();
        if (countdown != null) {
            countdown.cancel();
        }
        // Nulling the timer lets a later onDraw in mode 100 start a new countdown.
        countdown = null;
    }

    public final void setMirror(boolean mirror) {
        boolean z;
        this.mirrored = mirror;
        // Mirroring is forced when forceMirror is set or the dock label is a FieBot dock; for
        // example, mirror false with such a dock still leaves mirrored true.
        if (this.forceMirror) {
            z = true;
        } else if (this.dataSource != null) {
            z = DeviceModels.isFieBotDock(this.dataSource.getDockManager().getLabel());
        } else {
            z = false;
        }
        if (z) {
            this.mirrored = true;
        }
        // Reapplies the current orientation so that displayAdapter and any controller get fresh
        // geometry.
        setOrientation(this.orientation);
    }

    private TextView hintView;

    private long secondsLeft = 0L;

    public final void setDataSource(BleDeviceController dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Returns null when the bitmap carries no nine-patch chunk; onDraw then skips the lost-target
     * drawing.
     */
    private static NinePatch toNinePatch(Bitmap source) {
        byte[] chunk = source.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatch(source, chunk, null);
        }
        return null;
    }

    public final void setOrientation(int rotateDegree) {
        this.orientation = rotateDegree;
        this.displayAdapter.setRotation(rotateDegree);
        updateTracker();
    }

    /**
     * Before start there is no controller, so only the debug redraw can happen; otherwise the
     * current view size is written into displayAdapter before the controller recomputes its
     * rectangle.
     */
    public final void updateTracker() {
        if (this.worker != null) {
            this.displayAdapter.setWidth(getWidth());
            this.displayAdapter.setHeight(getHeight());
            this.worker.setCameraInfo(this.displayAdapter);
            this.worker.computeRect();
        }
        if (debugDraw) {
            if (this.worker != null) {
                this.worker.updateRatio();
            }
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void drawCorners(Canvas canvas, android.graphics.RectF rect) {
        Path trackerPath = new Path();
        trackerPath.moveTo(rect.left, rect.top + this.cornerLength);
        trackerPath.lineTo(rect.left, rect.top);
        trackerPath.lineTo(rect.left + this.cornerLength, rect.top);
        trackerPath.moveTo(rect.right - this.cornerLength, rect.top);
        trackerPath.lineTo(rect.right, rect.top);
        trackerPath.lineTo(rect.right, rect.top + this.cornerLength);
        trackerPath.moveTo(rect.right, rect.bottom - this.cornerLength);
        trackerPath.lineTo(rect.right, rect.bottom);
        trackerPath.lineTo(rect.right - this.cornerLength, rect.bottom);
        trackerPath.moveTo(rect.left + this.cornerLength, rect.bottom);
        trackerPath.lineTo(rect.left, rect.bottom);
        trackerPath.lineTo(rect.left, rect.bottom - this.cornerLength);
        trackerPath.moveTo(rect.left, rect.top + this.cornerLength);
        canvas.drawPath(trackerPath, this.boxPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        android.graphics.RectF rectF;
        if (debugDraw && this.worker != null && this.worker.trackRect != null) {
            canvas.drawRect(this.worker.trackRect, this.trackPaint);
        }
        // The first draw happens after layout, when getWidth and getHeight are known, so the
        // controller is refreshed once here.
        if (!this.initialized) {
            this.initialized = true;
            updateTracker();
        }
        if (AppConfig.getInstance().isBetaOptionOpen() && this.running && this.trackingMode == 100) {
            // Centered default target box, selected automatically when the countdown ends
            this.scaleY = ((float) this.previewHeight) / ((float) this.cameraView.getHeight());
            this.scaleX = ((float) this.previewWidth) / ((float) this.cameraView.getWidth());
            // Example: a 1080-pixel-wide camera view with 150 dp equal to 450 px gives left
            // (1080-450)/2 = 315 and right 765.
            float left = (float) ((this.cameraView.getWidth() - CommonUtils.dpToPx(this.context, 150.0f)) / 2);
            float right = CommonUtils.dpToPx(this.context, 150.0f) + left;
            float top = (float) ((this.cameraView.getHeight() - CommonUtils.dpToPx(this.context, 150.0f)) / 2);
            float bottom = CommonUtils.dpToPx(this.context, 150.0f) + top;
            rectF = this.selection;
            rectF.set(left, top, right, bottom);
            canvas.drawRect(this.selection, this.boxPaint);
            // A single five-second timer with one-second ticks; the null check stops each redraw
            // from starting another one.
            if (this.countdown == null) {
                this.countdown = new CountDownTimer(5000L, 1000L) {
                    @Override
                    public final void onTick(long millisUntilFinished) {
                        // Whole seconds remain, truncated: 3400 ms left shows 3. countdownView
                        // must be set before mode 100 is used.
                        ObjectTrackView.this.secondsLeft = millisUntilFinished / 1000;
                        ObjectTrackView.this.countdownView.setText("" + ObjectTrackView.this.secondsLeft);
                        ObjectTrackView.this.countdownView.setVisibility(VISIBLE);
                        TextHelper.animate(ObjectTrackView.this.countdownView);
                    }

                    @Override
                    public final void onFinish() {
                        // The centred box is accepted through resetSelection using the ratios set
                        // just above, without the size checks that ACTION_UP applies.
                        ObjectTrackView.this.resetSelection();
                        ObjectTrackView.this.running = false;
                        ObjectTrackView.this.countdown = null;
                        ObjectTrackView.this.countdownView.setVisibility(GONE);
                        ObjectTrackView.this.postInvalidate();
                    }
                }.start();
            }
        }
        // Corner marks follow the drag only while tracking is switched on.
        if (this.dragging && this.active) {
            drawCorners(canvas, this.selection);
        }
        // Nothing more is drawn with no target or while init is pending.
        if (this.state <= 0) {
            return;
        }
        if (this.tracking) {
            // The controller gets the same box that is drawn, once per frame.
            this.worker.updateRect(this.displayRect);
            drawCorners(canvas, this.displayRect);
            return;
        }
        // Reached on each frame the tracker fails to follow; the controller is triggered and its
        // overlay stopped every time until the target is found again or cleared.
        this.worker.trigger();
        this.worker.stopOverlay();
        rectF = this.displayRect;
        if (this.losePatch != null) {
            this.losePatch.draw(canvas, rectF);
            // After translating to the view centre and rotating by 270 (clockwise), a point (x',
            // y') lands on screen at (centre x + y', centre y - x'). So the white text appears at
            // x = right + 44, y = centerY, to the right of the box, and the dark copy is offset by
            // 4 px on both axes as a shadow.
            if (this.orientation == 270) {
                canvas.save();
                canvas.translate((float) (this.cameraView.getWidth() / 2), (float) (this.cameraView.getHeight() / 2));
                canvas.rotate((float) this.orientation);
                this.textPaint.setColor(Color.DKGRAY);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), ((float) (this.cameraView.getHeight() / 2)) - this.displayRect.centerY() - 4.0f, (this.displayRect.right + 48.0f) - ((float) (this.cameraView.getWidth() / 2)), this.textPaint);
                this.textPaint.setColor(Color.WHITE);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), ((float) (this.cameraView.getHeight() / 2)) - this.displayRect.centerY(), (this.displayRect.right + 44.0f) - ((float) (this.cameraView.getWidth() / 2)), this.textPaint);
                canvas.restore();
                return;
            } else if (this.orientation == 0) {
                this.textPaint.setColor(Color.DKGRAY);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.displayRect.centerX() + 4.0f, this.displayRect.bottom + 48.0f, this.textPaint);
                this.textPaint.setColor(Color.WHITE);
                canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.displayRect.centerX(), this.displayRect.bottom + 44.0f, this.textPaint);
            }
        }
    }

    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (this.cameraView != null) {
            // Frames arrive only if a non-null camera view is given.
            this.cameraView.setThirdFrameListener(new FrameCallback());
        }
    }

    public final void setCallback(CaptureController callback) {
        this.callback = callback;
    }

    public final void setHintView(TextView hintView) {
        this.hintView = hintView;
    }

    public final class FrameCallback implements CameraView.PreviewFrameListener {

        @Override
        public final void onFrame(byte[] frame, Camera camera) {
            // Frames are dropped while inactive, so the worker stays blocked in wait.
            if (ObjectTrackView.this.active) {
                synchronized (ObjectTrackView.this.frameLock) {
                    if (camera != null) {
                        Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        // A size change is detected by width alone, and both slots are rebuilt for
                        // the new preview size.
                        if (ObjectTrackView.this.previewWidth != previewSize.width) {
                            ObjectTrackView.this.previewWidth = previewSize.width;
                            ObjectTrackView.this.previewHeight = previewSize.height;
                            ObjectTrackView.this.frames[0] = new Mat(ObjectTrackView.this.previewHeight + ObjectTrackView.this.previewHeight / 2, ObjectTrackView.this.previewWidth, org.opencv.core.a.a);
                            ObjectTrackView.this.frames[1] = new Mat(ObjectTrackView.this.previewHeight + ObjectTrackView.this.previewHeight / 2, ObjectTrackView.this.previewWidth, org.opencv.core.a.a);
                        }
                    }
                    // The first frame goes into slot 0 as well as slot 1, so whichever slot the
                    // worker reads first is filled.
                    if (-1 == ObjectTrackView.this.frameIndex) {
                        ObjectTrackView.this.frameIndex = 0;
                        ObjectTrackView.this.frames[ObjectTrackView.this.frameIndex].a(frame);
                    }
                    // The target slot is the one the worker reads after its next flip of
                    // frameIndex.
                    ObjectTrackView.this.frames[1 - ObjectTrackView.this.frameIndex].a(frame);
                    // notify rather than notifyAll suffices because one TrackerWorker is expected
                    // to wait on this lock.
                    ObjectTrackView.this.frameLock.notify();
                }
            }
        }
    }

    private final class TrackerWorker implements Runnable {
        @Override
        public final void run() {
            do {
                synchronized (ObjectTrackView.this.frameLock) {
                    try {
                        // Woken by each notify in onFrame or by stop. An interrupt is only logged,
                        // and the loop carries on.
                        if (!ObjectTrackView.this.stopped) {
                            ObjectTrackView.this.frameLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!ObjectTrackView.this.stopped) {
                    Mat frame = ObjectTrackView.this.frames[ObjectTrackView.this.frameIndex];
                    if (!frame.b()) {
                        // With state -1 the frame is skipped, but the index is still flipped
                        // below.
                        if (ObjectTrackView.this.state >= 0) {
                            Imgproc.a(frame, ObjectTrackView.this.resizedFrame, 92);
                            Mat destMat = ObjectTrackView.this.resizedFrame;
                            Imgproc.a(destMat, ObjectTrackView.this.grayFrame, new org.opencv.core.e(destMat.a() / ObjectTrackView.this.scale, ObjectTrackView.this.resizedFrame.d() / ObjectTrackView.this.scale));
                            // For camera id 1 an extra in-place Core.a pass with flag 1 is applied
                            // before tracking.
                            if (ObjectTrackView.this.cameraView.getCameraId() == 1) {
                                Core.a(ObjectTrackView.this.grayFrame, ObjectTrackView.this.grayFrame, 1);
                            }
                            synchronized (ObjectTrackView.this.trackerRect) {
                            if (ObjectTrackView.this.state == 0) {
                                // Init consumes the rectangle set by resetSelection; the state
                                // then moves to 1, so later frames go to update.
                                ObjectTrackView.this.tracker.init(ObjectTrackView.this.grayFrame, ObjectTrackView.this.trackerRect);
                                ObjectTrackView.this.state = 1;
                            } else if (ObjectTrackView.this.state > 0 && ObjectTrackView.this.tracker.update(ObjectTrackView.this.grayFrame, ObjectTrackView.this.trackerRect)) {
                                // Example: x 20, width 10, zoom 1, scale 10, scaleX 0.5,
                                // zoomFactor 1 give left 400 and right 600; the int casts
                                // truncate, so 399.9 becomes 399.
                                ObjectTrackView.this.displayRect.left = (float) ((int) (ObjectTrackView.this.trackerRect.getX() * ObjectTrackView.this.zoom * ObjectTrackView.this.scale / ObjectTrackView.this.scaleX / ObjectTrackView.this.zoomFactor));
                                ObjectTrackView.this.displayRect.top = (float) ((int) (ObjectTrackView.this.trackerRect.getY() * ObjectTrackView.this.zoom * ObjectTrackView.this.scale / ObjectTrackView.this.scaleY / ObjectTrackView.this.zoomFactor));
                                ObjectTrackView.this.displayRect.right = (float) ((int) ((ObjectTrackView.this.trackerRect.getX() + ObjectTrackView.this.trackerRect.getWidth()) / ObjectTrackView.this.scaleX * ObjectTrackView.this.zoom * ObjectTrackView.this.scale / ObjectTrackView.this.zoomFactor));
                                ObjectTrackView.this.displayRect.bottom = (float) ((int) ((ObjectTrackView.this.trackerRect.getY() + ObjectTrackView.this.trackerRect.getHeight()) / ObjectTrackView.this.scaleY * ObjectTrackView.this.zoom * ObjectTrackView.this.scale / ObjectTrackView.this.zoomFactor));
                                ObjectTrackView.this.tracking = true;
                            } else {
                                // A failed update keeps state above 0, so later frames keep
                                // calling update and tracking can recover without a new selection.
                                ObjectTrackView.this.tracking = false;
                            }
                            }
                            // Redraws after every processed frame, whether or not tracking
                            // succeeded.
                            ObjectTrackView.this.postInvalidate();
                        }
                    }
                    // Flipping moves reading to the slot FrameCallback filled meanwhile.
                    ObjectTrackView.this.frameIndex = 1 - ObjectTrackView.this.frameIndex;
                }
            } while (!ObjectTrackView.this.stopped);
            // Releases the native tracker. start creates a new one when it finds null; a start
            // that came first keeps the tracker for its own thread.
            synchronized (ObjectTrackView.this.frameLock) {
                if (ObjectTrackView.this.stopped && ObjectTrackView.this.tracker != null) {
                    ObjectTrackView.this.tracker.destroy();
                    ObjectTrackView.this.tracker = null;
                }
            }
        }

        private TrackerWorker() {
        }
    }

    static {
        // Loaded during class initialisation, before any constructor creates a KCFTracker or a
        // Mat.
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }
}
