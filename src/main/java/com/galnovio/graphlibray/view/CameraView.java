/*
 * A camera preview surface that opens a front or back camera, picks preview and picture sizes, and
 * shows a tap-to-focus marker or a frame over the largest detected face. Preview frames are
 * double-buffered into two OpenCV Mats by the camera callback; a FrameLoop worker, woken through
 * frameLock, turns each frame's brightness into exposure-compensation steps. Face detection fills
 * a rolling window of faces; when they hold still, a three-second countdown runs and then takes a
 * picture. The surface callbacks drive cameraState, startPreview and stopCamera, and the JPEG
 * result reaches the CameraListener only after the camera is released.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.c.a.b.a.e;
import com.galnovio.graphlibray.FilterManager;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Acts as its own camera callback for autofocus-before-shot, face detection, picture data and
 * preview frames, and as the SurfaceHolder callback that starts and stops the camera.
 */
public class CameraView extends SurfaceView implements Camera.AutoFocusCallback, Camera.FaceDetectionListener, Camera.PictureCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Distinct integer codes used as state tags: one for orientationMode, three for cameraState
     * and three for countdownState. Only equality checks read them.
     */
    private static final int ORIENTATION_ROTATED = 2015071400;
    private static final int cameraCreating = 2015050401;
    private static final int cameraDestroyed = 2015050402;
    private static final int cameraReady = 2015050400;
    private static final int countdownCountdown = 2015071701;
    private static final int countdownEnd = 2015071702;
    private static final int countdownStart = 2015071700;
    private Bitmap focusBitmap;
    /**
     * Marker state: 0 focusing, 1 success, 2 failure, 3 hidden. It is package-private so
     * FocusCallback can set it.
     */
    int focusState = 3;
    /**
     * Time at which the marker result was set; -1 means no timeout is running, and onDraw hides
     * the marker 1000 ms after a set time.
     */
    long focusTimeMs = -1;

    /**
     * Callbacks from the camera lifecycle. Calls may come from the thread that runs startPreview,
     * which can be a worker thread.
     */
    public interface CameraListener {
        void onCameraReady();

        void onCountdownFinished();

        void onPictureData(byte[] data);

        void onPreviewSizeChosen(Size size);

        void onPreviewStarted();
    }

    /**
     * Turns a device rotation into the JPEG rotation stored in the camera parameters. In rotated
     * mode, 90 becomes (270 - 90) % 360 = 180 on the front camera and (90 + 90) % 360 = 180 on the
     * back camera. The value is also kept for the next startPreview.
     */
    public void setRotation(int rotation) {
        if (this.orientationMode == ORIENTATION_ROTATED) {
            if (isFrontCamera()) {
                rotation = (270 - rotation) % 360;
            } else {
                rotation = (rotation + 90) % 360;
            }
        } else {
            rotation %= 360;
        }
        this.rotation = rotation;
        if (this.camera != null) {
            Parameters params = this.camera.getParameters();
            params.setRotation(this.rotation);
            this.camera.setParameters(params);
        }
    }

    /**
     * True only for "auto" or macro focus mode; touch focus areas and the autoFocus call both
     * depend on it.
     */
    private boolean isAutoFocusMode() {
        if (this.camera != null) {
            String mode = this.camera.getParameters().getFocusMode();
            if (mode != null && (mode.equals("auto") || mode.equals(Parameters.FOCUS_MODE_MACRO))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the focus marker image scaled to the top activity's screen width and height, which are
     * passed through e to the loader. The previous bitmap is recycled only when the new one loads,
     * so a failed load keeps the old marker.
     */
    public void loadFocusBitmap(int resId) {
        if (resId > 0) {
            ActivityStack.getInstance();
            BaseActivity activity = ActivityStack.getTopActivity();
            ImageLoaderWrapper imageLoaderWrapper = new ImageLoaderWrapper();
            e imageSize = new e(DeviceInfo.getActivityScreenWidth(activity), DeviceInfo.getScreenHeight(activity));
            Bitmap bitmap = imageLoaderWrapper.loadBitmapWithOptions(Integer.valueOf(resId), imageSize);
            if (bitmap != null) {
                if (this.focusBitmap != null && !this.focusBitmap.isRecycled()) {
                    this.focusBitmap.recycle();
                }
                this.focusBitmap = bitmap;
            }
        }
    }

    /**
     * Replaces the overlay drawn over a detected face. When the resource carries nine-patch chunk
     * data, a NinePatch is built so that onDraw stretches it to the face rectangle.
     */
    public void loadFrameBitmap(int resId) {
        if (resId > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            if (bitmap != null) {
                if (this.frameBitmap != null && !this.frameBitmap.isRecycled()) {
                    this.frameBitmap.recycle();
                    this.frameBitmap = null;
                }
                if (this.framePatch != null) {
                    this.framePatch = null;
                }
                this.frameBitmap = bitmap;
                if (this.frameBitmap.getNinePatchChunk() != null) {
                    this.framePatch = new NinePatch(this.frameBitmap, this.frameBitmap.getNinePatchChunk(), null);
                }
            }
        }
    }

    // Keeps camera driver coordinates within [-1000, 1000]
    private static int clamp(int v) {
        if (v > 1000) {
            return 1000;
        }
        if (v < -1000) {
            return -1000;
        }
        return v;
    }

    /**
     * Pulse range for the bitmap marker. It shrinks from focusRadiusPx by ringStep until it is
     * below minRadius, then toggles between maxRadius and minRadius.
     */
    private int minRadius;
    private int maxRadius;
    private int ringStep;

    private int currentRadius;
    private Paint focusPaint;
    private Paint redPaint;
    private Camera camera;
    private PointF touchPoint = new PointF();
    private int focusRadiusPx = 0;
    /**
     * Set when more than one pointer is seen, so the next ACTION_UP is ignored; a single-pointer
     * ACTION_DOWN clears it.
     */
    private boolean multiTouch;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CameraView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Loads the native libraries before any Mat is created in startPreview, and registers this
     * view for surface events. Radii are converted from dp to pixels once here.
     */
    private void initViews() {
        FilterManager.getInstance().loadNativeLibs();
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.focusRadiusPx = CommonUtils.dpToPx(getContext(), 50.0f);
        this.minRadius = CommonUtils.dpToPx(getContext(), 30.0f);
        this.maxRadius = CommonUtils.dpToPx(getContext(), 31.0f);
        this.ringStep = CommonUtils.dpToPx(getContext(), 3.0f);

        this.focusPaint = new Paint();
        this.focusPaint.setStyle(Style.STROKE);
        this.focusPaint.setStrokeWidth((float) CommonUtils.dpToPx(getContext(), 1.0f));
        this.focusPaint.setColor(this.colorIdle);
        this.focusPaint.setAntiAlias(true);

        this.redPaint = new Paint();
        this.redPaint.setStyle(Style.STROKE);
        this.redPaint.setStrokeWidth((float) CommonUtils.dpToPx(getContext(), 2.0f));
        this.redPaint.setColor(Color.RED);
        this.redPaint.setAntiAlias(true);
    }

    /**
     * True when the focus area follows the last tap; otherwise onDraw centres the marker in the
     * canvas.
     */
    private boolean hasTouchFocus = false;

    /**
     * ARGB colour ints given to focusPaint for the focusing, success and failure states.
     */
    private int colorIdle = -1;
    private int colorSuccess = -16711936;
    private int colorFail = -65536;

    private boolean shrinking = false;

    /**
     * Sets exposure compensation and reads back the value the driver accepted. Clearing the
     * history means ten new frames must agree before FrameLoop adjusts again. Exceptions are
     * printed, not thrown.
     */
    private void setExposure(int value) {
        if (this.camera != null) {
            try {
                Parameters params = this.camera.getParameters();
                params.setExposureCompensation(value);
                this.camera.setParameters(params);
                this.exposureComp = this.camera.getParameters().getExposureCompensation();
                this.exposureHistory.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after the autofocus that takePicture starts; the shot is taken whether focus
     * succeeded or not.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (this.shutterSoundRes >= 0) {
            playSound(this.shutterSoundRes);
        }
        try {
            this.camera.takePicture(null, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rolling window, at most maxFaces long, of the widest face from each detection callback;
     * facesStable reads it.
     */
    private List<Face> faces = new ArrayList<>();

    @Override
    public void onFaceDetection(Face[] faces, Camera camera) {
        Face bestFace = null;
        int maxFaceArea = -1;
        if (faces.length == 0) {
            this.faceRect = null;
        } else {
            for (Face face : faces) {
                int faceArea = face.rect.width();
                if (faceArea > maxFaceArea) {
                    bestFace = face;
                    maxFaceArea = faceArea;
                }
            }
            this.faceRect = new RectF();
            this.faceRect.set(bestFace.rect);
            this.faceMatrix.mapRect(this.faceRect);
            if (this.faces.size() < this.maxFaces) {
                this.faces.add(bestFace);
            } else if (this.countdownState == countdownEnd) {
                this.faces.remove(0);
                this.faces.add(bestFace);
            } else {
                this.faces.remove(0);
                this.faces.add(bestFace);
                if (facesStable()) {
                    if (this.countdownState == countdownStart) {
                        this.countdownState = countdownCountdown;
                        if (this.countdownView != null) {
                            this.countdownView.setVisibility(VISIBLE);
                        }
                        this.handler.removeCallbacks(this.countdownStarter);
                        // The 100 ms delay goes through the handler, and any pending start is
                        // removed first, so repeated stable callbacks schedule only one countdown.
                        this.handler.postDelayed(this.countdownStarter, 100);
                    }
                } else if (this.countdownState == countdownCountdown) {
                    resetCountdown();
                }
            }
        }
        invalidate();
    }

    /**
     * Returns to countdownStart, hides the digit view and cancels both the pending start and a
     * running timer, so no picture is taken.
     */
    private void resetCountdown() {
        this.countdownState = countdownStart;
        if (this.countdownView != null) {
            this.countdownView.setVisibility(GONE);
        }
        this.handler.removeCallbacks(this.countdownStarter);
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    private List<Integer> exposureHistory = new ArrayList<>();
    private int minExposure = 0;
    private int maxExposure = 0;
    private int exposureComp = 0;
    /**
     * Brightness bounds for FrameLoop: below 0.45 asks for more exposure, above 0.65 asks for
     * less.
     */
    private double lowRatio = 0.45d;
    private double highRatio = 0.65d;
    /**
     * Guards frameIndex and the handoff of frames between the camera callback and FrameLoop.
     */
    private Object frameLock = new Object();
    private Mat[] mats;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this.frameLock) {
            if (this.frameIndex == -1) {
                this.frameIndex = 0;
                this.mats[this.frameIndex].a(data);
            }
            this.mats[1 - this.frameIndex].a(data);
            this.frameLock.notify();
        }
    }

    // Measures the brightness of preview frames and nudges the exposure compensation
    private class FrameLoop implements Runnable {
        private FrameLoop() {
        }

        @Override
        public final void run() {
            // stopping is checked under the lock before waiting, so a stop that arrives before the
            // wait is not missed.
            while (true) {
                synchronized (CameraView.this.frameLock) {
                    if (CameraView.this.stopping) {
                        break;
                    }
                    try {
                        CameraView.this.frameLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (CameraView.this.stopping) {
                    break;
                }
                if (!CameraView.this.mats[CameraView.this.frameIndex].b()) {
                    Mat pic = CameraView.this.mats[CameraView.this.frameIndex];
                    // The ratio is compared with lowRatio and highRatio to give -1 for too dark, 1
                    // for too bright and 0 for in range.
                    double ratio = Core.a(pic).a[0] / ((double) ((pic.h() * 255) * pic.g()));
                    int suggestion = ratio < CameraView.this.lowRatio ? -1 : ratio > CameraView.this.highRatio ? 1 : 0;
                    // Ten suggestions must be kept, and all must agree and be nonzero, before
                    // exposure changes.
                    if (CameraView.this.exposureHistory.size() < 10) {
                        CameraView.this.exposureHistory.add(Integer.valueOf(suggestion));
                    } else {
                        CameraView.this.exposureHistory.remove(0);
                        CameraView.this.exposureHistory.add(Integer.valueOf(suggestion));
                        boolean sameTrend = true;
                        for (int i = 1; i < CameraView.this.exposureHistory.size(); i++) {
                            if (!CameraView.this.exposureHistory.get(i).equals(CameraView.this.exposureHistory.get(i - 1))) {
                                sameTrend = false;
                                break;
                            }
                        }
                        if (sameTrend && suggestion != 0) {
                            int change = 0;
                            if (suggestion != 0) {
                                // The step grows with the distance past the bound. For example,
                                // ratio 0.30 gives suggestion -1, diff 0.45 - 0.30 = 0.15 > 0.08,
                                // so change is 3. An exposureComp of 0 with a max of 2 is then
                                // clamped to 2.
                                double diff = suggestion == 1 ? ratio - CameraView.this.highRatio : CameraView.this.lowRatio - ratio;
                                if (diff > 0.08d) {
                                    change = 3;
                                } else {
                                    change = diff > 0.05d ? 2 : 1;
                                }
                            }
                            if (CameraView.this.exposureHistory.get(0).intValue() == -1) {
                                if (CameraView.this.exposureComp < CameraView.this.maxExposure) {
                                    int val = CameraView.this.exposureComp + change;
                                    if (val > CameraView.this.maxExposure) {
                                        val = CameraView.this.maxExposure;
                                    }
                                    CameraView.this.setExposure(val);
                                }
                            } else if (CameraView.this.exposureHistory.get(0).intValue() == 1 && CameraView.this.exposureComp > CameraView.this.minExposure) {
                                int val = CameraView.this.exposureComp - change;
                                if (val < CameraView.this.minExposure) {
                                    val = CameraView.this.minExposure;
                                }
                                CameraView.this.setExposure(val);
                            }
                        }
                    }
                }
                // After each processed frame, the Mat that onPreviewFrame fills next becomes the
                // one that was just read.
                CameraView.this.frameIndex = 1 - CameraView.this.frameIndex;
                if (CameraView.this.stopping) {
                    return;
                }
            }
            return;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.camera == null || this.cameraState == cameraDestroyed) {
            return true;
        }
        if (this.faceDetecting) {
            return true;
        }
        if (event.getPointerCount() != 1) {
            this.multiTouch = true;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (this.multiTouch || this.camera == null) {
                return true;
            }
            try {
                this.camera.cancelAutoFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.focusState = 3;
            if (this.camera != null) {
                boolean focusAreas = false;
                this.hasTouchFocus = false;
                float evX = event.getX();
                // Map the touch point to camera coordinates in [-1000, 1000]
                float focusX = ((event.getY() / this.zoom / ((float) this.previewSize.width)) * 2000.0f) - 1000.0f;
                float focusY = ((evX / this.zoom / ((float) this.previewSize.height)) * 2000.0f) - 1000.0f;
                float focusL = (this.focusRadiusPx / this.zoom / ((float) this.previewSize.height)) * 2000.0f;
                List<Area> focusAreasList = new ArrayList<>();
                Rect rect = new Rect();
                rect.left = clamp((int) (focusX - focusL));
                rect.top = clamp((int) (focusY - focusL));
                rect.right = clamp((int) (focusX + focusL));
                rect.bottom = clamp((int) (focusY + focusL));
                focusAreasList.add(new Area(rect, 1000));
                if (this.camera != null) {
                    Parameters params = this.camera.getParameters();
                    // Focus areas are set only when the camera supports them in auto or macro
                    // mode, with metering following the same area. Otherwise only metering is set
                    // where supported.
                    if (params.getMaxNumFocusAreas() != 0 && isAutoFocusMode()) {
                        focusAreas = true;
                        params.setFocusAreas(focusAreasList);
                        if (params.getMaxNumMeteringAreas() != 0) {
                            params.setMeteringAreas(focusAreasList);
                        }
                        this.camera.setParameters(params);
                    } else if (params.getMaxNumMeteringAreas() != 0) {
                        params.setMeteringAreas(focusAreasList);
                        this.camera.setParameters(params);
                    }
                }
                if (focusAreas) {
                    this.hasTouchFocus = true;
                    this.touchPoint.x = event.getX();
                    this.touchPoint.y = (float) ((int) event.getY());
                }
            }
            if (this.camera == null || this.cameraState == cameraDestroyed) {
                return true;
            }
            if (isAutoFocusMode()) {
                // A new callback is made for each tap. If autoFocus throws, it is called directly
                // with false so that the marker shows failure and then times out.
                FocusCallback callback = new FocusCallback(this);
                this.focusState = 0;
                this.focusTimeMs = -1;
                this.currentRadius = this.focusRadiusPx;
                this.shrinking = false;
                try {
                    this.camera.autoFocus(callback);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    callback.onAutoFocus(false, this.camera);
                }
            } else if (this.hasTouchFocus) {
                this.focusState = 1;
                this.focusTimeMs = System.currentTimeMillis();
            }
            invalidate();
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN || event.getPointerCount() != 1) {
            return true;
        } else {
            this.multiTouch = false;
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.camera == null || this.cameraState == cameraDestroyed) {
            return;
        }
        if (this.faceDetecting) {
            if (this.frameBitmap != null && this.faceRect != null) {
                if (this.framePatch != null) {
                    this.framePatch.draw(canvas, this.faceRect);
                } else {
                    canvas.drawBitmap(this.frameBitmap, null, this.faceRect, this.focusPaint);
                }
            }
            return;
        }
        if (this.focusState != 3) {
            float x;
            float y;
            if (this.hasTouchFocus) {
                x = this.touchPoint.x;
                y = this.touchPoint.y;
            } else {
                x = (float) (canvas.getWidth() / 2);
                y = (float) (canvas.getHeight() / 2);
            }
            if (this.focusBitmap == null || this.focusBitmap.isRecycled()) {
                if (this.focusState == 0) {
                    this.focusPaint.setColor(this.colorIdle);
                } else if (this.focusState == 1) {
                    this.focusPaint.setColor(this.colorSuccess);
                } else if (this.focusState == 2) {
                    this.focusPaint.setColor(this.colorFail);
                }
                canvas.drawRect(x - ((float) this.focusRadiusPx), y - ((float) this.focusRadiusPx), x + ((float) this.focusRadiusPx), y + ((float) this.focusRadiusPx), this.focusPaint);
            } else {
                Rect boundsRect = new Rect((int) (x - ((float) this.currentRadius)), (int) (y - ((float) this.currentRadius)), (int) (x + ((float) this.currentRadius)), (int) (y + ((float) this.currentRadius)));
                canvas.drawBitmap(this.focusBitmap, null, boundsRect, this.focusPaint);
                // With 3 px steps from 50: 50, 47, …, 32, 29. Below the minimum of 30 it jumps to
                // 31 and then toggles 30, 31 on each frame.
                if (!this.shrinking) {
                    this.currentRadius -= this.ringStep;
                    if (this.currentRadius < this.minRadius) {
                        this.shrinking = true;
                        this.currentRadius = this.maxRadius;
                    }
                } else if (this.currentRadius == this.minRadius) {
                    this.currentRadius = this.maxRadius;
                } else {
                    this.currentRadius = this.minRadius;
                }
            }
            if (this.focusTimeMs != -1 && System.currentTimeMillis() > this.focusTimeMs + 1000) {
                this.focusState = 3;
            }
            postInvalidateDelayed(70);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.cameraState = cameraReady;
        setWillNotDraw(false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.cameraState = cameraCreating;
        if (this.camera != null) {
            return;
        }
        if (this.previewStarted) {
            this.startPreview();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraView.this.startPreview();
                }
            }).start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.cameraState = cameraDestroyed;
        stopCamera();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        stopCamera();
        if (this.listener != null) {
            this.listener.onPictureData(data);
        }
    }

    /**
     * Plays on a new thread, and each MediaPlayer releases itself when playback completes. A
     * resource that fails to create is skipped.
     */
    private void playSound(final int soundRes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaPlayer sound = MediaPlayer.create(CameraView.this.getContext(), soundRes);
                if (sound != null) {
                    sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    sound.start();
                }
            }
        }).start();
    }

    private SurfaceHolder holder;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private Camera.Size snapshotSize;
    private CameraListener listener;

    /**
     * Camera ids start at -1 until findCameras finds them.
     */
    private int backCameraId = -1;
    private int frontCameraId = -1;
    private int cameraId = -1;
    private int rotation = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * Ratio between view and preview pixels used in the touch mapping; it stays 1.0 here.
     */
    private float zoom = 1.0f;
    private boolean stopping;
    private boolean previewStarted = false;
    private boolean autoFocusSupported = false;
    private int shutterSoundRes = -1;
    private int cameraState = cameraDestroyed;
    private boolean useFallbackSizes = false;

    private RectF faceRect;
    private Bitmap frameBitmap;
    private NinePatch framePatch;
    private boolean faceDetecting = false;
    private Matrix faceMatrix = new Matrix();
    /**
     * The window holds seven faces, and centres must lie within 30 driver units of each other to
     * count as still.
     */
    private int maxFaces = 7;
    private int stableThreshold = 30;
    private TextView countdownView;
    private int countdownSoundRes = -1;
    private int countdownState = countdownStart;
    private Runnable countdownStarter = new Runnable() {
        // Last digit shown. The first tick at about 3.1 s rounds to 3 and matches the initial
        // value, so digits animate only when the rounded seconds change.
        private int lastNumber;

        @Override
        public void run() {
            this.lastNumber = 3;
            // Runs for 3100 ms with one tick per second. When it finishes, a 10 ms handler post
            // resets the countdown, marks it ended, tells the listener and takes the picture.
            CameraView.this.countdownTimer = new CountDownTimer(3100, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float secs = ((float) millisUntilFinished) / 1000.0f;
                    if (Math.round(secs) != lastNumber) {
                        lastNumber = Math.round(secs);
                        if (countdownView != null) {
                            AnimationSet animation = new AnimationSet(true);
                            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                            fade.setDuration(500);
                            fade.setStartOffset(100);
                            ScaleAnimation scale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            scale.setDuration(500);
                            scale.setStartOffset(100);
                            animation.addAnimation(fade);
                            animation.addAnimation(scale);
                            animation.setFillBefore(false);
                            animation.setFillAfter(true);
                            countdownView.startAnimation(animation);
                            if (countdownSoundRes >= 0) {
                                playSound(countdownSoundRes);
                            }
                            countdownView.setText("" + lastNumber);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    CameraView.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CameraView.this.resetCountdown();
                            CameraView.this.countdownState = countdownEnd;
                            if (CameraView.this.listener != null) {
                                CameraView.this.listener.onCountdownFinished();
                            }
                            CameraView.this.takePicture();
                        }
                    }, 10);
                }
            };
            CameraView.this.countdownTimer.start();
        }
    };
    private Handler handler = new Handler();
    private CountDownTimer countdownTimer;

    /**
     * Any value other than ORIENTATION_ROTATED means the unrotated layout.
     */
    private int orientationMode = 2015071401;

    /**
     * Clears the face window and overlay and cancels a running countdown. It acts only while
     * faceDetecting is set.
     */
    private void stopFaceDetection() {
        if (this.camera != null && this.faceDetecting) {
            try {
                this.faceDetecting = false;
                if (this.countdownState == countdownCountdown) {
                    resetCountdown();
                }
                this.faces.clear();
                this.faceRect = null;
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares every pair among the first maxFaces entries. Callers reach it only when the window
     * holds exactly maxFaces faces, so every index exists.
     */
    private boolean facesStable() {
        for (int i = 0; i < this.maxFaces; i++) {
            int x1 = this.faces.get(i).rect.centerX();
            int y1 = this.faces.get(i).rect.centerY();
            for (int j = i + 1; j < this.maxFaces; j++) {
                if (Math.abs(this.faces.get(j).rect.centerX() - x1) > this.stableThreshold || Math.abs(this.faces.get(j).rect.centerY() - y1) > this.stableThreshold) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks for a 4:3 size in three passes: the smallest height at least 1200, then the smallest
     * height at least the screen height, then the height nearest the screen height. bestDiff is
     * still Integer.MAX_VALUE whenever a later pass runs. For example, 1600x1200 wins the first
     * pass with diff 0. With no 4:3 size at all, 320x240 is returned.
     */
    private Camera.Size pickBestSize(List<Camera.Size> sizes) {
        int heightDiff;
        Camera.Size found = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size test : sizes) {
            if (((float) test.width) / ((float) test.height) == 1.3333334f) {
                int diff = test.height - 1200;
                if (diff >= 0 && diff < bestDiff) {
                    found = test;
                    bestDiff = diff;
                }
            }
        }
        if (found == null) {
            for (Camera.Size size : sizes) {
                if (((float) size.width) / ((float) size.height) == 1.3333334f) {
                    heightDiff = size.height - this.screenHeight;
                    if (heightDiff >= 0 && heightDiff < bestDiff) {
                        found = size;
                        bestDiff = heightDiff;
                    }
                }
            }
        }
        if (found == null) {
            for (Camera.Size t : sizes) {
                if (((float) t.width) / ((float) t.height) == 1.3333334f) {
                    heightDiff = Math.abs(t.height - this.screenHeight);
                    if (heightDiff < bestDiff) {
                        found = t;
                        bestDiff = heightDiff;
                    }
                }
            }
        }
        if (found == null) {
            return this.camera.new Size(320, 240);
        }
        return found;
    }

    /**
     * On API levels above Gingerbread, the id chosen by findCameras is opened; below that, the
     * default camera is opened. Failure returns false instead of throwing.
     */
    private boolean openCamera() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                this.camera = Camera.open(this.cameraId);
            } else {
                this.camera = Camera.open();
            }
            return true;
        } catch (Exception e) {
            new StringBuilder("Camera is not available (in use or does not exist): ").append(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Returns false if a camera is already open, the surface is destroyed, the camera cannot be
     * opened after ten tries 100 ms apart, or configuration throws. onCameraReady fires only on
     * the first successful start.
     */
    public boolean startPreview() {
        int i = 0;
        if (this.camera != null) {
            return false;
        }
        if (this.cameraState == cameraDestroyed) {
            return false;
        }
        synchronized (this) {
            while (i < 10) {
                if (openCamera()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
            if (this.camera == null) {
                return false;
            }
            try {
                Camera.Size chosen;
                Parameters params = this.camera.getParameters();
                List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
                List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
                if (this.useFallbackSizes) {
                    this.pictureSize = pickBestSize(supportedPictureSizes);
                } else {
                    chosen = null;
                    i = 0;
                    // Without fallback sizes, the picture size is the largest 4:3 size by pixel
                    // area.
                    for (Camera.Size test : supportedPictureSizes) {
                        if (((float) test.width) / ((float) test.height) == 1.3333334f && test.width * test.height > i) {
                            i = test.width * test.height;
                            chosen = test;
                        }
                    }
                    if (chosen == null) {
                        chosen = this.camera.new Size(320, 240);
                    }
                    this.pictureSize = chosen;
                }
                this.snapshotSize = pickBestSize(supportedPictureSizes);
                // The target preview width is 4/3 of the screen height, or of the parent's height
                // when none is set. For example, 1080 gives 1440, and the preview whose width is
                // nearest among sizes at least 4:3 wide is chosen.
                int targetWidth = (int) (((float) (this.screenHeight != 0 ? this.screenHeight : ((ViewGroup) getParent()).getHeight())) * 1.3333334f);
                i = Integer.MAX_VALUE;
                chosen = null;
                for (Camera.Size size : supportedPreviewSizes) {
                    if (((float) size.width) / ((float) size.height) >= 1.3333334f && Math.abs(size.width - targetWidth) < i) {
                        chosen = size;
                        i = Math.abs(size.width - targetWidth);
                    }
                }
                if (chosen == null) {
                    i = Integer.MAX_VALUE;
                    for (Camera.Size size : supportedPreviewSizes) {
                        if (i > Math.abs(size.width - targetWidth)) {
                            chosen = size;
                            i = Math.abs(size.width - targetWidth);
                        }
                    }
                }
                this.previewSize = chosen;
                if (this.listener != null) {
                    this.listener.onPreviewSizeChosen(this.previewSize);
                }
                params.setPreviewSize(this.previewSize.width, this.previewSize.height);
                params.setPictureSize(this.pictureSize.width, this.pictureSize.height);
                params.setPictureFormat(ImageFormat.JPEG);
                params.setRotation(this.rotation);
                this.autoFocusSupported = false;
                for (String focusMode : params.getSupportedFocusModes()) {
                    if (Parameters.FOCUS_MODE_AUTO.equalsIgnoreCase(focusMode)) {
                        this.autoFocusSupported = true;
                        break;
                    }
                }
                this.maxExposure = params.getMaxExposureCompensation();
                this.minExposure = params.getMinExposureCompensation();
                this.exposureComp = params.getExposureCompensation();
                this.camera.setParameters(params);
                this.camera.setPreviewDisplay(this.holder);
                if (this.orientationMode == ORIENTATION_ROTATED) {
                    this.camera.setDisplayOrientation(90);
                }

                this.camera.setFaceDetectionListener(this);
                // Frame analysis is set up only when the camera offers an exposure range to
                // adjust. FrameLoop still starts and waits on frameLock until stopCamera wakes it.
                if (this.maxExposure != this.minExposure) {
                    this.mats = new Mat[2];
                    this.mats[0] = new Mat(this.previewSize.height, this.previewSize.width, org.opencv.core.a.a);
                    this.mats[1] = new Mat(this.previewSize.height, this.previewSize.width, org.opencv.core.a.a);
                    this.camera.setPreviewCallback(this);
                }
                this.camera.startPreview();
                this.stopping = false;
                this.processingThread = new Thread(new FrameLoop());
                this.processingThread.start();
                if (this.listener != null) {
                    this.listener.onPreviewStarted();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }
        if (this.listener != null && !this.previewStarted) {
            this.listener.onCameraReady();
        }
        this.previewStarted = true;
        return true;
    }

    private int frameIndex = -1;
    private Thread processingThread;

    /**
     * Stops the worker first: it sets stopping, wakes the loop and joins it, so no exposure change
     * races the release. Then it stops face detection and preview and releases the camera. The
     * marker and touch state reset even when no camera was open.
     */
    public void stopCamera() {
        synchronized (this) {
            try {
                this.stopping = true;
                synchronized (this.frameLock) {
                    this.frameLock.notify();
                }
                if (this.processingThread != null) {
                    this.processingThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.processingThread = null;
            }
            if (this.camera != null) {
                stopFaceDetection();
                this.camera.stopPreview();
                this.camera.setPreviewCallback(null);
                this.camera.release();
            }
            this.focusState = 3;
            this.focusTimeMs = -1;
            this.multiTouch = false;
            this.hasTouchFocus = false;
            this.camera = null;
            if (this.mats != null) {
                this.mats[0].c();
                this.mats[1].c();
            }
        }
    }

    /**
     * Toggles between the back and front ids; any id other than the back one switches to back. It
     * reopens only if a preview has run before.
     */
    public void switchCamera() {
        stopCamera();
        if (this.cameraId == this.backCameraId) {
            this.cameraId = this.frontCameraId;
        } else {
            this.cameraId = this.backCameraId;
        }
        if (this.previewStarted) {
            startPreview();
        }
    }

    public boolean isFrontCamera() {
        // The -1 check stops a device with no front camera from counting the unset id as front.
        return this.cameraId == this.frontCameraId && this.cameraId != -1;
    }

    public void enableRotatedOrientation() {
        this.orientationMode = ORIENTATION_ROTATED;
    }

    /**
     * Prefers the front camera as the default. Returns true only when both a front and a back
     * camera were found, and always false on Gingerbread or older.
     */
    public boolean findCameras() {
        int i = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            CameraInfo info = new CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            while (i < numCameras) {
                Camera.getCameraInfo(i, info);
                if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                    this.backCameraId = i;
                } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    this.frontCameraId = i;
                }
                i++;
            }
        }
        if (this.frontCameraId >= 0) {
            this.cameraId = this.frontCameraId;
        } else if (this.backCameraId >= 0) {
            this.cameraId = this.backCameraId;
        }
        if (this.backCameraId < 0 || this.frontCameraId < 0) {
            return false;
        }
        return true;
    }

    public void takePicture() {
        // With auto focus supported, the shot waits for onAutoFocus. Otherwise the sound plays and
        // the shot is taken at once.
        if (this.camera != null && this.previewStarted) {
            if (this.autoFocusSupported) {
                this.camera.autoFocus(this);
                return;
            }
            if (this.shutterSoundRes >= 0) {
                playSound(this.shutterSoundRes);
            }
            this.camera.takePicture(null, null, this);
        }
    }

    public void setShutterSound(int res) {
        this.shutterSoundRes = res;
    }

    /**
     * Starts only if the camera reports face detection support. The countdown returns to
     * countdownStart.
     */
    public void startFaceDetection() {
        if (this.faceDetecting) {
            return;
        }
        if (this.camera != null && this.camera.getParameters().getMaxNumDetectedFaces() > 0) {
            try {
                this.camera.startFaceDetection();
                this.faceDetecting = true;
                this.countdownState = countdownStart;
                // Maps driver face coordinates ([-1000, 1000]) to view coordinates
                this.faceMatrix.reset();
                // The front camera is mirrored. For a 1080x1920 view, driver point (0, 0) lands at
                // (540, 960).
                this.faceMatrix.setScale(isFrontCamera() ? -1 : 1, 1.0f);
                if (this.orientationMode == ORIENTATION_ROTATED) {
                    this.faceMatrix.postRotate(90.0f);
                }
                this.faceMatrix.postScale(getWidth() / 2000.0f, getHeight() / 2000.0f);
                this.faceMatrix.postTranslate(getWidth() / 2.0f, getHeight() / 2.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCountdownView(TextView view) {
        this.countdownView = view;
    }

    public void setCountdownSound(int res) {
        this.countdownSoundRes = res;
    }

    public void enableFallbackSizes() {
        this.useFallbackSizes = true;
    }

    /**
     * Screen height steers preview and snapshot sizing. It must be set before startPreview for the
     * 4:3 width target.
     */
    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public Size getSnapshotSize() {
        return this.snapshotSize;
    }

    public void setListener(CameraListener l) {
        this.listener = l;
    }
}
