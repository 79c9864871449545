/*
 * Runs a dock-assisted panorama. startCapture sets up the camera, sends enter and start commands
 * to the dock, and schedules the first photo. After each saved photo, captureNext asks the dock to
 * move with applyCameraMode; advance, when called, takes the next photo or moves the sequence on.
 * A capture has up to three phases: loopsA moves with modeB/countB, targetShots photos with
 * modeA/countA, and loopsB moves with modeC/countC, and configureForAngle sets these per dock
 * model, camera rotation and angle. Stitching runs on a worker thread through Stitcher, and reset
 * happens only after both the stitch result (state 9) and the exit task (exitDone) have arrived on
 * the handler's thread.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.camera.CameraView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.FileNameGenerator;
import com.torrodor.util.ProductPrefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Orchestrates panorama photo capture by:
 * 1. Sending a start-panorama command to the dock
 * 2. Taking a sequence of photos at rotation intervals
 * 3. Stitching all images into a panoramic bitmap
 *
 * Supports 10, 20 and 40 degree angles; the shot counts depend on the
 * dock model and the camera rotation.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class PanoramaCapture {
    public interface DoneListener {
        void onDone();
    }

    CameraView cameraView;
    File cacheDir;
    /**
     * Photos requested in the main phase; incremented just before each takePanoramaPhoto call, so
     * it counts requests, not saved files.
     */
    int shotCount = 0;

    /**
     * Files saved by the photo listener, named im0.jpg, im1.jpg and so on in arrival order;
     * cleared and deleted at each start, and read by the stitch thread.
     */
    List<File> capturedFiles = new ArrayList<File>();
    /**
     * Length of the main photo phase; reset also compares shotCount against it to decide whether
     * the run ended early.
     */
    public int targetShots = 11;
    /**
     * Saved photos taller than this are scaled down to this height, and the value is also passed
     * to each Stitcher.
     */
    int stitchHeight = 480;
    /**
     * Command bytes for the pre-phase (modeB), main phase (modeA) and post-phase (modeC); each is
     * swapped between 33 and 35 when the camera id is 1 at start.
     */
    byte modeA = 33;
    byte modeB = 33;
    byte modeC = 35;

    private Activity activity;
    private BleDeviceController device;
    private FileNameGenerator fileNameGenerator;
    private DoneListener callback;
    private Handler handler = new Handler();

    /**
     * Gates advance and captureNext; set in startCapture and cleared only by reset.
     */
    private boolean capturing = false;
    /**
     * When false, restoreCamera leaves the camera that was used for the panorama active instead of
     * switching back.
     */
    private boolean enabled = true;
    private int angle = 0;
    /**
     * Wait before startCapture's setup task; frameDelay is the wait before each main-phase photo
     * posted by advance.
     */
    private int delayMs = 2000;
    private int frameDelay = 1500;
    private int stitchWidth = 640;

    /**
     * Counts sent with the matching mode byte; a negative count makes applyCameraMode send the
     * bare mode without a value.
     */
    private int countA = 5;
    /**
     * Number of dock moves before (loopsA) and after (loopsB) the main photo phase;
     * configureForAngle zeroes both and then sets them only for some angles.
     */
    private int loopsA = 3;
    private int countB = 5;
    private int loopsB = 3;
    private int countC = 5;

    /**
     * Progress through the loopsA pre-phase, incremented in captureNext.
     */
    private int loopIndex = 0;

    /**
     * Progress through the loopsB post-phase, incremented in captureNext.
     */
    private int loopIndexB = 0;

    /**
     * Camera id at start, so restoreCamera can switch back to it afterwards.
     */
    private int previousCameraId;

    /**
     * Stitch progress: 0 not started, 1 running, 9 finished; it keeps captureNext from starting a
     * second stitch.
     */
    private int state = 0;

    /**
     * Set by the delayed task in finishCapture; together with state 9, it allows reset.
     */
    private boolean exitDone = false;

    private Stitcher stitcher;

    public PanoramaCapture(Activity activity, CameraView cameraView, BleDeviceController device) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.device = device;
        fileNameGenerator = new FileNameGenerator();
        // Photos are written under a "pano" folder in the activity's external cache directory.
        File storageDir = activity.getExternalCacheDir();
        cacheDir = new File(storageDir + File.separator + "pano");
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setCallback(DoneListener listener) {
        callback = listener;
    }

    public final void configureForAngle(int degrees) {
        angle = degrees;
        // Loops are cleared first so that only the branches below that set them add pre- or
        // post-phase moves.
        loopsB = 0;
        loopsA = 0;

        // Example: an old FieBot-Dock at rotation 0 and 40 degrees gives 3 bare pre-moves, 7
        // photos and 3 bare post-moves. Angles other than 10, 20 and 40 at rotation 0 keep
        // targetShots, modes and counts from the previous call.
        if (("FieBot-Dock".equals(device.getDockManager().getLabel()) && device.dockVersion <= 16)
                || DeviceModels.isGimbalOrD1Record(device.getDockManager())) {
            if (cameraView.getRotation2() == 0) {
                if (degrees == 10) {
                    targetShots = 5;
                    modeA = 33;
                    countA = -1;
                } else if (degrees == 20) {
                    targetShots = 12;
                    modeA = 33;
                    countA = -1;
                    loopsB = 0;
                    modeC = 33;
                    countC = -1;
                } else if (degrees == 40) {
                    loopsA = 3;
                    modeB = 35;
                    countB = -1;
                    targetShots = 7;
                    modeA = 33;
                    countA = -1;
                    loopsB = 3;
                    modeC = 35;
                    countC = -1;
                }
            } else if (cameraView.getRotation2() == 90 || cameraView.getRotation2() == 270) {
                targetShots = 7;
                modeA = 33;
                countA = -1;
                if (degrees == 40) {
                    loopsA = 3;
                    modeB = 35;
                    countB = -1;
                    loopsB = 3;
                    modeC = 35;
                    countC = -1;
                }
            }
        } else {
            // Other docks send explicit counts; for example, 20 degrees at rotation 0 gives 15
            // photos followed by one post-move with count 4.
            if (cameraView.getRotation2() == 0) {
                if (degrees == 10) {
                    targetShots = 7;
                    modeA = 33;
                    countA = 5;
                } else if (degrees == 20) {
                    targetShots = 15;
                    modeA = 33;
                    countA = 4;
                    loopsB = 1;
                    modeC = 33;
                    countC = 4;
                } else if (degrees == 40) {
                    loopsA = 3;
                    modeB = 35;
                    countB = 5;
                    targetShots = 7;
                    modeA = 33;
                    countA = 5;
                    loopsB = 3;
                    modeC = 35;
                    countC = 5;
                }
            } else if (cameraView.getRotation2() == 90 || cameraView.getRotation2() == 270) {
                targetShots = 6;
                modeA = 33;
                countA = 4;
                if (degrees == 40) {
                    loopsA = 2;
                    modeB = 35;
                    countB = 4;
                    loopsB = 3;
                    modeC = 35;
                    countC = 4;
                }
            }
        }

        // Gimbal-record docks use 100 ms waits; all other docks wait 2000 ms before setup and 800
        // ms before each photo.
        if (DeviceModels.isGimbalRecord(device.getDockManager())) {
            delayMs = 100;
            frameDelay = 100;
        } else if (DeviceModels.isGimbalOrD1Record(device.getDockManager())) {
            delayMs = 100;
            frameDelay = 100;
        } else {
            delayMs = 2000;
            frameDelay = 800;
        }
    }

    public final int getAngle() {
        return angle;
    }

    public final void advance() {
        if (!capturing) {
            return;
        }
        // The pre-phase is not finished, so the next dock move is issued instead of a photo.
        if (loopIndex < loopsA) {
            captureNext();
        } else if (shotCount < targetShots) {
            // shotCount is increased inside the delayed task, so two quick advance calls can both
            // post a photo before either counts.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    shotCount++;
                    cameraView.takePanoramaPhoto();
                }
            }, frameDelay);
        } else if (loopIndexB < loopsB) {
            captureNext();
        } else {
            finishCapture();
        }
    }

    public final void startCapture(Stitcher.Listener listener) {
        capturing = true;
        // Setup is deferred by delayMs; capturing is set at once, so advance and captureNext
        // already respond during the wait.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                loopIndex = 0;
                loopIndexB = 0;
                state = 0;
                exitDone = false;
                // The original camera is recorded before camera id 1 is switched away, so
                // restoreCamera can return to it.
                previousCameraId = cameraView.getCameraId();
                if (cameraView.getCameraId() == 1) {
                    cameraView.switchCamera();
                }
                // The first supported size from this list is used, falling back to 640x480. Asus
                // devices always get 640x480.
                if (!DeviceInfo.manufacturer.equalsIgnoreCase("Asus")) {
                    if (cameraView.isPictureSizeSupported(1280, 720)) {
                        cameraView.setPictureSize(1280, 720);
                    } else if (cameraView.isPictureSizeSupported(1280, 960)) {
                        cameraView.setPictureSize(1280, 960);
                    } else if (cameraView.isPictureSizeSupported(1280, 768)) {
                        cameraView.setPictureSize(1280, 768);
                    } else if (cameraView.isPictureSizeSupported(1024, 768)) {
                        cameraView.setPictureSize(1024, 768);
                    } else if (cameraView.isPictureSizeSupported(960, 720)) {
                        cameraView.setPictureSize(960, 720);
                    } else if (cameraView.isPictureSizeSupported(800, 600)) {
                        cameraView.setPictureSize(800, 600);
                    } else if (cameraView.isPictureSizeSupported(800, 480)) {
                        cameraView.setPictureSize(800, 480);
                    } else if (cameraView.isPictureSizeSupported(720, 480)) {
                        cameraView.setPictureSize(720, 480);
                    } else {
                        cameraView.setPictureSize(640, 480);
                    }
                } else {
                    cameraView.setPictureSize(640, 480);
                }
                cameraView.stopFaceDetection();
                cameraView.resetZoom();
                cameraView.setFlashMode(3);
                // Leftovers from an earlier run are deleted so the im<index> names and the stitch
                // input start fresh.
                for (File tmp : capturedFiles) {
                    if (tmp.isFile()) {
                        tmp.delete();
                    }
                }
                capturedFiles.clear();
                // A new Stitcher is made for each capture, so the listener set below applies only
                // to this run.
                stitcher = new Stitcher(activity, stitchWidth, stitchHeight);
                cameraView.setPanoramaListener(
                        new CameraView.PanoramaListener() {
                            @Override
                            public final void onPhotoTaken(byte[] jpegData) {
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdir();
                                }
                                try {
                                    Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                                    String filePath = cacheDir.getAbsolutePath() + File.separator
                                            + "im" + capturedFiles.size() + ".jpg";
                                    File f = new File(filePath);
                                    int w = bmp.getWidth();
                                    int h = bmp.getHeight();
                                    // Example: a 1280x720 photo with stitchHeight 480 gives ratio
                                    // 0.667 and is re-encoded as JPEG quality 90 at about 853x480;
                                    // shorter photos are written byte for byte.
                                    if (h > stitchHeight) {
                                        float ratio = (float) stitchHeight / h;
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(ratio, ratio);
                                        Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                                        BufferedOutputStream bos = new BufferedOutputStream(
                                                new FileOutputStream(f));
                                        try {
                                            scaled.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                            bos.flush();
                                        } finally {
                                            bos.close();
                                        }
                                        scaled.recycle();
                                    } else {
                                        FileOutputStream fos = new FileOutputStream(f);
                                        try {
                                            fos.write(jpegData, 0, jpegData.length);
                                            fos.flush();
                                        } finally {
                                            fos.close();
                                        }
                                    }
                                    bmp.recycle();
                                    // A file is added only after a successful write; on
                                    // IOException the sequence still continues through
                                    // captureNext.
                                    capturedFiles.add(f);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Each saved photo moves the sequence on, which sends the next
                                // dock command or ends the capture.
                                captureNext();
                            }
                        });
                stitcher.setListener(
                        new Stitcher.Listener() {
                            @Override
                            public final void onStart() {
                                if (listener != null) {
                                    listener.onStart();
                                }
                            }

                            @Override
                            public final void onSuccess(Bitmap bmp) {
                                if (listener != null) {
                                    listener.onSuccess(bmp);
                                }
                                // The camera is restored after either outcome, after the caller's
                                // listener has run.
                                restoreCamera();
                            }

                            @Override
                            public final void onFailure(boolean retryable) {
                                if (listener != null) {
                                    listener.onFailure(retryable);
                                }
                                restoreCamera();
                            }
                        });
                // Dock commands and the first step are only scheduled when no main-phase photo has
                // been taken yet.
                if (shotCount == 0) {
                    if (device.isDockConnected()) {
                        device.getDockManager().writeCommand(CommandBytes.PANORAMA_ENTER);
                    }
                    // START follows ENTER by 1500 ms and is posted even when the dock is not
                    // connected.
                    handler.postDelayed(new PanoramaStartTask(PanoramaCapture.this), 1500L);
                    // With a pre-phase, the first step at 500 ms is a dock move; otherwise the
                    // first photo is taken at 2000 ms.
                    if (loopsA > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // If the camera id is still 1, all three mode bytes are swapped
                                // before any of them is sent.
                                if (cameraView.getCameraId() == 1) {
                                    modeB = toggleMode(modeB);
                                    modeA = toggleMode(modeA);
                                    modeC = toggleMode(modeC);
                                }
                                captureNext();
                            }
                        }, 500L);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                shotCount++;
                                if (cameraView.getCameraId() == 1) {
                                    modeB = toggleMode(modeB);
                                    modeA = toggleMode(modeA);
                                    modeC = toggleMode(modeC);
                                }
                                cameraView.takePanoramaPhoto();
                            }
                        }, 2000L);
                    }
                }
            }
        }, delayMs);
    }

    final void captureNext() {
        if (!capturing) {
            return;
        }
        // Pre-phase: count the move and send modeB with countB.
        if (loopIndex < loopsA) {
            loopIndex++;
            applyCameraMode(modeB, countB);
        } else if (shotCount < targetShots) {
            // Main phase: ask the dock to move between photos; the photo itself comes from
            // advance.
            applyCameraMode(modeA, countA);
        } else if (loopIndexB < loopsB) {
            // The stitch starts at the first post-move, so it runs while the dock finishes the
            // post-phase.
            if (loopIndexB == 0 && state == 0) {
                stitchInBackground();
            }
            loopIndexB++;
            applyCameraMode(modeC, countC);
        } else {
            // Example: 7 photos and no loops; after the seventh save, shotCount is 7, so the
            // stitch starts here and the capture finishes.
            if (loopsB == 0 && state == 0) {
                stitchInBackground();
            }
            finishCapture();
        }
    }

    private void finishCapture() {
        // requestDockSync is sent right away; the exit command follows 60 ms later on the handler.
        if (device.isDockConnected()) {
            device.requestDockSync();
        }

            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // PANORAMA_EXIT is sent only for a connected dock when the saved product
                    // choice is in the gimbal family.
                    if (device.isDockConnected() && ProductPrefs.isGimbalFamilyChoice(activity)) {
                        device.getDockManager().writeCommand(CommandBytes.PANORAMA_EXIT);
                    }
                    exitDone = true;
                    // If the stitch has already posted state 9, reset happens here; otherwise the
                    // stitch completion does it.
                    if (state == 9 && capturing) {
                        reset();
                    }
                }
            }, 60L);
    }

    /**
     * reset, and so the end of capturing, runs on the main thread once stitchImages returns and
     * the exit task has run.
     */
    private void stitchInBackground() {
        // state is set before the thread starts, so a later captureNext in the same run cannot
        // start a second stitch.
        state = 1;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // onePass false lets Stitcher split more than 12 photos into windows; the listener
                // callbacks run on this worker thread.
                stitcher.stitchImages(capturedFiles, false);
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Back on the handler thread, state 9 is recorded and reset runs if the
                        // exit task has already run.
                        state = 9;
                        if (exitDone && capturing) {
                            reset();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stitches the current capturedFiles again in one pass with the caller's listener. It does not
     * restore the camera or call reset.
     */
    public final void stitchCaptured(Stitcher.Listener listener) {
        stitcher = new Stitcher(activity, stitchWidth, stitchHeight);
        stitcher.setListener(listener);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                stitcher.stitchImages(capturedFiles, true);
            }
        }).start();
    }

    private void applyCameraMode(byte camMode, int photoCount) {
        // Example: countA 5 sends modeA with the value 5, while countA -1 sends modeA alone.
        if (photoCount >= 0) {
            device.getDockManager().sendByteValue(camMode, photoCount);
        } else {
            device.getDockManager().sendBareCommand(camMode);
        }
    }

    final void restoreCamera() {
        cameraView.resumePreview();
        // The camera is switched back only when enabled and the camera id changed during capture.
        if (enabled && previousCameraId != cameraView.getCameraId()) {
            cameraView.switchCamera();
        }
    }

    private void reset() {
        // Every pending task posted on this handler is dropped, including queued photos and the
        // delayed exit or start commands.
        handler.removeCallbacksAndMessages(null);
        // onDone fires only when the run ended off target, for example when cancel stops it at 3
        // of 7 photos; a complete run does not call it.
        if (shotCount != targetShots && callback != null) {
            callback.onDone();
        }
        capturing = false;
        shotCount = 0;
        loopIndex = 0;
        loopIndexB = 0;
    }

    /**
     * Stops capture and resumes preview but keeps the current camera, unlike abort.
     */
    public final void cancel() {
        if (capturing) {
            reset();
            cameraView.resumePreview();
        }
    }

    /**
     * Stops capture and restores the preview and the original camera.
     */
    public final void abort() {
        if (capturing) {
            reset();
            restoreCamera();
        }
    }

    public final boolean isCapturing() {
        return capturing;
    }

    /**
     * Returns whether SHUTTER was written, which requires a connected dock.
     */
    public final boolean triggerShutter() {
        if (device.getDockManager() != null && device.getDockManager().connected) {
            device.getDockManager().writeCommand(CommandBytes.SHUTTER);
            return true;
        }
        return false;
    }

    public final boolean canTrigger() {
        return device.getDockManager() != null && device.getDockManager().connected;
    }

    /**
     * Swaps 33 and 35; any other value becomes 33.
     */
    private static byte toggleMode(byte camMode) {
        if (camMode == 33) {
            return 35;
        }
        return 33;
    }

    /**
     * Static task holding its parent, posted 1500 ms after PANORAMA_ENTER to send PANORAMA_START.
     */
    static class PanoramaStartTask implements Runnable {
        private PanoramaCapture pano;

        PanoramaStartTask(PanoramaCapture parent) {
            pano = parent;
        }

        @Override
        public final void run() {
            pano.device.getDockManager().writeCommand(CommandBytes.PANORAMA_START);
        }
    }
}
