/*
 * Drives a motorized panorama capture. After the first camera frame arrives, configureSweep picks
 * step sizes from the dock label and the "mode" extra. advanceStep then walks through the
 * pre-moves, capture steps and post-moves, sending each through moveGimbal; a delayed stepRunnable
 * or a dock command callback paces the steps. Camera frames reach mosaicView through
 * onFrameAvailable, which renders differently while captureState is 1. When the steps end,
 * finishCapture and savePanorama run background workers that grab, preview and save the result and
 * report to uiHandler with messages 1, 3, 4 and 6. The flags workerRunning, finishing,
 * encodingFrame and finishRequested are shared by those workers, the handler and the lifecycle
 * methods, and decide when preview restarts and when the activity finishes.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.camera.panorama.MosaicRendererSurfaceView;
import com.android.camera.panorama.d;
import com.android.camera.panorama.e;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.SoundPlayer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for frames on the camera texture, implements the e.a callbacks a(int) and a(), and
 * LifecycleListener. Both e.a callbacks move their work onto the UI thread.
 */
public class PanoramaActivity
    extends Activity
    implements SurfaceTexture.OnFrameAvailableListener, e.a, LifecycleListener
{
    /**
     * Static, so it outlives the instance. configureSweep sets it to the angle covered by the
     * capture steps: 1 × 6 × 30 = 180 for thirty steps of speed 1, or 10 × 30 = 300 for ten steps
     * of speed 9. It stays 360 until a sweep is configured.
     */
    public static int   sweepAngle = 360;

    /**
     * Feeds sensor readings into deviceOrientation and refreshes the display rotation only when
     * the helper's result differs from the value already held.
     */
    private final class OrientationTracker extends OrientationEventListener
    {
        public OrientationTracker( Context context )
        {
            super( context );
        }

        public final void onOrientationChanged( int orientation )
        {
            // ORIENTATION_UNKNOWN (-1) is reported when the device lies flat; the last known
            // orientation is kept.
            if ( orientation == OrientationEventListener.ORIENTATION_UNKNOWN )
                return;
            int newOrient = com.android.camera.panorama.g.a( orientation, PanoramaActivity.this.deviceOrientation );
            if ( PanoramaActivity.this.deviceOrientation == newOrient )
                return;
            deviceOrientation = newOrient;
            updateDisplayRotation();
        }
    }

    /**
     * Result of grabFrame: either a JPEG with its pixel size, or an instance with valid false and
     * no data, which callers turn into message 3.
     */
    private final class EncodedFrame
    {

        public final byte data[];
        public final int height;
        public final int width;
        public final boolean valid;

        public EncodedFrame( byte data[], int width, int height )
        {
            super();
            this.data = data;
            this.width = width;
            this.height = height;
            valid = true;
        }

        public EncodedFrame()
        {
            super();
            data = null;
            width = 0;
            height = 0;
            valid = false;
        }
    }

    /**
     * Sensor mounting angle read in onResume; savePanorama adds it to captureOrientation to get
     * the rotation of the saved image.
     */
    private int                             cameraOrientation;
    /**
     * Millisecond timestamp of the first capture step. saveImage uses it in the file title and
     * passes it as the capture time.
     */
    private long                            captureStartTime;
    protected BleDeviceController           deviceManager;
    /**
     * Read from the camera parameters in onResume. configureSweep uses the vertical angle when the
     * layout is turned 90 or 270 degrees, and falls back to 60 when the chosen angle is 0.
     */
    float                                   horizontalViewAngle;
    float                                   verticalViewAngle;
    private String                          focusDistance;

    /**
     * Chosen by choosePreviewSize. They also size the buffer given to mosaicRecorder when it is
     * created.
     */
    private int                             previewWidth;
    private int                             previewHeight;
    /**
     * 4×4 texture transform, filled by the runnable that onFrameAvailable queues to mosaicView.
     */
    private float                           transformMatrix[];
    /**
     * Moves made before the capture steps, one per advanceStep call; preMoveIndex is the next one
     * to send. Null means there are none.
     */
    protected int                           preMoveIndex;
    protected int                           preMoves[];
    /**
     * Moves made after the capture steps, one per call, after recording has stopped; postMoveIndex
     * is the next one. Null means there are none.
     */
    protected int                           postMoveIndex;
    protected int                           postMoves[];
    /**
     * Value passed to moveGimbal for every capture step; its sign gives the direction.
     */
    protected int                           moveSpeed;
    protected int                           stepIndex;                 // capture steps taken so far
    /**
     * When true, moveGimbal sends an extra command and waits 60 ms before reversing direction.
     */
    protected boolean                       backlashCompensation;
    protected int                           stepCount;                 // number of capture steps
    /**
     * Per-unit pause: after a move of angle a, the next step is posted after stepDelay × |a| ms,
     * e.g. 720 × 5 = 3600. With 0, stepping is left to the dock's command 210.
     */
    protected long                          stepDelay;                 // ms
    /**
     * Set by configureSweep and cleared in onPause; advanceStep returns at once while it is false.
     */
    protected boolean                       running;                   // still running
    /**
     * From the "mode" extra. configureSweep builds plans for 10, 20 and 40 only.
     */
    protected int                           panoramaMode;
    /**
     * 1 from the first capture step until finishCapture or a reset. It selects the capture path in
     * onFrameAvailable and makes onPause discard the capture.
     */
    protected int                           captureState;
    protected Camera                        camera;
    /**
     * 1 while the camera preview runs, so stopPreview can skip a camera that is already stopped.
     */
    private int                             previewState;
    /**
     * Set by finishCapture. Cleared on discard, when savePanorama's worker starts, or on message
     * 3. While it is true, completeCapture holds back message 6.
     */
    private boolean                         finishing;
    /**
     * True while savePanorama's worker runs grabFrame(true). completeCapture and onDestroy check
     * it.
     */
    private boolean                         encodingFrame;
    /**
     * Makes completeCapture act once per sweep, and lets message 6 finish the activity.
     */
    boolean                                 finishRequested;
    /**
     * Last move sent by moveGimbal. A sign change against it triggers backlash handling.
     */
    int                                     lastAngle;
    /**
     * One shared instance, so advanceStep can cancel a pending delayed step with removeCallbacks
     * before acting.
     */
    private Runnable                        stepRunnable;

    private boolean                         sweepScheduled;
    /**
     * Set by OrientationTracker. Copied to captureOrientation at the first capture step, so
     * turning the phone mid-sweep does not change the saved rotation.
     */
    private int                             deviceOrientation;
    private int                             captureOrientation;
    /**
     * Computed by updateDisplayRotation; layoutRotation is the inverse angle, so 90 gives 270.
     */
    int                                     layoutRotation;
    int                                     displayRotation;
    private boolean                         paused;

    boolean                                 destroyedDuringCapture;
    private int                             accentColor;
    private int                             dimColor;

    private RelativeLayout                  panelLayout;
    MosaicRendererSurfaceView               mosaicView;
    ProgressBar                             stitchProgress;
    private RelativeLayout                  resultLayout;
    private ImageView                       resultImage;
    ProgressBar                             captureProgress;
    private RotateLayout                    rotateLayout;
    private SoundPlayer soundPlayer;
    /**
     * Created in onCreate. Delayed steps, worker results and dock state changes all pass through
     * it to the UI thread.
     */
    Handler                                 uiHandler;
    private SurfaceTexture                  cameraTexture;
    /**
     * Created once in onResume and kept across later resumes.
     */
    d mosaicRecorder;

    /**
     * Non-null while the stitch-failure dialog is shown, which stops message 3 from opening a
     * second one.
     */
    RotateAlertDialog       retryDialog;
    private OrientationTracker orientationTracker;

    /**
     * Sets only defaults. The views, uiHandler and dock controller come from onCreate, so
     * stepRunnable must not run before then.
     */
    public PanoramaActivity()
    {
        focusDistance = "infinity";
        backlashCompensation = false;
        stepDelay = 0L;
        running = false;
        finishing = false;
        encodingFrame = false;
        finishRequested = false;
        lastAngle = 0;
        stepRunnable = new Runnable()
        {

            public final void run()
            {
                advanceStep();
            }
        };
        sweepScheduled = false;
    }

    /**
     * Each call performs one move and returns. The next call comes from a delayed stepRunnable, a
     * dock command 210 or the delayed runnables below. The order is pre-moves, capture steps,
     * post-moves, then completeCapture. With preMoves {-9,-9,-9}, stepCount 6 and postMoves
     * {-9,-9,-9}, calls 1–3 pre-move, 4–9 capture, 10–12 post-move and call 13 completes.
     */
    protected final void advanceStep()
    {
        // Drops a pending delayed step, so a step started by the dock callback is not repeated by
        // the timer.
        uiHandler.removeCallbacks(stepRunnable);
        if (!running)
            return;
        if (preMoves != null && preMoveIndex < preMoves.length)
        {
            // For this dock model the pre-move list is replaced by one level command. Clearing
            // preMoves makes the call after the 3 s wait go straight to the capture steps.
            if (DeviceModels.isPicbotBleRecord(deviceManager.getDockManager()))
            {
                preMoves = null;
                deviceManager.getDockManager().sendLevelAltCommand(1, 1);
                uiHandler.postDelayed(new Runnable()
                {
                    public final void run()
                    {
                        deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot05);
                        advanceStep();
                    }

                }, 3000L);
                return;
            }  else {
                moveGimbal(preMoves[preMoveIndex]);
                preMoveIndex++;
                return;
            }
        }
        if (stepIndex < stepCount)
        {
            // The first capture step starts recording: it clears the destroy flag, stamps the
            // start time, sets captureState and shows a stitch progress bar sized to stepCount.
            if (stepIndex == 0)
            {
                destroyedDuringCapture = false;
                captureStartTime = System.currentTimeMillis();
                captureState = 1;
                // The callback given here ends the capture when its flag is true; otherwise it
                // redraws the mosaic and shows stepIndex as progress.
                mosaicRecorder.a(new d.a() {

                    public final void a(boolean flag)
                    {
                        if (flag) {
                            finishCapture(false);
                        } else {
                            mosaicView.c();
                            mosaicView.requestRender();
                            stitchProgress.setProgress(stepIndex);
                        }
                    }

                });
                stitchProgress.setProgress(0);
                stitchProgress.setMax(stepCount);
                stitchProgress.setVisibility(View.VISIBLE);
                // Freezes the orientation that savePanorama later uses for the image rotation.
                captureOrientation = deviceOrientation;
                stepIndex = 0;
                // Sound 6 plays only when isShutterMuted returns false.
                if (soundPlayer != null && !PreferenceStore.isShutterMuted(this)) {
                  soundPlayer.playSound(6);
                }
            }
            // stepIndex counts moves already issued, so the first capture move is sent with
            // stepIndex 0 and the last with stepCount − 1.
            moveGimbal(moveSpeed);
            stepIndex += 1;
            return;
        }
        // Post-moves start after the last capture step, one per call.
        if (postMoves != null && postMoveIndex < postMoves.length)
        {
            // Recording ends as the first post-move starts, so post-moves only reposition the dock
            // and capture nothing.
            if (postMoveIndex == 0 && captureState == 1)
                finishCapture(false);
            // As with the pre-moves, this dock gets one level command and a 2.5 s wait instead of
            // the list.
            if (DeviceModels.isPicbotBleRecord(deviceManager.getDockManager()))
            {
                postMoves = null;
                deviceManager.getDockManager().sendLevelAltCommand(1, 1);
                uiHandler.postDelayed(new Runnable()
                {
                    public final void run()
                    {
                        deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot05);
                        advanceStep();
                    }

                }, 2500L);
                return;
            }
            moveGimbal(postMoves[postMoveIndex]);
            postMoveIndex++;
            return;
        }

        // With no post-moves, the capture ends here, right after the last step.
        if (postMoves == null && captureState == 1)
            finishCapture(false);
        // Reached once all moves are used up; completeCapture's finishRequested check keeps
        // repeats harmless.
        completeCapture();
    }

    /**
     * Runs at most once per sweep. finishRequested is cleared only when a sweep starts from the
     * first frame or from the retry dialog. While finishCapture's worker or savePanorama's encode
     * is running, message 6 is left to the save worker.
     */
    private void completeCapture()
    {
        if (!finishRequested)
        {
            finishRequested = true;
            if (deviceManager.isDockConnected())
            {
                // Syncs the dock. 60 ms later a further command goes out if the dock is still
                // connected and the gimbal-family preference holds.
                deviceManager.requestDockSync();
                uiHandler.postDelayed(new Runnable()
                {

                    public final void run()
                    {
                        if (deviceManager.isDockConnected() && ProductPrefs.isGimbalFamilyChoice(PanoramaActivity.this)) {
                            deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot1B);
                          }
                    }

                }, 60L);
            }
            if (!finishing && !encodingFrame)
                uiHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Stops recording and the preview and detaches the frame listener; resetCaptureViews
     * reattaches it. With discard true, or with a worker already running, nothing is encoded.
     * Otherwise a worker encodes grabFrame(false) and posts message 1 with the bitmap, or 3.
     * Message 1 then calls savePanorama, which saves grabFrame(true).
     */
    protected final void finishCapture(boolean discard)
    {
        // Set first, so a completeCapture that follows in the same advanceStep call holds back
        // message 6 while the encode runs.
        finishing = true;
        // Leaving capture state sends onFrameAvailable back to preview rendering.
        captureState = 0;
        mosaicRecorder.a( ((d.a) (null)) );
        stopPreview();
        cameraTexture.setOnFrameAvailableListener( null);
        if (discard || workerRunning)
            finishing = false;
        else
            runWorker(new Thread() {

                public final void run()
                {
                    EncodedFrame frame;
                    // grabFrame(false) gives the bitmap shown in resultImage. Message 1 then
                    // starts savePanorama for the saved file.
                    frame = PanoramaActivity.this.grabFrame(false);
                    if ( frame != null && frame.valid) {
                      Bitmap bitmapResult = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
                      uiHandler.sendMessage(uiHandler.obtainMessage(1, bitmapResult));
                    } else {
                      uiHandler.sendMessage(uiHandler.obtainMessage(3));
                    }
                }
            });
    }

    /**
     * Locks auto exposure and auto white balance where each lock is supported, so levels stay
     * fixed while it holds. Does nothing without an open camera.
     */
    public final void lockExposure()
    {
        Camera.Parameters cameraSettings;
        if (camera != null)
        {
            cameraSettings = camera.getParameters();
            if (cameraSettings.isAutoExposureLockSupported()) {
                cameraSettings.setAutoExposureLock(true);
            }
            if (cameraSettings.isAutoWhiteBalanceLockSupported())
            {
                cameraSettings.setAutoWhiteBalanceLock(true);
            }
            camera.setParameters(cameraSettings);
        }
    }

    /**
     * Returns null when the recorder returns -2. Returns an invalid frame for -1, for missing
     * data, for a non-positive size or for a failed stream close. Otherwise returns a JPEG at
     * quality 100. savePanorama maps null to message 4 and invalid to message 3; the worker in
     * finishCapture maps both to 3.
     */
    public final EncodedFrame grabFrame(boolean flag)
    {
        int status;
        int imageLength;
        int bufferLength;
        int height;
        int width;
        byte data[];
        status = mosaicRecorder.b(flag);
        if (status == -2)
            return null;
        if (status == -1)
            return ( new EncodedFrame() );
        data = mosaicRecorder.d();
        if (data == null)
            return ( new EncodedFrame() );
        // The buffer must hold at least the 8-byte trailer; imageLength is the length of the image
        // data in front of it.
        bufferLength = data.length;
        // width and height are stored big-endian in the last 8 bytes
        imageLength = bufferLength - 8;
        // Example: a trailer of 00 00 03 C0 00 00 02 D0 gives width 0x3C0 = 960 and height 0x2D0 =
        // 720.
        width = (0xff & data[imageLength + 0]) << 24 | (0xff & data[imageLength + 1]) << 16 | (0xff & data[imageLength + 2]) << 8 | 0xff
                & data[imageLength + 3];
        height = (0xff & data[imageLength + 4]) << 24 | (0xff & data[imageLength + 5]) << 16 | (0xff & data[imageLength + 6]) << 8 | 0xff
                & data[imageLength + 7];
        new StringBuilder("ImLength = ").append(imageLength).append(", W = ").append(width).append(", H = ").append(height);
        if (width > 0 && height > 0) {
          // The whole buffer, trailer included, is wrapped as NV21; only the width × height
          // rectangle is compressed.
          YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
          ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
          image.compressToJpeg(new Rect(0, 0, width, height), 100, jpegStream);
          try
          {
              jpegStream.close();
          }
          catch (Exception exception)
          {
              return(new EncodedFrame());
          }
          return(new EncodedFrame(jpegStream.toByteArray(), width, height));
        }
        new StringBuilder("width|height <= 0!!, len = ").append(imageLength).append(", W = ").append(width).append(", H = ")
                .append(height);
        return(new EncodedFrame());
    }

    /**
     * Sends one move if the dock is connected. With a nonzero stepDelay it also schedules the next
     * advanceStep after stepDelay × |angle| ms. It shares the activity lock with onFrameAvailable.
     */
    protected final void moveGimbal(final int angle)
    {
        synchronized (this) {
            if (deviceManager.isDockConnected()) {
                // A negative product means the direction reverses: lastAngle 5 and angle -5 give
                // -25.
                if (backlashCompensation && lastAngle * angle < 0)
                {
                    // If the command is accepted, the retry first sets lastAngle to angle, so the
                    // product is no longer negative and the move goes out. If not, the same check
                    // repeats every 60 ms.
                    if (deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot05))
                        uiHandler.postDelayed(new Runnable()
                        {
                            public final void run()
                            {
                                moveGimbal(lastAngle = angle);
                            }

                        }, 60L);
                    else
                        uiHandler.postDelayed(new Runnable()
                        {
                            public final void run()
                            {
                                moveGimbal(angle);
                            }

                        }, 60L);
                } else {
                    lastAngle = angle;
                    // ±9 are sent as bare commands 33 and 35 with no value; any other value sends
                    // its magnitude with the matching direction byte. An angle of 0 sends nothing
                    // but still sets lastAngle.
                    if ( angle == 9 ) {
                        deviceManager.getDockManager().sendBareCommand( (byte) 33);
                    }  else if ( angle == -9 ) {
                        deviceManager.getDockManager().sendBareCommand( (byte) 35);
                    }  else if ( angle > 0 ) {
                        deviceManager.getDockManager().sendByteValue( (byte) 33, angle);
                    }  else if ( angle < 0 ) {
                        deviceManager.getDockManager().sendByteValue( (byte) 35, -angle);
                    }
                    // With stepDelay 0 nothing is scheduled here, and the sweep waits for the
                    // dock's command 210.
                    if (stepDelay > 0L) {
                        uiHandler.postDelayed(stepRunnable, stepDelay * Math.abs(angle));
                    }
                }
            }
        }
    }

    /**
     * Runs after every handler message and in onPause. It calls mosaicRecorder.b() only when
     * paused with no worker running, so a worker still reading the recorder is left alone.
     */
    private void updateRecorder()
    {
        if (paused && !workerRunning && mosaicRecorder != null)
            mosaicRecorder.b();
        else
            return;
    }

    /**
     * Returns the screen to preview: hides the result and progress views, calls mosaicRecorder.c()
     * and reattaches the frame listener that finishCapture removed.
     */
    private void resetCaptureViews()
    {
        captureState = 0;
        resultLayout.setVisibility(View.GONE);
        captureProgress.setVisibility(View.GONE);
        stitchProgress.setVisibility(View.GONE);
        mosaicRecorder.c();
        cameraTexture.setOnFrameAvailableListener( this);
    }

    /**
     * Saves the JPEG through the panorama helper under a title built from captureStartTime, then
     * tags its EXIF orientation and notifies the media index. Returns null when jpegData is null
     * or the helper returns no Uri.
     */
    private Uri saveImage(byte jpegData[], int width, int height, int rotation)
    {
        Uri uri = null;
        if (jpegData != null)
        {
            String title = "fiebot_" + captureStartTime + "_pano";
            uri = com.android.camera.panorama.f.a(getContentResolver(), FileStorage.getCameraDirPath(),
                    title, captureStartTime, rotation, jpegData, width, height);
            if (uri != null)
            {
                String path = com.android.camera.panorama.f.a(FileStorage.getCameraDirPath(), title);
                String orientation;
                // Rotation 0 needs no tag. 90, 180 and 270 map to the EXIF orientation values 6, 3
                // and 8. An IOException only skips the tag.
                if (rotation != 0)
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        if (rotation == 0)
                            orientation = "1";
                        else if (rotation == 90)
                            orientation = "6";
                        else if (rotation == 180)
                            orientation = "3";
                        else if (rotation == 270)
                            orientation = "8";
                        else
                            throw new AssertionError("invalid: " + String.valueOf(rotation));
                        exif.setAttribute("Orientation", orientation);
                        exif.saveAttributes();
                    } catch (IOException ioexception) {
                    }
                // The media scan and index refresh run only when a Uri came back.
                CommonUtils.notifyImageAdded( WFApp.getInstance(), new String[] { path }, true);
                PhotoIndexer.refresh();
            }
        }
        return uri;
    }

    /**
     * Called from message 1. The worker grabs the full result with grabFrame(true), saves it with
     * the computed rotation and posts 6 to finish. A null frame posts 4 and an invalid one posts
     * 3. A second thread advances captureProgress while the worker runs.
     */
    public final void savePanorama()
    {
        runWorker(new Thread() {

            public final void run()
            {
                // Cleared in finally, so a throwing grabFrame does not leave completeCapture held
                // back.
                encodingFrame = true;
                finishing = false;
                EncodedFrame frame;
                try
                {
                    frame = PanoramaActivity.this.grabFrame(true);
                }
                finally
                {
                    encodingFrame = false;
                }
                if (frame == null)
                {
                    uiHandler.sendEmptyMessage(4);
                    return;
                }
                if (!frame.valid)
                {
                    uiHandler.sendEmptyMessage(3);
                    return;
                }
                // Example: captureOrientation 90 with cameraOrientation 90 gives 180; 270 with 90
                // gives 360 % 360 = 0.
                int rotation = (captureOrientation + cameraOrientation) % 360;
                saveImage(frame.data, frame.width, frame.height, rotation);
                uiHandler.sendEmptyMessage(6);
            }
        });
        captureProgress.setProgress(0);
        new Thread() {

            public final void run()
            {
                // advances the save progress while the final mosaic is built
                int progress = 0;
                // One percent per 100 ms, stopping at 99 or when workerRunning clears. A save that
                // takes longer than 10 s leaves the bar at 99.
                while (workerRunning && progress < 100)
                {
                    captureProgress.setProgress(progress);
                    progress++;
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException interruptedexception)
                    {
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * workerRunning is set before start, so the UI thread sees it at once. Only handler messages
     * clear it.
     */
    private void runWorker(Thread thread)
    {
        workerRunning = true;
        thread.start();
    }

    /**
     * One area from -200 to 200 on the camera's -1000..1000 grid, the middle fifth of each side,
     * at the maximum weight of 1000. Clamping leaves these values unchanged.
     */
    private static List<Camera.Area> centerFocusArea()
    {
        Rect rect = new Rect();
        int i = 200;
        rect.left = clampAreaCoordinate(-i);
        rect.top = clampAreaCoordinate(-i);
        rect.right = clampAreaCoordinate(i);
        rect.bottom = clampAreaCoordinate(i);
        List<Camera.Area> list = new ArrayList<Camera.Area>();
        Camera.Area area = new Camera.Area(rect, 1000);
        list.add(area);
        return list;
    }

    private static int clampAreaCoordinate(int coordinate)
    {
        if (coordinate > 1000)
            return 1000;
        if (coordinate < -1000)
            return -1000;
        else
            return coordinate;
    }

    /**
     * Returns true only when the camera accepts focus areas and its mode is auto or macro; the
     * list then goes to focus and, where supported, metering. Otherwise the list is used for
     * metering alone where supported, and the result is false.
     */
    private boolean applyFocusAreas(List<Camera.Area> list)
    {
        if (camera == null)
        {
            return false;
        } else
        {
            Camera.Parameters cameraSettings = camera.getParameters();
            if (cameraSettings.getMaxNumFocusAreas() == 0 || !isAutoFocusMode())
            {
                if (cameraSettings.getMaxNumMeteringAreas() != 0)
                {
                    cameraSettings.setMeteringAreas(list);
                    camera.setParameters(cameraSettings);
                }
                return false;
            } else
            {
                cameraSettings.setFocusAreas(list);
                if (cameraSettings.getMaxNumMeteringAreas() != 0)
                    cameraSettings.setMeteringAreas(list);
                camera.setParameters(cameraSettings);
                return true;
            }
        }
    }

    /**
     * Reads the mode currently set on the camera, so before a pending setParameters it reports the
     * previous mode.
     */
    private boolean isAutoFocusMode()
    {
        boolean autoFocus = false;
        if (camera != null)
        {
            String focusMode = camera.getParameters().getFocusMode();
            if (focusMode != null && (focusMode.equals("auto") || focusMode.equals("macro")))
                autoFocus = true;
        }
        return autoFocus;
    }

    /**
     * Sets up the views, dock controller, sounds and uiHandler; the camera and mosaicRecorder wait
     * for onResume.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle bundle)
    {
        ActivityStack.getInstance();
        ActivityStack.pushActivity(this);
        super.onCreate(bundle);
        // The screen stays on; message 5 clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.d.I);
        Intent intent = getIntent();
        // 0 when no mode is passed; configureSweep sets no moves for it.
        panoramaMode = intent.getIntExtra("mode", 0);
        orientationTracker = new OrientationTracker(this);
        transformMatrix = new float[16];
        accentColor = getResources().getColor(R.b.g);
        dimColor = getResources().getColor(R.b.h);
        panelLayout = (RelativeLayout) findViewById(R.c.n);
        mosaicView = (MosaicRendererSurfaceView) findViewById(R.c.m);
        mosaicView.e().a( this);
        rotateLayout = (RotateLayout) findViewById(R.c.cv);
        stitchProgress = (ProgressBar) findViewById(R.c.bK);
        resultLayout = (RelativeLayout) findViewById(R.c.ci);
        resultImage = (ImageView) findViewById(R.c.aO);
        captureProgress = (ProgressBar) findViewById(R.c.cw);
        captureProgress.setMax(100);
        updateDisplayRotation();
        deviceManager = new BleDeviceController(this);
        if (deviceManager.isDockConnected()) {
          deviceManager.getDockManager().writeCommand(CommandBytes.commandSlotOpen);
        }
        soundPlayer = new SoundPlayer(this);
        // Sound 6 plays at the first capture step, and sound 7 when message 6 finishes the
        // activity.
        soundPlayer.loadSound(6, R.e.d);
        soundPlayer.loadSound(7, R.e.c);
        uiHandler = new Handler() {

            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                default:
                    break;

                // Carries the preview bitmap from finishCapture's worker. workerRunning is cleared
                // just before savePanorama sets it again for the save worker.
                case 1:
                    PanoramaActivity.this.workerRunning = false;
                    Bitmap bitmap = (Bitmap)msg.obj;
                    if (bitmap != null)
                      PanoramaActivity.this.resultImage.setImageBitmap(bitmap);

                    resultLayout.setVisibility(View.VISIBLE);
                    captureProgress.setVisibility(View.VISIBLE);
                    stitchProgress.setVisibility(View.GONE);
                    savePanorama();

                    break;
                // A failed encode: the capture views reset, preview restarts unless paused, and a
                // single retry dialog offers a new sweep or closes the activity.
                case 3:
                    finishing = false;
                    workerRunning = false;

                    resetCaptureViews();
                    if (!paused) {
                        startPreview();
                    }
                    if (retryDialog == null)
                    {
                        retryDialog = new RotateAlertDialog(PanoramaActivity.this, R.d.H);
                        retryDialog.rotate(displayRotation);
                        retryDialog.show(TextFormatter.getPanoramaTypeLabel(PanoramaActivity.this, panoramaMode),
                                getString(R.string.Stitch_fail_retry), getString(android.R.string.yes), new Runnable()
                                {

                                    public void run()
                                    {
                                        retryDialog = null;
                                        // Clearing finishRequested lets completeCapture act again
                                        // at the end of the new sweep.
                                        finishRequested = false;
                                        if (deviceManager.isDockConnected()) {
                                            deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot1D);
                                        }
                                        // configureSweep runs off the UI thread and posts the
                                        // first step back to uiHandler.
                                        new Thread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                configureSweep();
                                                uiHandler.post(stepRunnable);
                                            }
                                        }).start();
                                    }

                                }, getString(R.string.Cancel), new Runnable()
                                {

                                    public void run()
                                    {
                                        retryDialog = null;
                                        finish();
                                    }
                                });
                    }
                    break;

                // grabFrame returned null: the views reset and preview restarts with no dialog.
                case 4:
                    workerRunning = false;

                    resetCaptureViews();
                    if (!paused) {
                        startPreview();
                    }
                    break;

                // Sent when the dock state changes; from then on the screen may turn off.
                case 5:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                // Finishes only after completeCapture has set finishRequested.
                case 6:
                    if (finishRequested)
                    {
                        if (soundPlayer != null && !PreferenceStore.isShutterMuted( PanoramaActivity.this) ) {
                            soundPlayer.playSound(7);
                        }
                        workerRunning = false;
                        if (mosaicRecorder != null)
                            mosaicRecorder.c();
                        finish();
                    }
                    break;
                }
                // Runs after every message, unknown ones included.
                updateRecorder();
            }
        };
    }

    /**
     * Discards an active capture, then calls completeCapture. Unless finishRequested was already
     * set, that call queues message 6 and so ends the activity.
     */
    protected void onPause()
    {
        super.onPause();
        paused = true;
        if (captureState == 1)
        {
            finishCapture(true);
            resetCaptureViews();
        }
        completeCapture();
        // The camera is released on every pause and reopened in onResume.
        releaseCamera();
        mosaicView.onPause();
        updateRecorder();
        orientationTracker.disable();
        // Clearing running makes any pending or callback-driven advanceStep return at once.
        running = false;
        System.gc();
    }

    /**
     * Registers the dock callbacks, reopens the camera and applies preview size, frame rate and
     * focus. Either of the two caught exception types closes the activity.
     */
    @SuppressWarnings("deprecation")
    protected void onResume()
    {
        super.onResume();
        paused = false;
        BleDeviceController dock = deviceManager;
        if (dock != null)
        {
            dock.setDockStateCallback(new BleDeviceController.CommandCallback()
            {

                public final void onCommand( int command, byte data[])
                {
                    // Command 210 from the dock drives the next step when stepDelay is 0.
                    if (command == 210)
                        advanceStep();
                }

            });
            dock.setDockStateCallback(new BleDeviceController.DockStateCallback()
            {

                public final void onDockStateChanged(boolean connected)
                {
                    uiHandler.sendEmptyMessage(5);
                }

            });
            dock.setRemoteCallback( new BleDeviceController.CommandCallback()
            {

                public final void onCommand( int command, byte data[])
                {
                    // Any remote command other than 61 or 92 closes the activity.
                    if (command != 61 && command != 92)
                    {
                        finish();
                        return;
                    }
                }
            });
        }
        if (dock != null) {
            dock.requestRemoteReset();
        }
        orientationTracker.enable();
        captureState = 0;
        try
        {
            int camera_id = com.android.camera.panorama.c.a().c();
            camera = com.android.camera.panorama.g.a(this, camera_id);
            cameraOrientation = com.android.camera.panorama.g.a(camera_id);
            Camera.Parameters cameraSettings = camera.getParameters();
            List<Camera.Size> photoSizes = cameraSettings.getSupportedPreviewSizes();
            // Fallback order: 4:3 no larger than the target, then any ratio no larger, then the
            // closest size of all.
            if ( !choosePreviewSize(photoSizes, true, true)
              && !choosePreviewSize(photoSizes, false, true) ) {
                choosePreviewSize(photoSizes, false, false);
            }
            final StringBuilder previewSizeLog = (new StringBuilder("preview h = ")).append(previewHeight).append(" , w = ").append(previewWidth);
            cameraSettings.setPreviewSize(previewWidth, previewHeight);
            List<int[]> supportedPreviewFpsRange = cameraSettings.getSupportedPreviewFpsRange();
            // Uses the last fps range in the supported list.
            int last = supportedPreviewFpsRange.size() - 1;
            int minFps = supportedPreviewFpsRange.get(last)[0];
            int maxFps = supportedPreviewFpsRange.get(last)[1];
            cameraSettings.setPreviewFpsRange(minFps, maxFps);
            final StringBuilder previewFpsRangeLog = (new StringBuilder("preview fps: ")).append(minFps).append(", ").append(maxFps);
            List<String> supportedFocusModes = cameraSettings.getSupportedFocusModes();
            // Preference order: continuous-video, then continuous-picture, then auto.
            if (supportedFocusModes.contains("continuous-video"))
            {
                cameraSettings.setFocusMode("continuous-video");
            } else
            if (supportedFocusModes.contains("continuous-picture"))
            {
                applyFocusAreas(centerFocusArea());
                cameraSettings.setFocusMode("continuous-picture");
            } else
            if (supportedFocusModes.contains("auto")) {
                cameraSettings.setFocusMode("auto");
                if (!applyFocusAreas(centerFocusArea()))
                    cameraSettings.setFocusMode("auto");
            }
            cameraSettings.setRecordingHint(false);
            horizontalViewAngle = cameraSettings.getHorizontalViewAngle();
            verticalViewAngle = cameraSettings.getVerticalViewAngle();
            // setParameters writes the whole snapshot read before applyFocusAreas ran, so the
            // areas are applied once more right after.
            camera.setParameters(cameraSettings);
            applyFocusAreas(centerFocusArea());
            // The recorder is built once; later resumes reuse it and only call a().
            if (!paused && !workerRunning) {
                if (mosaicRecorder == null) {
                    int width = previewWidth;
                    int height = previewHeight;
                    PixelFormat pixelFormat = new PixelFormat();
                    PixelFormat.getPixelFormatInfo(camera.getParameters().getPreviewFormat(), pixelFormat);
                    // Example: 960 × 720 at 12 bits per pixel gives 1,036,800 bytes, plus 32 makes
                    // 1,036,832.
                    int bufferSize = 32 + (previewWidth * previewHeight * pixelFormat.bitsPerPixel) / 8;
                    mosaicRecorder = new d(width, height, bufferSize);
                }
                mosaicRecorder.a();
            }
            mosaicView.onResume();
        } catch (com.android.camera.panorama.b | com.android.camera.panorama.a exception) {
            finish();
        }
    }

    /**
     * Set when destroyed during savePanorama's encode; cleared at the start of each sweep.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if (encodingFrame)
            destroyedDuringCapture = true;
    }

    /**
     * Cancels the dock controller's pending tasks once the activity is no longer visible.
     */
    protected void onStop()
    {
        super.onStop();
        BleDeviceController dock = deviceManager;
        if (dock != null)
            dock.cancelPendingTasks();
    }

    /**
     * Picks the size whose pixel count is closest to 691,200 (960 × 720). fourByThree keeps only
     * 4:3 sizes (height × 4 = width × 3); notLarger skips sizes with more pixels. Ties keep the first in
     * list order. A difference of 691,200 or more never qualifies, e.g. 1920 × 1080. Returns
     * false, leaving the fields unchanged, if nothing qualified.
     */
    private boolean choosePreviewSize(List<Camera.Size> list, boolean fourByThree, boolean notLarger)
    {
        boolean found = false;
        int bestDiff;

        int targetPixels = 691200;
        bestDiff = targetPixels;
        for (Camera.Size size : list)
        {
            int height = size.height;
            int width = size.width;
            // Example: 1280 × 720 = 921,600 gives −230,400, skipped when notLarger; 640 × 480
            // gives 384,000; 960 × 720 gives 0 and wins.
            int diff = targetPixels - height * width;
            if (notLarger)
            {
                if (diff < 0)
                    continue;
            }
            if (fourByThree)
            {
                if (height * 4 != width * 3)
                    continue;
            }
            diff = Math.abs(diff);
            if (diff >= bestDiff)
                continue;
            bestDiff = diff;
            found = true;
            previewHeight = height;
            previewWidth = width;

        }

        return found;
    }

    /**
     * Clears the preview callback, drops the camera and resets previewState, so stopPreview and
     * a() skip it afterwards.
     */
    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.setPreviewCallbackWithBuffer(null);
            com.android.camera.panorama.c.a().b();
            camera = null;
            previewState = 0;
        }
    }

    /**
     * Needs an open camera and a cameraTexture. A failure at either step releases the camera and
     * rethrows as RuntimeException.
     */
    private void startPreview()
    {
        if (previewState != 0)
            stopPreview();
        camera.setDisplayOrientation(0);
        try
        {
            camera.setPreviewTexture(cameraTexture);
        }
        catch (Throwable throwable)
        {
            releaseCamera();
            throw new RuntimeException("setPreviewTexture failed", throwable);
        }
        try
        {
            camera.startPreview();
        }
        catch (Throwable throwable1)
        {
            releaseCamera();
            throw new RuntimeException("startPreview failed", throwable1);
        }
        previewState = 1;
    }

    private void stopPreview()
    {
        if (camera != null && previewState != 0)
        {
            camera.stopPreview();
        }
        previewState = 0;
    }

    /**
     * Closes with no exit animation and removes the stack entry added in onCreate.
     */
    public void finish()
    {
        overridePendingTransition(0, 0);
        super.finish();
        ActivityStack.getInstance();
        ActivityStack.removeActivity(this);
    }

    /**
     * Example: display rotation 0 with deviceOrientation 90 gives displayRotation 90 and
     * layoutRotation 270, which turns rotateLayout; a layoutRotation of 90 or 180 leaves the
     * layout as it was.
     */
    private void updateDisplayRotation()
    {
        int degrees = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 )
            degrees = 90;
        else if (rotation == Surface.ROTATION_180 )
            degrees = 180;
        else if (rotation == Surface.ROTATION_270 )
            degrees = 270;
        displayRotation = (degrees + deviceOrientation) % 360;
        layoutRotation = (360 - displayRotation) % 360;
        if (layoutRotation == 270)
            updateLayoutRotation();
        else
        if (layoutRotation == 0)
        {
            updateLayoutRotation();
        }
        if (retryDialog != null)
            retryDialog.rotate(displayRotation);

    }

    private void updateLayoutRotation()
    {
        if (rotateLayout != null)
        {
            rotateLayout.setOrientation(displayRotation);
        }
    }


    /**
     * Interface callback with a texture id. On the UI thread it releases any old cameraTexture,
     * creates a new one and attaches the frame listener unless paused.
     */
    public final void a(int textureId)
    {
        runOnUiThread(new Runnable() {

            public final void run()
            {
                if (cameraTexture != null)
                    cameraTexture.release();
                cameraTexture = new SurfaceTexture(textureId);
                if (!paused)
                    cameraTexture.setOnFrameAvailableListener( PanoramaActivity.this);
            }

        });
    }

    /**
     * Interface callback that starts the preview on the UI thread when not paused, no worker runs
     * and a camera is open.
     */
    public final void a()
    {
        runOnUiThread(new Runnable() {

            public final void run()
            {
                if (!paused && !workerRunning && camera != null)
                    startPreview();
            }

        });
    }

    @Override
    public final void onUserLeave()
    {
    }

    /**
     * The texture update is queued to mosaicView's thread and checks paused again there, since a
     * pause can fall between queuing and running.
     */
    public synchronized void onFrameAvailable(SurfaceTexture surfacetexture)
    {
        if (paused)
            return;
        mosaicView.queueEvent(new Runnable() {

            public final void run()
            {
                if (paused)
                    return;
                cameraTexture.updateTexImage();
                cameraTexture.getTransformMatrix(transformMatrix);
            }

        });
        // captureState 0 renders the live preview. 1 takes the capture path, which also calls
        // mosaicRecorder.e() for each frame.
        if (captureState == 0)
        {
            mosaicView.a(false);
            mosaicView.a(transformMatrix);
            mosaicView.c();
            mosaicView.requestRender();
        } else
        {
            mosaicView.a(true);
            mosaicView.a(transformMatrix);
            mosaicView.a();
            mosaicView.d();
            mosaicView.b();
            mosaicRecorder.e();
        }
        // sweepScheduled is never cleared, so only the first frame schedules a sweep, 1 s later;
        // later sweeps come from the retry dialog.
        if (!sweepScheduled)
        {
            sweepScheduled = true;
            uiHandler.postDelayed( new Runnable()
            {

                public final void run()
                {
                    // The sweep starts only if the activity is not finishing after the 1 s wait.
                    if (!isFinishing())
                    {
                        finishRequested = false;
                        if (deviceManager.isDockConnected())
                            deviceManager.getDockManager().writeCommand(CommandBytes.commandSlot1D);
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                configureSweep();
                                uiHandler.post(stepRunnable);
                            }
                        }).start();
                    }
                }

            }, 1000L);
        }
    }

    // chooses the step size and step counts of the sweep for the dock and the panorama mode
    private void configureSweep()
    {
        int i = 0;
        // Runs on a worker thread. It resets the indices and move lists, then sets running so
        // advanceStep can proceed; modes with no plan keep the previous moveSpeed and stepCount.
        stepIndex = 0;
        preMoveIndex = 0;
        postMoveIndex = 0;
        preMoves = null;
        postMoves = null;
        running = true;
        backlashCompensation = false;
        stepDelay = 0L;
        float viewAngle;
        // A layout turned 90 or 270 degrees uses the vertical view angle.
        if (layoutRotation != 0 && layoutRotation != 180)
            viewAngle = verticalViewAngle;
        else
            viewAngle = horizontalViewAngle;
        if (viewAngle == 0.0F)
            viewAngle = 60.0F;
        // Covers the labelled dock at version 16 or lower, and gimbal records; their steps are 30
        // degrees each.
        if ("FieBot-Dock".equals(deviceManager.getDockManager().getLabel()) && deviceManager.dockVersion <= 16
                || DeviceModels.isGimbalRecord(deviceManager.getDockManager()))
        {
            // This label moves 5 per step, with backlash handling and 720 ms per unit, so 3.6 s
            // between steps.
            if ("GIMBAL_22".equalsIgnoreCase(deviceManager.getDockManager().getLabel()))
            {
                backlashCompensation = true;
                stepDelay = 720L;
                if (panoramaMode != 10 && panoramaMode != 40)
                {
                    if (panoramaMode == 40)
                    {
                        preMoves = new int[] { -5, -5, -5 };
                        moveSpeed = 5;
                        stepCount = 6;
                        postMoves = new int[] { -5, -5, -5 };
                    } else if (panoramaMode == 20)
                    {
                        moveSpeed = 5;
                        float rest = 360.0F - viewAngle;
                        stepCount = (int) (rest / 30.0F);
                        float remainder = rest % 30.0F;
                        if (remainder != 0.0F && remainder > 10.0F)
                            stepCount++;
                        int count = 12 - stepCount;
                        postMoves = new int[count];
                        for (int n = 0; n < count; n++)
                            postMoves[n] = 5;
                    }
                } else
                {
                    // mode 40 takes this path too on this gimbal
                    moveSpeed = 5;
                    // Example: viewAngle 60 gives rest 120, so 4 steps with no remainder and 2
                    // post-moves of 5. sweepAngle becomes 5 × 6 × 4 = 120.
                    float rest = 180.0F - viewAngle;
                    stepCount = (int) (rest / 30.0F);
                    if (rest % 30.0F > 0.0F)
                        stepCount++;
                    int count = 6 - stepCount;
                    postMoves = new int[count];
                    for (int n = 0; n < count; n++)
                        postMoves[n] = 5;
                }
            } else
            {
                if (panoramaMode == 10)
                {
                    moveSpeed = 9;
                    // Example: viewAngle 50 gives rest 130, which is 4 steps plus 1 for the 10
                    // degree remainder, so 5 steps and 1 post-move of 9.
                    float rest = 180.0F - viewAngle;
                    stepCount = (int) (rest / 30.0F);
                    if (rest % 30.0F > 0.0F)
                        stepCount++;
                    int count = 6 - stepCount;
                    postMoves = new int[count];
                    for (int n = 0; n < count; n++)
                        postMoves[n] = 9;
                } else if (panoramaMode == 40)
                {
                    preMoves = new int[] { -9, -9, -9 };
                    moveSpeed = 9;
                    stepCount = 6;
                    postMoves = new int[] { -9, -9, -9 };
                } else if (panoramaMode == 20)
                {
                    moveSpeed = 9;
                    // Example: viewAngle 45 gives rest 315, so 10 steps; the remainder of 15 is
                    // over 10 and adds one for 11, leaving 1 post-move. A remainder of 10 or less
                    // adds nothing. With speed 9, sweepAngle is 11 × 30 = 330.
                    float rest = 360.0F - viewAngle;
                    stepCount = (int) (rest / 30.0F);
                    float remainder = rest % 30.0F;
                    if (remainder != 0.0F && remainder > 10.0F)
                        stepCount++;
                    int count = 12 - stepCount;
                    postMoves = new int[count];
                    for (int n = 0; n < count; n++)
                        postMoves[n] = 9;
                }
            }
        } else
        {
            // Other docks move 1 per step. The listed labels use fixed step counts; all other
            // labels use 30 steps for modes 10 and 40.
            GattClient dockManager = deviceManager.getDockManager();
            boolean fixedStepDock;
            if (dockManager != null)
            {
                String label = dockManager.getLabel();
                fixedStepDock = "Genie-Dock".equalsIgnoreCase(label) || "GenieIR-Dock".equalsIgnoreCase(label)
                        || "Genie-Dock3".equalsIgnoreCase(label) || "X Selfie-Dock".equalsIgnoreCase(label)
                        || "Genie-Dock2".equalsIgnoreCase(label) || "Picbot-Dock".equalsIgnoreCase(label)
                        || "Picbot-Dock-BLE".equalsIgnoreCase(label) || " Picbot-Dock-BLE".equals(label)
                        || "FM360-Dock".equalsIgnoreCase(label) || "S-photo-S".equalsIgnoreCase(label);
            } else
            {
                fixedStepDock = false;
            }
            if (!fixedStepDock)
            {
                if (panoramaMode == 10)
                {
                    moveSpeed = 1;
                    stepCount = 30;
                } else if (panoramaMode == 40)
                {
                    preMoves = new int[] { -5, -5, -5 };
                    moveSpeed = 1;
                    stepCount = 30;
                    postMoves = new int[] { -5, -5, -5 };
                } else if (panoramaMode == 20)
                {
                    moveSpeed = 1;
                    // Example: viewAngle 62 gives 298 / 6 = 49 steps. The 11 units left of 60
                    // become the post-moves 5, 5 and 1.
                    stepCount = (int) ((360.0F - viewAngle) / 6.0F);
                    int rest = 60 - stepCount;
                    int count = rest / 5;
                    int remainder = rest % 5;
                    if (remainder > 0)
                        count++;
                    postMoves = new int[count];
                    for (; i < count; i++)
                    {
                        if (i == count - 1 && remainder > 0)
                            postMoves[i] = remainder;
                        else
                            postMoves[i] = 5;
                    }
                }
            } else
            {
                if (panoramaMode == 10)
                {
                    moveSpeed = 1;
                    stepCount = 16;
                } else if (panoramaMode == 40)
                {
                    preMoves = new int[] { -5, -5 };
                    moveSpeed = 1;
                    stepCount = 16;
                    postMoves = new int[] { -5, -5 };
                } else if (panoramaMode == 20)
                {
                    moveSpeed = 1;
                    stepCount = 34;
                }
            }
        }
        // Speeds within ±5 count 6 degrees per unit, others 30 degrees per step: speed 1 with 49
        // steps gives 294, and speed 9 with 10 steps gives 300.
        if (moveSpeed >= -5 && moveSpeed <= 5)
        {
            sweepAngle = moveSpeed * 6 * stepCount;
            return;
        }
        sweepAngle = stepCount * 30;
    }

    @Override
    public final void scheduleTrim()
    {
    }

    /**
     * True from runWorker until message 1, 3, 4 or 6 clears it. While set, it blocks preview
     * restarts, updateRecorder and a second finishCapture worker, and it keeps the save progress
     * loop running.
     */
    boolean workerRunning;

}
