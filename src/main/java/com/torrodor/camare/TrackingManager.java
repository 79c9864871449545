/*
 * Process-wide singleton that runs hand detection on camera preview frames and starts a capture
 * countdown when a hand is seen. start installs a PreviewCallback on the CameraView and launches a
 * FrameLoop thread. onFrame converts the frame bytes into a Mat under frameLock, stores it in
 * frame and notifies. The loop waits until a frame exists, then hands the stored frame to
 * processFrame. processFrame runs the detector, feeds the boxes to the gesture view and posts a
 * FaceCountdown at most once per 5 seconds. stop, or a later start that replaces frameLock, ends
 * the loop, which then releases its detector; setup and setGestureView must come before start,
 * which otherwise does nothing.
 */
package com.torrodor.camare;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceCountdown;
import com.torrodor.capture.CaptureController;
import com.galnovio.common.util.NativeLibLoader;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 追踪管理单例
 *
 */
public final class TrackingManager {

    static {
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation runs
     * once, so a single instance exists.
     */
    private static final class InstanceHolder {
        public static TrackingManager INSTANCE = new TrackingManager();
    }

    private TrackingManager() {
    }

    public static TrackingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    Context context;
    CameraView cameraView;
    TextView hintView;
    CaptureController callback;

    private GestureRecognitionView gestureView;

    private PreviewCallback previewCallback;

    private int mode = 2;
    private boolean running = false;

    /**
     * Replaced by each start; the loop that captured it releases it and clears this field only if
     * it still refers to that detector.
     */
    private Detector detector;

    public final void setup(Context context, CameraView cameraView, TextView hintView, CaptureController callback) {
        this.context = context;
        this.cameraView = cameraView;
        this.hintView = hintView;
        this.callback = callback;
    }

    public final void setGestureView(GestureRecognitionView gestureView) {
        this.gestureView = gestureView;
    }

    /**
     * 处理一帧图像
     */
    public final void processFrame(Mat img) {
        org.opencv.core.b boxes = new org.opencv.core.b();
        detector.detect(img, boxes);
        org.opencv.core.c[] rects = boxes.j();
        if (gestureView != null) {
            gestureView.setOverlayAlpha(cameraView.getCameraId());
            gestureView.setImageSize(previewWidth, previewHeight);
            gestureView.setBoxes(rects);
        }
        if (rects.length != 0 && hintView != null && callback != null) {
            // pending is set here on the loop thread and cleared 5 s later on the UI thread, so
            // with a hand always in view, countdowns are posted at about 0, 5 and 10 s.
            if (!pending) {
                cameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread; each run builds a new FaceCountdown and replaces
                        // overlay.
                        overlay = new FaceCountdown(context, hintView, callback,cameraView);
                        overlay.startCountdown();
                    }
                });
                pending = true;
                cameraView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pending = false;
                    }
                }, 5000);
            }
        }
    }

    public final void start() {
        if (cameraView == null || gestureView == null) {
            return;
        }

        detector = new HandDetector();

        // The lock must exist before frames arrive, because onFrame synchronizes on it.
        frameLock = new Object();
        if (cameraView != null && detector != null) {
            // One PreviewCallback is kept across starts; it reads frameLock and detector on every
            // frame, so it follows the newest start.
            if (previewCallback == null) {
                previewCallback = new PreviewCallback(context);
            }
            cameraView.setFourthFrameListener(previewCallback);
        }
        running = true;

        gestureView.setVisibility(View.VISIBLE);

        // Every start also launches a new loop thread.
        stopped = false;
        // FrameLoop copies frameLock and detector in its field initialisers, so both must be set
        // before it is constructed here.
        new Thread(new FrameLoop()).start();
    }

    /**
     * Sets flags and wakes the loop thread, which then releases the detector.
     */
    public final void stop() {
        // The frame listener stays installed; once the loop has cleared detector, onFrame skips
        // frames.
        running = false;
        stopped = true;
        // frameLock is null before the first start, so a stop at that point only sets the flags.
        if (frameLock != null) {
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
        }
        if (gestureView != null) {
            gestureView.setVisibility(View.GONE);
        }
    }

    public final boolean isRunning() {
        return running;
    }

    boolean pending = false;

    FaceCountdown overlay;

    /**
     * 追踪视频预览回调
     *
     */
    public final class PreviewCallback implements CameraView.PreviewFrameListener {

        Context context;

        PreviewCallback(Context context) {
            this.context = context;
        }

        @Override
        public final void onFrame(byte[] data, Camera cam) {
            synchronized (frameLock) {
                // 将该帧数据转换为图像用于检测
                if (cam != null && detector != null) {
                    // The preview size is read on every frame and passed to detector.init, which
                    // for HandDetector rebuilds only when the size changes.
                    previewHeight = cam.getParameters().getPreviewSize().height;
                    previewWidth = cam.getParameters().getPreviewSize().width;
                    detector.init(context, previewWidth, previewHeight);
                    // The Mat holds height × 1.5 rows, e.g. 720 rows of 640 for a 640×480 preview.
                    Mat nv21 = new Mat(previewHeight + previewHeight / 2, previewWidth, org.opencv.core.a.a);
                    Mat rgb = new Mat();
                    nv21.a(data);
                    Imgproc.a(nv21, rgb, 93);
                    nv21.c();
                    if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        Core.a(rgb, rgb, 1);
                    }
                    // Only the latest converted frame is kept; notify wakes a loop waiting on this
                    // lock.
                    frame = rgb;
                    frameLock.notify();
                }
            }
        }
    }

    private Object frameLock;
    private Mat frame;
    /**
     * volatile because stop writes it on a different thread from the loop that reads it.
     */
    private volatile boolean stopped = false;
    private int previewHeight;
    private int previewWidth;

    private final class FrameLoop implements Runnable {

        // The lock and the detector of the start that launched this loop; a later start replaces
        // the lock, which ends this loop.
        private final Object lock = frameLock;
        private final Detector loopDetector = detector;

        private FrameLoop() {
        }

        @Override
        public final void run() {
            boolean done;
            do {
                Mat img;
                synchronized (lock) {
                    // Waiting ends once a frame exists, stop has run, or a newer start has
                    // replaced frameLock.
                    while (frame == null && !stopped && lock == frameLock) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    done = stopped || lock != frameLock;
                    if (done && loopDetector != null) {
                        loopDetector.release();
                        // A newer start may already have installed its own detector, which must
                        // not be nulled here.
                        if (detector == loopDetector) {
                            detector = null;
                        }
                    }
                    img = frame;
                }
                if (!done) {
                    // processFrame runs outside the lock, so onFrame can store the next frame
                    // meanwhile; it uses the shared detector field, not loopDetector.
                    processFrame(img);
                }
            } while (!done);
        }
    }
}
