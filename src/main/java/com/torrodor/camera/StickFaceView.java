/*
 * Draws face boxes over a camera preview and steers a Bluetooth dock so the chosen faces land in a
 * reference area, starting a timed photo once they do. onFacesDetected stores the latest
 * Camera.Face array and its flags and then invalidates the view. onDraw maps faces from camera
 * coordinates to view pixels, builds a target rect for the current mode (one tracked face, a pair,
 * or the whole group), and compares its centre with referenceRect. Depending on that offset it
 * either sends a direction packet through the dock manager or starts a countdown. The countdown is
 * a posted countdownTask driving a CountDownTimer that updates text and sound and then calls
 * cameraView.takePhoto; countingDown, triggered and lastGuidance tie these paths together.
 * cameraView and countdownText are dereferenced without null checks, so they must be set before
 * detection starts.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.dock.DirectionCodes;
import com.torrodor.camera.dock.FocusCallback;
import com.torrodor.camera.dock.FocusRects;
import com.torrodor.camera.dock.PaintFactory;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.capture.CaptureController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.FpsCounter;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceView extends View {

    /**
     * Set only by onFacesDetected when detection is on and the array is non-empty; it selects the
     * face branch of onDraw.
     */
    private boolean hasFaces;
    private Paint paint;

    private Matrix matrix;

    /**
     * Box of the most recently mapped face in view pixels, overwritten for every face on every
     * frame.
     */
    private RectF faceRect;
    /**
     * Area the target must reach, in view pixels; rebuilt on rotation changes and whenever the
     * mapper's ratio switches between 0 and 0.15.
     */
    private RectF referenceRect;

    /**
     * Keeps at most one noFaceTimeout pending; clearTask resets it.
     */
    private boolean noFaceTimerStarted;

    /**
     * -1 until setMode is called; onDraw handles 1, 2, 3, 4 and 11, while 12 and 13 only suppress
     * per-face boxes.
     */
    private int mode = -1;

    /**
     * Tracked face position in the camera's raw face coordinates (item.rect), not view pixels; a
     * time of 0 means nothing is tracked, which reset restores.
     */
    private long lastFaceTime;
    private int lastFaceX;
    private int lastFaceY;

    // regions
    private int spacingX;
    /**
     * A fifth of the short side; half of it is the threshold used by classifyOffset.
     */
    private int spacingY;
    /**
     * Side margin on the long axis; boxes touching or crossing leftBound or rightBound are not
     * drawn in most modes.
     */
    private int leftBound;
    private int rightBound;

    private FocusCallback actionCallback;

    /**
     * Pair mode only: counts frames in which the pair is not aligned and wraps back to 0 after 10
     * (Lenovo) or 15 frames.
     */
    private int stableFrames = 0;
    /**
     * Pair mode only; while true, individual face boxes are not drawn.
     */
    private boolean faceAligned = false;
    /**
     * True from startCountdown until cancelCountdown; both the timer ticks and the delayed shot
     * recheck it, so clearing it stops a countdown that is already running.
     */
    private boolean countingDown = false;
    private CaptureController listener;

    /**
     * Set by handleGuidance once a non-zero direction is handled and cleared after a photo;
     * outside group mode a countdown starts only while it is set, meaning the dock has been guided
     * at least once.
     */
    private boolean triggered = false;

    //countdown
    private int countdownSeconds = 0;
    private TextView countdownText;
    private ImageView hintImage;
    /**
     * A Handler created with no arguments binds to the looper of the thread constructing the view.
     */
    private Handler countdownHandler = new Handler();
    private boolean detecting = false;
    /**
     * Last non-empty face array; empty arrays never replace it, and onDraw reads it only while
     * hasFaces is true.
     */
    private Camera.Face[] faces;
    private CameraView cameraView;

    private Handler handler = new Handler();
    private DisplayMetrics displayMetrics;
    private int shortSide;
    private int longSide;
    private int rotation;

    private int sensorOrientation;

    /**
     * Rect being steered toward referenceRect (one face, a pair, or all faces), in view pixels.
     */
    private RectF targetRect;

    /**
     * Carries display metrics, rotation and a size ratio that FocusRects.getMeteringRect uses to
     * build referenceRect.
     */
    private PreviewConfig rotationMapper;

    /**
     * Ticked once per drawn frame that has faces; a rate below 10 widens the reference area and
     * enables the containment check in isInsideReference.
     */
    private FpsCounter motionDetector = new FpsCounter();

    private BleDeviceController cameraHost;
    private CountDownTimer countDownTimer;

    /**
     * Posted 5 s after the first empty face array; clearTask removes it once faces return.
     */
    private Runnable noFaceTimeout = new Runnable() {
        @Override
        public void run() {

            if (mode == 11 ||
                    mode == 12 ||
                    mode == 13) {
            } else {
            }
        }
    };

    /**
     * Clears every callback on handler, including a pending noFaceTimeout; it is posted rather
     * than called directly, so it runs on the handler's thread.
     */
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            noFaceTimerStarted = false;
            handler.removeCallbacksAndMessages(null);
        }
    };

    private ArrayList<Camera.Face> sortedFaces;

    private Runnable countdownTask = new Runnable() {

        // Last whole second shown, so text and sound change once per second even though ticks
        // arrive every 100 ms.
        private int lastSeconds;

        @Override
        public void run() {
            // With countdownSeconds = 3 the timer runs 3000 + 150 = 3150 ms.
            int millisInFuture = (countdownSeconds) * 1000 + (countdownSeconds * 50);
            lastSeconds = countdownSeconds;
            countDownTimer = new CountDownTimer(millisInFuture, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (countingDown) {
                        // Tracing 3 s: remaining time rounds to 3 at first, matching lastSeconds,
                        // so nothing changes; below 2500 ms it rounds to 2 and "3" is shown, then
                        // "2" below 1500 ms and "1" below 500 ms.
                        int seconds = Math.round(millisUntilFinished / 1000f);
                        if (seconds != lastSeconds) {
                            lastSeconds = Math.round(millisUntilFinished / 1000f);
                            TextHelper.animate(countdownText);
                            if (listener != null) {
                                listener.playCountdownSound(lastSeconds + 1);
                            }
                            countdownText.setText((lastSeconds + 1) + "");
                        }
                    } else {
                        // Stops the timer itself when countingDown was cleared by a path that did
                        // not reach the timer.
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (countingDown) {
                        // The 250 ms wait is followed by a fresh check of countingDown, so a
                        // cancel during that window prevents the photo.
                        countdownHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (countingDown) {
                                    cameraView.takePhoto();
                                    if (actionCallback != null) {
                                        // The callback depends on the mode: 1 calls onFocusStart,
                                        // 2 onFocusEnd and 3 onFocusFail; other modes take the
                                        // photo with no callback.
                                        if (mode == 1) {
                                            actionCallback.onFocusStart();
                                        } else if(mode == 2) {
                                            actionCallback.onFocusEnd();
                                        } else if (mode == 3) {
                                            actionCallback.onFocusFail();
                                        }
                                    }
                                    // Clearing triggered means that, outside group mode, the next
                                    // countdown needs new dock guidance first; cancelCountdown
                                    // then hides the text and resets countingDown.
                                    triggered = false;
                                    cancelCountdown();
                                }
                            }
                        }, 250);
                    }

                }
            };
            countDownTimer.start();
        }
    };

    /**
     * Last direction byte handled: 0 means stopped with a sync already requested, while -1
     * (initial and after reset) makes the next stopGuidance request a sync again.
     */
    private byte lastGuidance = -1;

    public StickFaceView(Context context) {
        super(context, null);
        initView(context);
    }

    public StickFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Derives orientation-independent short and long sides, then region sizes and the reference
     * rect.
     */
    private void initView(Context context) {
        displayMetrics = CameraUtils.getDisplayMetrics2(context);
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            shortSide = displayMetrics.widthPixels;
            longSide = displayMetrics.heightPixels;
        } else {
            shortSide = displayMetrics.heightPixels;
            longSide = displayMetrics.widthPixels;
        }

        hasFaces = false;
        paint = PaintFactory.createPaint(Color.RED, 10);

        // init rects
        faceRect = new RectF();
        referenceRect = new RectF();
        targetRect = new RectF();

        spacingX = longSide / 9;
        spacingY = shortSide / 5;
        StringBuilder builder = new StringBuilder();
        builder.append("spacingX:").append(spacingX).append(" spacingY:").append(spacingY);

        // rotation is still 0 here, so the mapper and the first reference rect start unrotated
        // until setDisplayRotation is called.
        rotationMapper = new PreviewConfig(displayMetrics, rotation, (byte) 0);

        applyRotation(rotation);

        // For a 1080 by 2340 display: 1080 * 16 / 9 = 1920, minus 1436.4 gives 483.6, cast to 483
        // and halved to 241, so rightBound = 2340 - 241 = 2099.
        leftBound = (int) ((shortSide * 16 / 9) - shortSide * 1.33f) / 2;
        rightBound = longSide - leftBound;
    }

    private View overlayView;

    public final void setOverlayView(View view) {
        overlayView = view;
    }

    public final void setActionCallback(FocusCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Draws only when the face-frame preference is on; an overlay view, if set, is measured and
     * laid out at exactly the rect's size and drawn translated to its origin, otherwise the paint
     * outlines the rect.
     */
    private void drawBox(Canvas canvas, RectF rect, Paint paint) {
        if (PreferenceStore.isFaceFrame(getContext())) {
            RectF mappedRect = new RectF(rect);
            int bounds = (cameraView.getWidth() - displayMetrics.widthPixels) / 2;
            if (bounds > 0) {
                mappedRect.left = mappedRect.left - bounds;
                mappedRect.right = mappedRect.right - bounds;
            }

            if (overlayView != null) {
                overlayView.measure(View.MeasureSpec.makeMeasureSpec((int) (rect.right - rect.left), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) (rect.bottom - rect.top), View.MeasureSpec.EXACTLY));
                overlayView.layout((int) (rect.left), (int) (rect.top), (int) (rect.right), (int) (rect.bottom));

                canvas.save();
                canvas.translate(rect.left, rect.top);
                overlayView.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(rect, paint);
            }
        }
    }

    private void applyRotation(int deg) {
        rotationMapper.setRotation(deg);
        updateReferenceRect();
    }

    /**
     * setSensorOrientation only stores its value; the reference rect picks it up here, on the next
     * rotation change, or when the ratio switches.
     */
    public final void updateReferenceRect() {
        referenceRect = FocusRects.getMeteringRect(getContext(), sensorOrientation, rotationMapper);
    }

    /**
     * Rotates the countdown text and hint image to match, then rebuilds the reference rect for the
     * new angle.
     */
    public final void setDisplayRotation(int deg) {
        rotation = deg;
        if (countdownText != null) {
            countdownText.setRotation(rotation);
        }
        if (hintImage != null) {
            hintImage.setRotation(rotation);
        }
        applyRotation(rotation);
    }

    public final void setSensorOrientation(int sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public final void setCountdownText(TextView view) {
        countdownText = view;
    }

    public final void setHintImage(ImageView view) {
        hintImage = view;
    }

    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public final void setCameraHost(BleDeviceController cameraHost) {
        this.cameraHost = cameraHost;
    }

    public final void setCountdownSeconds(int countdownSeconds) {
        this.countdownSeconds = countdownSeconds;
    }

    public final void setListener(CaptureController listener) {
        this.listener = listener;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (detecting) {

            // Camera faces span -1000..1000 on both axes; this matrix maps them to view pixels.
            matrix = new Matrix();
            if (hasFaces) {

                motionDetector.tick();
                // The reference is rebuilt only when the ratio actually changes: 0.15 below 10 fps
                // and 0 otherwise.
                if (motionDetector.getFps() < 10) {
                    if (rotationMapper.getRatio() < 0.15) {
                        rotationMapper.setRatio(0.15f);
                        referenceRect = FocusRects.getMeteringRect(getContext(), sensorOrientation, rotationMapper);
                    }

                } else {
                    if (rotationMapper.getRatio() > 0) {
                        rotationMapper.setRatio(0);
                        referenceRect = FocusRects.getMeteringRect(getContext(), sensorOrientation, rotationMapper);
                    }
                }

                // input: -1000,-1000 to 1000,1000
                matrix.postRotate(0);
                // With a width of 1080, x = -1000 scales to -540 and shifts to 0, and x = 1000
                // lands on 1080.
                matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
                matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);

                // Rebuilt each frame from the current faces, so pickTrackedFace and hasEnoughFaces
                // see only this frame.
                sortedFaces = new ArrayList<>();


                for (int i=0; i<faces.length; i++) {

                    Camera.Face face = faces[i];

                    sortedFaces.add(face);

                    faceRect = FocusRects.mapFaceRect(face, cameraView.getCameraId(), matrix);

                    // Pair mode draws each face only while the pair is not aligned; modes 1, 4 and
                    // 11 draw just the tracked face below, and 12 and 13 draw none.
                    if (mode == 2) {

                        // pair mode, show face box only when face not aligned
                        if (!faceAligned && !(faceRect.left <= leftBound || faceRect.right >= rightBound)) {
                            drawBox(canvas, faceRect, paint);
                        }
                    } else if (!(mode == 11 ||
                            mode == 12 ||
                            mode == 13 ||
                            mode == 1 ||
                            mode == 4) && !(faceRect.left <= leftBound || faceRect.right >= rightBound)) {

                        drawBox(canvas, faceRect, paint);
                    }
                }

                // sort faces by face width
                Collections.sort(sortedFaces, new Comparator<Camera.Face>() {
                    @Override
                    public int compare(Camera.Face f1, Camera.Face f2) {
                        return (f2.rect.width() - f1.rect.width());
                    }
                });

                if (mode == 1) {

                    targetRect = FocusRects.mapFaceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

                    if (!isOutOfBounds(targetRect, leftBound, rightBound)) {

                        drawBox(canvas, targetRect, paint);
                    }

                    // isInsideReference may already start the countdown itself; otherwise the
                    // centre offset decides between starting it and steering the dock.
                    if (!isInsideReference(1)) {
                        float[] offset = new float[2];
                        offset = computeOffset(offset);
                        // offset[1] is the centre distance along the axis that computeOffset picks
                        // for the sensor orientation.
                        int horizontalDirection = classifyOffset(offset[1]);

                        if (horizontalDirection == 0) {

                            maybeStartCountdown();

                        } else {
                            // Sends a direction to the dock, which also cancels any countdown and
                            // sets triggered.
                            dispatchGuidance(targetRect, 1, horizontalDirection);
                        }
                    }

                } else if (mode == 2) {

                    // Needs exactly two faces; any other count resets guidance and the countdown
                    // unless a countdown is already running.
                    if (faces.length == 2) {

                        int facing = cameraView.getCameraId();

                        // The two widest faces after sorting, which with exactly two faces are
                        // simply both.
                        Camera.Face faceOne = sortedFaces.get(0);
                        Camera.Face faceTwo = sortedFaces.get(1);

                        targetRect = FocusRects.mapFacePairRect(faceOne, faceTwo, facing, matrix);
                        RectF faceRectOne = FocusRects.mapFaceRect(faceOne, facing, matrix);
                        RectF faceRectTwo = FocusRects.mapFaceRect(faceTwo, facing, matrix);

                        float distanceX = Math.abs(faceRectOne.centerX() - faceRectTwo.centerX());
                        float distanceY = Math.abs(faceRectOne.centerY() - faceRectTwo.centerY());
                        // Example: centres 300 px apart with two faces 200 px wide gives a limit
                        // of (200 + 200) * 1.2 = 480, so the pair counts as close.
                        float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);

                        float[] offset = new float[2];
                        offset = computeOffset(offset);
                        int horizontalDirection = classifyOffset(offset[1]);

                        if (horizontalDirection == 0) {
                            stopGuidance();

                            if (distance < (faceRectOne.width() + faceRectTwo.width()) * 1.2f) {
                                if (!countingDown) {

                                    if (hintImage != null) {
                                        hintImage.setVisibility(View.VISIBLE);
                                    }

                                    faceAligned = true;

                                    // countingDown is already known to be false here, so this
                                    // waits only for triggered.
                                    if (!countingDown && triggered) {
                                        startCountdown();
                                    }
                                    stableFrames = 0;
                                }
                            } else {
                                faceAligned = false;
                                if (hintImage != null) {
                                    hintImage.setVisibility(View.GONE);
                                }
                                cancelCountdown();

                                stableFrames++;

                                int frames = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;

                                if (stableFrames > frames) {
                                    stableFrames = 0;
                                }
                            }

                        } else if (!countingDown) {

                            faceAligned = false;
                            if (hintImage != null) {
                                hintImage.setVisibility(View.GONE);
                            }

                            stableFrames++;

                            int frames = DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") ? 10 : 15;

                            if (stableFrames > frames) {
                                stableFrames = 0;
                            }

                            dispatchGuidance(targetRect, 2, horizontalDirection);
                        }
                    } else {
                        if (!countingDown) {
                            resetAll();
                        }
                    }
                } else if (mode == 3) {

                    int facing = cameraView.getCameraId();

                    // Group mode steers one rect built from all detected faces.
                    targetRect = FocusRects.mapFacesRect(sortedFaces, facing, matrix);
                    float[] offset = new float[2];
                    offset = computeOffset(offset);

                    int horizontalDirection = classifyOffset(offset[1]);

                    if (horizontalDirection == 0) {

                        // When enough faces are already counting down, the countdown is left
                        // alone; otherwise maybeStartCountdown decides.
                        if (!hasEnoughFaces() || !countingDown) {
                            maybeStartCountdown();
                        }

                    } else {
                        dispatchGuidance(targetRect, 3, horizontalDirection);
                    }
                } else if (mode == 4) {
                    // Mode 4 tracks and steers a single face but never starts a countdown: being
                    // centred only stops guidance.
                    targetRect = FocusRects.mapFaceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

                    if (!isOutOfBounds(targetRect, leftBound, rightBound)) {

                        drawBox(canvas, targetRect, paint);
                    }

                    if (!isInsideReference(4)) {
                        float[] offset = new float[2];
                        offset = computeOffset(offset);
                        int horizontalDirection = classifyOffset(offset[1]);

                        if (horizontalDirection == 0) {

                            stopGuidance();

                        } else {
                            dispatchGuidance(targetRect, 4, horizontalDirection);
                        }
                    }
                } else if (mode == 11) {
                    targetRect = FocusRects.mapFaceRect(pickTrackedFace(), cameraView.getCameraId(), matrix);

                    // Mode 11 checks against the full long side rather than the side margins.
                    if (!isOutOfBounds(targetRect, 0, longSide)) {

                        drawBox(canvas, targetRect, paint);
                    }

                    if (!isInsideReference(11)) {

                        float[] offset = new float[2];
                        offset = computeOffset(offset);
                        int horizontalDirection = classifyOffset(offset[1]);

                        if (horizontalDirection == 0) {
                            stopGuidance();

                        } else {

                            dispatchGuidance(targetRect, 11, horizontalDirection);
                        }
                    }
                }

            } else {
                // With no faces, the frame rate restarts, the canvas is cleared to transparent,
                // and guidance and any countdown stop.
                motionDetector.reset();

                canvas.drawColor(0);

                resetAll();

                if (mode == 2) {
                    if (hintImage != null) {
                        hintImage.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            motionDetector.reset();
        }
    }

    private void resetAll() {

        stopGuidance();
        cancelCountdown();
    }

    /**
     * Stops guidance first. In group mode: if the limit preference is on, the countdown starts
     * only once the face count reaches the limit; if it is off, a full group starts it at once,
     * while a short group falls through to the triggered check below.
     */
    private void maybeStartCountdown() {
        stopGuidance();

        boolean limitTake = PreferenceStore.isFaceTrackingMultiLimitTake(getContext());

        if (mode == 3 &&
                (limitTake || hasEnoughFaces())) {
            if (!countingDown && (!limitTake || hasEnoughFaces())) {
                startCountdown();
            }
        } else {
            if (!countingDown && triggered) {
                // trigger
                startCountdown();
            }
        }
    }

    /**
     * Any pending task is removed before reposting, so repeated calls keep one countdown; the
     * delay is 2500 ms for a full group and 1000 ms otherwise.
     */
    private void startCountdown() {

        countingDown = true;
        countdownText.setVisibility(View.VISIBLE);

        countdownHandler.removeCallbacks(countdownTask);

        if (mode == 3 && hasEnoughFaces()) {
            countdownHandler.postDelayed(countdownTask, 2500);
        } else {
            countdownHandler.postDelayed(countdownTask, 1000);
        }
    }

    /**
     * Does nothing unless a countdown is running; it clears the text, hides the hint and stops
     * both the pending task and the timer.
     */
    private void cancelCountdown() {
        if (countingDown) {
            countdownText.setText("");
            countdownText.setVisibility(View.GONE);
            if (hintImage != null) {
                hintImage.setVisibility(View.GONE);
            }

            countingDown = false;
            countdownHandler.removeCallbacks(countdownTask);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Returns 0 when the offset is within half of spacingY and 2 otherwise; with a short side of
     * 1080 that threshold is 216 * 0.5 = 108 px.
     */
    private int classifyOffset(float offset) {
        int direction = 0;
        if (offset <= spacingY * 0.5) {

        } else if (offset > spacingY * 0.5) {
            direction = 2;
        } else {
        }

        return direction;
    }

    /**
     * Absolute centre distances, with axes swapped for sensor orientations 90 and 270; any other
     * value leaves the array as passed in.
     */
    private float[] computeOffset(float[] out) {
        switch (sensorOrientation) {
            case 0:
            case 180:
                out[0] = Math.abs(targetRect.centerX() - referenceRect.centerX());
                out[1] = Math.abs(targetRect.centerY() - referenceRect.centerY());
                break;
            case 270:
            case 90:
                out[0] = Math.abs(targetRect.centerY() - referenceRect.centerY());
                out[1] = Math.abs(targetRect.centerX() - referenceRect.centerX());
                break;
        }
        return out;
    }

    /**
     * 判断矩形区域是否在盒子左右边界内
     * @param rect rect
     * @param left left bounds
     * @param right right bounds
     * @return bool
     */
    private static boolean isOutOfBounds(RectF rect, int left, int right) {
        // A rect touching either bound already counts as out.
        return rect.left <= left || rect.right >= right;

    }

    /**
     * The containment test runs only on Lenovo or Asus devices or below 10 fps, and otherwise
     * returns false. On a hit it starts the countdown in mode 1 and stops guidance in modes 4 and
     * 11.
     */
    private boolean isInsideReference(int mode) {
        boolean isInside = false;
        if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")
                || DeviceInfo.manufacturer.equalsIgnoreCase("Asus")
                || motionDetector.getFps() < 10) {

            if (referenceRect.contains(targetRect.centerX(), targetRect.centerY())) {
                isInside = true;
                if (mode == 1) {
                    maybeStartCountdown();
                }

                if (mode == 4 || mode == 11) {
                    stopGuidance();
                }
            }
        }
        return isInside;
    }

    /**
     * 选出离上次跟踪位置最近的人脸
     * @return face
     */
    private Camera.Face pickTrackedFace() {
        // Picks the face nearest the last tracked centre by squared distance, falling back to the
        // widest face when nothing is tracked; sortedFaces must not be empty.
        Camera.Face face = null;
        double offset = Double.MAX_VALUE;
        if (lastFaceTime > 0) {
            for (Camera.Face item : sortedFaces) {
                double distance = Math.pow(lastFaceX - item.rect.centerX(), 2) + Math.pow(lastFaceY - item.rect.centerY(), 2);
                if (distance < offset) {
                    offset = distance;
                    face = item;
                }
            }
        }

        if (face == null) {
            face = sortedFaces.get(0);
            offset = 0;
        }

        // The stored position moves only when the pick is within 200 units (40000 squared) or is
        // more than 2 s old, so a distant face cannot take over tracking straight away.
        if (System.currentTimeMillis() - lastFaceTime > 2000 || offset < 200 * 200) {
            // update
            lastFaceX = face.rect.centerX();
            lastFaceY = face.rect.centerY();
            lastFaceTime = System.currentTimeMillis();
        }
        return face;
    }

    /**
     * 判断当前涉及到人数是否超出设定
     * @return bool
     */
    private boolean hasEnoughFaces() {
        // False before the first drawn frame with faces, when sortedFaces is still null.
        return sortedFaces != null &&
                sortedFaces.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext());
    }

    private void dispatchGuidance(RectF targetRect, int mode, int horizontalDirection) {
        // Direction comes from the target and reference rects, the sensor orientation and the
        // camera id; it is suppressed in group mode while a full group is counting down.
        byte direction = DirectionCodes.computeVerticalDirection(targetRect, referenceRect, sensorOrientation, cameraView.getCameraId());
        if (mode != 3 || !hasEnoughFaces() || !countingDown) {
            handleGuidance(direction, horizontalDirection);
        }
    }

    private void stopGuidance() {
        // Requests a dock sync only when the last state was not already stopped, so repeated stops
        // send one request.
        if (lastGuidance != 0) {
            if (cameraHost != null) {
                cameraHost.requestDockSync();
            }
            lastGuidance = 0;
        }
    }

    private void notifyGuidance(byte value, int vertical) {

        // Packets go out only while the dock manager exists and reports itself connected; the
        // horizontal class from classifyOffset is passed as the third argument.
        if (cameraHost != null && cameraHost.getDockManager() != null && cameraHost.getDockManager().connected) {
            cameraHost.getDockManager().sendPacket(value, 0, vertical);
        }
    }

    private void handleGuidance(byte direction, int vertical) {

        // A non-zero direction cancels any countdown, is resent only when it differs from the last
        // one, and marks the view as triggered.
        if (direction == 0) {
            // stop
            stopGuidance();
        } else {

            cancelCountdown();

            if (lastGuidance != direction) {

                lastGuidance = direction;

                notifyGuidance(direction, vertical);
            }
            triggered = true;
        }
    }

    public final void onFacesDetected(Camera.Face[] faces, boolean detecting) {
        // faces must be non-null while detecting is true; an empty array starts the 5 s timeout
        // instead of replacing the stored faces.
        this.detecting = detecting;

        if (detecting) {

            if (faces.length == 0) {
                hasFaces = false;

                if (!noFaceTimerStarted) {
                    noFaceTimerStarted = true;
                    handler.postDelayed(noFaceTimeout, 5000);
                }

            } else {
                hasFaces = true;
                this.faces = faces;
                if (noFaceTimerStarted) {
                    // Posting clearTask rather than removing callbacks directly leaves the
                    // clearing to the handler's thread.
                    handler.post(clearTask);
                }
            }

            invalidate();

        } else {

            hasFaces = false;

            invalidate();
        }
    }

    /**
     * Stops guidance and the countdown, forgets the tracked face and sets lastGuidance to -1, so
     * the next stop requests a dock sync.
     */
    public final void reset() {

        stopGuidance();
        cancelCountdown();
        lastFaceTime = 0;
        if (hintImage != null) {
            hintImage.setVisibility(View.GONE);
        }
        lastGuidance = -1;

        if (noFaceTimerStarted) {
            handler.post(clearTask);
        }
    }

    /**
     * Clears hasFaces so the next draw either resets state (detecting) or only resets the frame
     * rate.
     */
    public final void setDetecting(boolean detecting) {
        this.detecting = detecting;
        hasFaces = false;
        invalidate();
    }
}
