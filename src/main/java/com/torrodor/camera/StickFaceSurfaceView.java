/*
 * Draws face-detection boxes on a transparent surface and, depending on the mode number set from
 * outside, does one of two things: it steers a dock over BLE so the tracked face or group sits
 * inside the exposure rectangle, or it runs a visible countdown that ends in
 * cameraView.takePhoto(). Each frame enters through updateFaces, which locks the canvas and calls
 * drawFaces; that draws boxes, sorts the faces widest first and hands off to the handler for the
 * current mode. Handlers set targetRect, measure its offset from exposureRect, and then either
 * send a direction through sendGuide and applyGuide or stop guidance and possibly start the
 * countdown. The flags lastState, countingDown and waitingReset tie guidance and countdown
 * together across frames. cameraView must be set before faces arrive in modes 1, 2, 3, 4 or 11,
 * and countdownText before any countdown can start, because both are used without null checks.
 */
package com.torrodor.camera;

import android.content.Context;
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
import com.torrodor.camera.dock.Orientation;
import com.torrodor.camera.dock.PaintFactory;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.capture.CaptureController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.TextHelper;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StickFaceSurfaceView extends SurfaceView {

    /**
     * These are the values setMode acts on, and drawFaces dispatches on them. A value not listed
     * here, including the initial -1, only draws the per-face boxes.
     */
    private static final int MODE_TAKE_ON_SINGLE_FACE      = 1;
    private static final int MODE_TAKE_ON_TWO_FACES        = 2;
    private static final int MODE_TAKE_ON_MULTIPLE_FACES   = 3;
    private static final int MODE_TAKE_ON_SINGLE_FACE_BLE  = 4;
    private static final int MODE_TAKE_ON_SINGLE_FACE_V2   = 11;
    private static final int MODE_TAKE_ON_TWO_FACES_V2     = 12;
    private static final int MODE_TAKE_ON_MULTIPLE_FACES_V2 = 13;

    /**
     * Compared with squared distances in the incoming face coordinates. 18432 is about 135.8
     * squared, so a face centered within roughly 136 units of the last lock point counts as close.
     */
    private static final int FACE_NEAR_THRESHOLD_SQ = 18432;
    /**
     * How long findClosestFace keeps its lock point when the nearest face is farther than the
     * threshold; after 2000 ms it moves to that face anyway.
     */
    private static final long FACE_HOLD_DURATION_MS = 2000;
    /**
     * twoFaceMissCount returns to 0 once it passes this value, so after each check it lies in
     * 0..15.
     */
    private static final int FACE_OK_RESET_MISSES = 15;

    private static final int GUIDE_NONE    = 0x00;
    /**
     * handleTwoFaces treats two faces as together when the distance between their centers is below
     * 1.2 times the sum of their box widths.
     */
    private static final float FACE_DUAL_DISTANCE_FACTOR = 1.2f;

    /**
     * Coordinate space of the face rectangles; updateScale builds scaleMatrix from this space to
     * the surface size.
     */
    private final int refWidth = 640;
    private final int refHeight = 480;
    private int mode = -1;
    private int shortSide;
    private int longSide;
    private CaptureController callback;
    private DisplayMetrics displayMetrics;
    private boolean hasFaces;
    private boolean faceOk = false;
    private boolean drawEnabled = false;
    private int rotation = 0;
    private int sensorRotation = 0;
    private Paint boxPaint;
    private Matrix scaleMatrix = new Matrix();
    private int xLimit;
    private int yLimit;

    private boolean countingDown      = false;
    /**
     * Set by applyGuide whenever a direction is sent, and cleared after a photo. Except for mode 3
     * with enough faces, maybeStartCountdown starts a countdown only while this is true, so a
     * direction must have been sent since the last photo or since creation.
     */
    private boolean waitingReset      = false;
    private int countdownSeconds      = 0;
    private Handler handler           = new Handler();
    private RectF exposureRect;
    private RectF faceRect;
    /**
     * Holds -1 before any guidance, 0 after stopGuidance, and otherwise the last direction byte
     * recorded; stopGuidance and applyGuide use it to skip repeats.
     */
    private byte lastState = -1;

    private CameraView cameraView;
    private FocusCallback faceListener;
    private View overlayView;
    private BleDeviceController cameraController;
    private int targetX;
    private int targetY;
    private long lastFaceTime;
    private PreviewConfig tools;
    private Orientation orientation;
    private RectF targetRect;
    private TextView countdownText;
    private ImageView countdownIcon;
    private CountDownTimer countdownTimer;
    private ArrayList<Rect> faces;
    private int boundsRight;
    private int boundsLeft;
    private int twoFaceMissCount = 0;

    // 倒數計時：每 100ms 檢查剩餘秒數，秒數變動時更新顯示，結束後拍照
    private final Runnable countdownRunnable = new Runnable() {
        private int lastSecond;

        @Override
        public void run() {
            lastSecond = countdownSeconds;
            // Adds 50 ms of slack per second. Trace for 3 seconds: 3150 ms in total. Rounding the
            // remaining seconds gives 3 at first (no change), then 2 at 2450 ms, 1 at 1450 ms and
            // 0 at 450 ms, so the text shows 3, 2, 1.
            int duration = countdownSeconds * 1000 + countdownSeconds * 50;
            countdownTimer = new CountDownTimer(duration, 100L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (countingDown) {
                        float seconds = millisUntilFinished / 1000.0F;
                        if (Math.round(seconds) != lastSecond) {
                            lastSecond = Math.round(seconds);
                            updateCountdown(countdownText, lastSecond + 1);
                            countdownText.setText("" + (lastSecond + 1));
                        }
                    } else {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (countingDown) {
                        // countingDown is checked again inside this task because cancelCountdown
                        // removes only countdownRunnable and the timer, not this posted task.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (countingDown) {
                                    cameraView.takePhoto();
                                    if (faceListener != null) {
                                        // Only modes 1, 2 and 3 notify faceListener, with
                                        // onFocusStart, onFocusEnd and onFocusFail respectively;
                                        // other modes take the photo with no listener call.
                                        if (mode == MODE_TAKE_ON_SINGLE_FACE) {
                                            faceListener.onFocusStart();
                                        } else if (mode == MODE_TAKE_ON_TWO_FACES) {
                                            faceListener.onFocusEnd();
                                        } else if (mode == MODE_TAKE_ON_MULTIPLE_FACES) {
                                            faceListener.onFocusFail();
                                        }
                                    }
                                    // Clearing waitingReset means that, where maybeStartCountdown
                                    // depends on it, the next countdown waits until a direction
                                    // has been sent again.
                                    waitingReset = false;
                                    cancelCountdown();
                                }
                            }
                        }, 250L);
                    }
                }
            }.start();
        }
    };

    public StickFaceSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public StickFaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        this.displayMetrics = CameraUtils.getDisplayMetrics2(ctx);

        if ( this.displayMetrics.heightPixels >  this.displayMetrics.widthPixels ) {
            this.shortSide =  this.displayMetrics.widthPixels;
            this.longSide  =  this.displayMetrics.heightPixels;
        } else {
            this.shortSide =  this.displayMetrics.heightPixels;
            this.longSide  =  this.displayMetrics.widthPixels;
        }

        this.hasFaces = false;
        this.boxPaint = PaintFactory.createPaint(Color.parseColor("#fff000"), 10);
        
        faceRect = new RectF();
        exposureRect = new RectF();
        targetRect = new RectF();

        // For 1920x1080 this gives xLimit 213 and yLimit 216; classifyOffset uses half of yLimit,
        // 108, as its tolerance.
        xLimit = longSide / 9;
        yLimit = shortSide / 5;
        new StringBuilder("spacingX:").append(xLimit).append(" spacingY:").append(yLimit);

        // Width of each band beside a 4:3 area across the short side. For 1920x1080: (int)(1920 -
        // 1436.4) = 483, and 483 / 2 = 241, so boundsRight = 1920 - 482 = 1438. Boxes are drawn
        // only between x 0 and that value.
        int edgeWidth = (int)(longSide - shortSide * 1.33f) / 2;
        boundsLeft = 0;
        boundsRight = longSide - (edgeWidth * 2);

        // 初始化方向工具
        this.tools = new PreviewConfig( this.displayMetrics, this.rotation );
        
        /*
         * 產品非 Stick-Agan 時以機身直向為基準計算方向,
         * 其它情況依感測器方向計算.
         */
        String productName = ProductPrefs.getChoiceProduct(ctx);
        // An empty product name also takes the sensor branch below.
        if(productName.length() >0 && !productName.equals("Stick-Agan")) {
            this.setOrientation(Orientation.ORIENTATION_PORTRAIT);
        } else {
            this.setOrientation(Orientation.ORIENTATION_SENSOR);
        }

        // 旋轉預設為正向
        this.applyRotation(this.rotation);
    }

    public void setOverlayView(View view) {
        this.overlayView = view;
    }

    public void setFaceListener(FocusCallback listener) {
        this.faceListener = listener;
    }

    private void applyRotation(int rotation) {
        // tools must already exist, which init ensures by building it before the first call.
        // exposureRect is recomputed on every rotation change.
        tools.setRotation(rotation);
        this.updatePreviewRect();
    }

    /**
     *  更新曝光區域
     */
    public void updatePreviewRect() {
    	// Reads sensorRotation, so a value given to setSensorRotation only affects exposureRect on
    	// the next call here or to setDisplayRotation.
    	exposureRect = FocusRects.getExposureRect(this.getContext(), sensorRotation, tools);
    }

    public void setDisplayRotation(int rotation) {
        
        this.rotation = rotation;
        
        if (this.countdownText != null) {
            this.countdownText.setRotation(rotation);
        }

        if (this.countdownIcon != null) {
            this.countdownIcon.setRotation(rotation);
        }

        this.applyRotation(rotation);
    }

    public void setSensorRotation(int rotation) {
        this.sensorRotation = rotation;
    }

    public void setCountdownText(TextView countdownText) {
        this.countdownText = countdownText;
    }

    public void setCountdownIcon(ImageView countdownIcon ) {
        this.countdownIcon = countdownIcon;
    }

    public void setCameraView(CameraView cameraView ) {
        this.cameraView = cameraView;
    }

    public void setCameraController(BleDeviceController controller) {
        this.cameraController = controller;
    }

    public void setCallback(CaptureController callback) {
        this.callback = callback;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void reset() {
        // stopGuidance sets lastState to 0, and resetting it to -1 afterwards makes the next
        // stopGuidance send a dock sync again. Clearing lastFaceTime makes findClosestFace start
        // from the largest face.
        this.stopGuidance();
        this.cancelCountdown();
        lastFaceTime = 0;
        if (countdownIcon != null) {
            countdownIcon.setVisibility(View.GONE);
        }
        lastState = -1;
    }

    /**
     * updateFaces overwrites drawEnabled on every frame with its own flag, so this setting holds
     * only until the next frame.
     */
    public void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
        hasFaces = false;
        invalidate();
    }
    
    public void updateScale(int width,int height) {
        new StringBuilder("StickFaceSurfaceView surfaceChanged width ").append(width).append(" height ").append(height);
        // For a 1920x1080 surface this scales x by 3.0 and y by 2.25, mapping the 640x480 face
        // space onto the surface.
        this.scaleMatrix.setScale(width/(float)refWidth,height/(float)refHeight);
    }

    private void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        
        new StringBuilder("name:").append(this.orientation.name());
        new StringBuilder("ordinal:").append(this.orientation.ordinal());
    }

    public void setCountdownSeconds(int seconds) {
        this.countdownSeconds = seconds;
    }

    private void drawOverlay(Canvas canvas, RectF rectF, Paint paint) {
        // Nothing is drawn unless the face-frame preference is on.
        if (PreferenceStore.isFaceFrame(getContext())) {
            View view = this.overlayView;
            if (view != null) {
                // The overlay view is measured and laid out at the rectangle's exact size. It is
                // then drawn with the canvas shifted to the rectangle's corner, because View.draw
                // paints from its own origin.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec((int) (rectF.right - rectF.left), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (rectF.bottom - rectF.top), View.MeasureSpec.EXACTLY)
                );

                view.layout(
                    (int) (rectF.left),
                    (int) (rectF.top),
                    (int) (rectF.right),
                    (int) (rectF.bottom)
                );

                canvas.save();
                canvas.translate(rectF.left, rectF.top);
                view.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawRect(rectF, paint);
            }
        }
    }

    private void drawFaces(Canvas canvas, Rect[] faces, boolean isFront) {
        if (drawEnabled) {
            if (hasFaces) {
                int i;
                this.faces = new ArrayList<>();
                for (i = 0; i < faces.length; i++) {
                    Rect rect = faces[i];
                    this.faces.add(rect);
                    int currentMode = mode;
                    // This per-face mapping uses mapSensorRect with the front flag, while the mode
                    // handlers map through mapRectByRotation with the camera id.
                    faceRect = FocusRects.mapSensorRect(rect, isFront, scaleMatrix);

                    // Mode 2 boxes every face only until faceOk marks the pair as close and
                    // centered. Modes 1, 4 and 11 box just the tracked face, in their handlers,
                    // and modes 12 and 13 draw no boxes. A box appears only when it lies strictly
                    // between boundsLeft and boundsRight.
                    if (currentMode == MODE_TAKE_ON_TWO_FACES) {
                        if (!faceOk && faceRect.left > boundsLeft &&
                            faceRect.right < boundsRight) {
                            this.drawOverlay(canvas, faceRect, this.boxPaint);
                        }
                    }
                    else if (currentMode != MODE_TAKE_ON_SINGLE_FACE_V2
                            && currentMode != MODE_TAKE_ON_TWO_FACES_V2
                            && currentMode != MODE_TAKE_ON_MULTIPLE_FACES_V2
                            && currentMode != MODE_TAKE_ON_SINGLE_FACE
                            && currentMode != MODE_TAKE_ON_SINGLE_FACE_BLE) {
                        if (faceRect.left > boundsLeft &&
                            faceRect.right < boundsRight) {
                            this.drawOverlay(canvas, faceRect, this.boxPaint);
                        }
                    }
                }

                // Sorts widest first, so faces.get(0) is the fallback face in findClosestFace and
                // handleTwoFaces uses the two widest. The list is rebuilt on every frame.
                Collections.sort(this.faces, new Comparator<Rect>() {
                    @Override
                    public int compare(Rect rect1, Rect rect2) {
                        return rect2.width() - rect1.width();
                    }
                });

                // Mode 1 tracks a single face with a countdown, 2 a pair, and 3 a group. Modes 4
                // and 11 give single-face guidance only. Modes 12, 13 and any other value stop
                // here.
                int currentMode = mode;
                if (currentMode != MODE_TAKE_ON_SINGLE_FACE) {
                    if (currentMode != MODE_TAKE_ON_TWO_FACES ){
                        if (currentMode != MODE_TAKE_ON_MULTIPLE_FACES) {
                            if (currentMode == MODE_TAKE_ON_SINGLE_FACE_BLE) {
                                this.handleMode4(canvas);
                                return;
                            }
                            switch (currentMode) {
                                case MODE_TAKE_ON_SINGLE_FACE_V2:
                                    handleMode11(canvas);
                                    return;
                                case MODE_TAKE_ON_TWO_FACES_V2:
                                case MODE_TAKE_ON_MULTIPLE_FACES_V2:
                                    return;
                                default:
                                    return;
                            }
                        }
                        this.handleMultipleFaces();
                        return;
                    }
                    // Mode 2 acts only on exactly two faces. With one face, or three or more, it
                    // drops guidance and any countdown, unless a countdown is already running.
                    if (faces.length == 2) {
                        handleTwoFaces();
                    } else if (!countingDown) {
                        this.resetState();
                    }
                } else {
                    drawSingleFace(canvas);
                }
            } else {
                // Reached when updateFaces passed its flag as true with an empty array. Losing
                // every face stops guidance and aborts any countdown.
                canvas.drawColor(0);
                this.resetState();
                if (this.mode == MODE_TAKE_ON_TWO_FACES) {
                    if (this.countdownIcon != null) {
                        this.countdownIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void resetState() {
        this.stopGuidance();
        this.cancelCountdown();
    }

    private void startCountdown() {
        this.countingDown = true;
        this.countdownText.setVisibility(View.VISIBLE);

        // Removing first keeps a repeated call from queuing the runnable twice.
        this.handler.removeCallbacks(this.countdownRunnable);

        // Mode 3 with enough faces waits 2500 ms before the timer starts; every other case waits
        // 1000 ms.
        int delay = (this.mode == MODE_TAKE_ON_MULTIPLE_FACES && this.hasEnoughFaces())
            ? 2500 : 1000;

        this.handler.postDelayed(this.countdownRunnable, delay);
    }

    private void cancelCountdown() {
        // Returns early when idle, so the text is cleared and the icon hidden only while a
        // countdown was active.
        if (!this.countingDown) {
            return;
        }
        this.countdownText.setText("");
        this.countdownText.setVisibility(View.GONE);
        if (this.countdownIcon != null) {
            this.countdownIcon.setVisibility(View.GONE);
        }
        this.countingDown = false;
        this.handler.removeCallbacks(this.countdownRunnable);
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }
    }

    private void maybeStartCountdown() {
        this.stopGuidance();

        // Worked cases for mode 3. With this preference on, a countdown starts only when enough
        // faces are present. With it off and enough faces, it also starts. With it off and too few
        // faces, control falls through to the waitingReset rule below. No case restarts a
        // countdown that is already running.
        final boolean canTakeAlready = PreferenceStore.isFaceTrackingMultiLimitTake(getContext());

        if (this.mode == MODE_TAKE_ON_MULTIPLE_FACES
            && (canTakeAlready || this.hasEnoughFaces())) {

            if (!this.countingDown && (!canTakeAlready || this.hasEnoughFaces())) {
                this.startCountdown();
            }

        } else if (!this.countingDown && this.waitingReset) {
            this.startCountdown();
        }
    }

    private void updateCountdown(TextView view, int seconds) {
        TextHelper.animateText(view);
        CaptureController callback = this.callback;
        if (callback != null) {
            callback.playCountdownTick(seconds);
        }
    }

    // ================================================================
    //  Comparisons & Geometry
    // ================================================================

    private int classifyOffset(float offset) {
        int offsetCode = 0;
        // Returns only 0 or 2: 0 while the offset is at most half of yLimit, for example at most
        // 108 with a 1080-pixel short side, and 2 otherwise.
        if(offset <= (double)(this.yLimit * 0.5)) {
            offsetCode = 0;
        } else if(offset > (double)(this.yLimit * 0.5)) {
            offsetCode = 2;
        }
        return offsetCode;
    }

    /**
     * 計算臉部需往哪個方向移動
     */
    private float[] computeOffset(float[] offset) {

        // Callers use only offset[1]; which screen axis lands there depends on the orientation and
        // on sensorRotation or rotation. A rotation outside 0, 90, 180 and 270 leaves the array
        // untouched, and the callers' fresh zeros then give code 0.
        if ( this.orientation == Orientation.ORIENTATION_SENSOR ) {
            offset[0] = (float) Math.abs( targetRect.centerY() - exposureRect.centerY() );
            offset[1] = (float) Math.abs( targetRect.centerX() - exposureRect.centerX() );
        } else if ( this.orientation == Orientation.ORIENTATION_PORTRAIT ) {
            if ( this.sensorRotation == 0 || this.sensorRotation == 180 ) {
                offset[0] = (float) Math.abs( targetRect.centerX() - exposureRect.centerX() );
                offset[1] = (float) Math.abs( targetRect.centerY() - exposureRect.centerY() );
            } else if ( this.sensorRotation == 270 || this.sensorRotation == 90 ) {
                offset[0] = (float) Math.abs( targetRect.centerY() - exposureRect.centerY() );
                offset[1] = (float) Math.abs( targetRect.centerX() - exposureRect.centerX() );
            }
        } else {
            if ( this.rotation == 0 || this.rotation == 180 ) {
                offset[0] = (float) Math.abs( targetRect.centerX() - exposureRect.centerX() );
                offset[1] = (float) Math.abs( targetRect.centerY() - exposureRect.centerY() );
            } else if ( this.rotation == 270 || this.rotation == 90 ) {
                offset[0] = (float) Math.abs( targetRect.centerY() - exposureRect.centerY() );
                offset[1] = (float) Math.abs( targetRect.centerX() - exposureRect.centerX() );
            }
        }

        return offset;
    }

    private static boolean isOutOfBounds(RectF rectF, int left, int right) {
        // An edge touching a bound counts as out, matching the strict test used for the per-face
        // boxes.
        if(rectF.left <= (double)left || rectF.right >= (double)right) {
            return true;
        }
        return false;
    }

    // ----------------------------------------------------------------

    private boolean handleBlockedDevice(int mode) {
        // For the two manufacturers named here, a target whose center already lies inside
        // exposureRect ends processing for the frame. Mode 1 goes straight to maybeStartCountdown,
        // modes 4 and 11 stop guidance, and the caller skips the offset test. For every other
        // device, or an off-center target, this returns false and changes nothing.
        if((!DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo") &&
                !DeviceInfo.manufacturer.equalsIgnoreCase("Asus")) ||
                !this.exposureRect.contains(this.targetRect.centerX(), this.targetRect.centerY())) {
            return false;
        }
        if(mode == MODE_TAKE_ON_SINGLE_FACE) {
            this.maybeStartCountdown();
        }
        if(mode == MODE_TAKE_ON_SINGLE_FACE_V2 ||
                mode == MODE_TAKE_ON_SINGLE_FACE_BLE) {
            this.stopGuidance();
        }

        return true;
    }

    private Rect findClosestFace() {
        double closestDist=Double.MAX_VALUE;
        Rect closest=null;
        // last>0時，代表已偵測過最少一張人臉，追蹤上一次的最靠中心所在的臉
        if (lastFaceTime > 0 ) {
            for (Rect faceRect:this.faces) {
                // 取最靠近上次鎖定中心的臉
                double grid = Math.pow(targetX - faceRect.centerX(), 2) + Math.pow(targetY - faceRect.centerY(), 2);
                if (grid<closestDist) {
                    closest = faceRect;
                    closestDist = grid;
                }
            }
        }
        // With no earlier lock, the widest face is taken, and closestDist 0 forces the lock point
        // to be set below. The list is non-empty because the handlers run only for frames with at
        // least one face.
        if (closest==null) {
            closest = this.faces.get(0);
            closestDist = 0;
        }

        // Example: a lock at (300, 200) and a nearest face at (400, 250) give 12500, below 18432,
        // so the lock moves. A face at (500, 200) gives 40000, so the old lock stays until 2000 ms
        // pass. The nearest face is returned either way.
        if (System.currentTimeMillis() - lastFaceTime > FACE_HOLD_DURATION_MS ||
            closestDist < FACE_NEAR_THRESHOLD_SQ) {
            //更新時間同時調整最接近的臉的ROI，反之則保持原本的鎖定
            this.targetX    = closest.centerX();
            this.targetY    = closest.centerY();
            this.lastFaceTime = System.currentTimeMillis();
        }

        return closest;
    }

    // ================================================================
    //  Main Mode Handlers
    // ================================================================

    private void drawSingleFace(Canvas canvas) {
        Rect face = findClosestFace();
        int cameraId = this.cameraView.getCameraId();
        this.targetRect = FocusRects.mapRectByRotation(face, cameraId, this.scaleMatrix);

        if (!isOutOfBounds(this.targetRect, this.boundsLeft, this.boundsRight)) {
            this.drawOverlay(canvas, this.targetRect, this.boxPaint);
        }

        if (this.handleBlockedDevice(MODE_TAKE_ON_SINGLE_FACE)) return;

        float[] offset = new float[2];//direction
        this.computeOffset(offset);

        // Code 0 means centered enough: guidance stops and a countdown may start. Otherwise a
        // direction is sent, which also cancels any countdown.
        int code = this.classifyOffset(offset[1]);
        if (code == GUIDE_NONE){
            this.maybeStartCountdown();
        } else {
            this.sendGuide(this.targetRect, MODE_TAKE_ON_SINGLE_FACE, code);
        }
    }

    private void handleTwoFaces() {
        int camId = this.cameraView.getCameraId();
        Rect f1 = this.faces.get(0);
        Rect f2 = this.faces.get(1);
        // The target is the bounds of both faces, so guidance centers the pair as a whole.
        this.targetRect = FocusRects.mapRectPairBounds(f1, f2, camId, this.scaleMatrix);

        RectF faceRectF1 = FocusRects.mapRectByRotation(f1, camId, this.scaleMatrix);
        RectF faceRectF2 = FocusRects.mapRectByRotation(f2, camId, this.scaleMatrix);
        float dx    =Math.abs(faceRectF1.centerX()-faceRectF2.centerX());
        float dy    =Math.abs(faceRectF1.centerY()-faceRectF2.centerY());
        float distance=(float)Math.sqrt(dx*dx+dy*dy);

        float[] offset = new float[2];
        this.computeOffset(offset);

        int code = this.classifyOffset(offset[1]);
        if (code == GUIDE_NONE) {
            this.stopGuidance();

            // Example: widths 100 and 120 give a threshold of 264, so centers 250 apart count as
            // together and centers 300 apart do not.
            float threshold = (faceRectF1.width()+faceRectF2.width())*FACE_DUAL_DISTANCE_FACTOR;
            if(distance < threshold) {
                if (!this.countingDown) {
                    if (this.countdownIcon != null) {
                        this.countdownIcon.setVisibility(View.VISIBLE);
                    }
                    this.faceOk = true;
                    // faceOk is set even when waitingReset is false. The boxes then disappear
                    // while the countdown still waits for a direction to have been sent.
                    if (!this.countingDown && this.waitingReset) {
                        this.startCountdown();
                    }
                    this.twoFaceMissCount = 0;
                }
            } else {
                this.faceOk = false;
                if (this.countdownIcon != null) {
                    this.countdownIcon.setVisibility(View.GONE);
                }
                this.cancelCountdown();
                this.twoFaceMissCount++;
                if(this.twoFaceMissCount > FACE_OK_RESET_MISSES) {
                    this.twoFaceMissCount = 0;
                }
            }

        } else {
            // Once a countdown is running, a pair drifting off center keeps its countdown and gets
            // no new direction.
            if (this.countingDown) return;

            this.faceOk = false;
            if (this.countdownIcon != null) {
                this.countdownIcon.setVisibility(View.GONE);
            }

            this.twoFaceMissCount++;
            if(this.twoFaceMissCount > FACE_OK_RESET_MISSES) {
                this.twoFaceMissCount = 0;
            }
            this.sendGuide(this.targetRect, MODE_TAKE_ON_TWO_FACES, code);
        }
    }

    private void handleMultipleFaces() {
        int camId = this.cameraView.getCameraId();
        // The target spans the bounds of every detected face.
        this.targetRect = FocusRects.mapRectsBounds(this.faces, camId, this.scaleMatrix);

        float[] offset = new float[2];
        this.computeOffset(offset);

        int code = this.classifyOffset(offset[1]);

        if (code == GUIDE_NONE) {
            // retryCountdown skips only when a countdown is already running with enough faces.
            this.retryCountdown();
        } else {
            this.sendGuide(this.targetRect, MODE_TAKE_ON_MULTIPLE_FACES, code);
        }
    }

    private void handleMode4(Canvas canvas) {
        Rect face = findClosestFace();
        int cameraId = this.cameraView.getCameraId();
        this.targetRect = FocusRects.mapRectByRotation(face, cameraId, this.scaleMatrix);

        if (!isOutOfBounds(this.targetRect, this.boundsLeft, this.boundsRight)) {
            this.drawOverlay(canvas, this.targetRect, this.boxPaint);
        }

        if (this.handleBlockedDevice(MODE_TAKE_ON_SINGLE_FACE_BLE)) return;

        float[] offset = new float[2];
        this.computeOffset(offset);

        int code = this.classifyOffset(offset[1]);
        // Modes 4 and 11 never count down; centering only stops the dock.
        if (code == GUIDE_NONE) {
            this.stopGuidance();
        } else {
            this.sendGuide(this.targetRect, MODE_TAKE_ON_SINGLE_FACE_BLE, code);
        }
    }

    private boolean hasEnoughFaces() {
        // False until the first frame with faces has filled the list.
        return this.faces != null && this.faces.size() >= PreferenceStore.getFaceTrackingMultiLimit(getContext());
    }

    private void retryCountdown() {
        if (!this.hasEnoughFaces() || !this.countingDown) {
            this.maybeStartCountdown();
        }
    }

    private void sendGuide(RectF targetRect, int modeCode, int guideCode) {
        byte guideValue = 0;
        // Sensor orientation derives a horizontal code from the display rotation, and portrait
        // orientation derives a vertical code from sensorRotation. Any other orientation leaves 0,
        // which applyGuide treats as stop.
        if(this.orientation == Orientation.ORIENTATION_SENSOR) {
            guideValue = DirectionCodes.computeHorizontalDirection(
                targetRect, this.exposureRect,
                this.rotation, this.cameraView.getCameraId()
            );
        } else if(this.orientation == Orientation.ORIENTATION_PORTRAIT) {
            guideValue = DirectionCodes.computeVerticalDirection(
                targetRect, this.exposureRect,
                this.sensorRotation, this.cameraView.getCameraId()
            );
        }

        // In mode 3, a running countdown with enough faces gets no direction, because applyGuide
        // would cancel it.
        if (modeCode != MODE_TAKE_ON_MULTIPLE_FACES || !this.hasEnoughFaces() || !this.countingDown) {
            this.applyGuide(guideValue, guideCode);
        }
    }

    private void stopGuidance() {
        // Sends the dock sync only on the change into the stopped state, so repeated centered
        // frames send it once; the initial -1 makes the first call send as well.
        if (lastState != 0) {
            BleDeviceController controller = this.cameraController;
            if (controller != null) {
                controller.requestDockSync();
            }
            lastState = 0;
        }
    }

    private void notifyCameraGuide(byte guideValue, int guideCode) {
        // Nothing is sent while there is no dock manager or it is not connected. applyGuide still
        // records lastState, so the same direction is not sent again until it changes.
        if (this.cameraController != null && this.cameraController.getDockManager() != null
            && this.cameraController.getDockManager().connected) {
            this.cameraController.getDockManager().sendPacket(guideValue, 0, guideCode);
        }
    }

    private void applyGuide(byte guideValue, int guideCode) {
        // A non-zero direction cancels any countdown and is sent only when it differs from the
        // last one. It also sets waitingReset, so the next centered frame may start a countdown.
        if (guideValue == 0) {
            this.stopGuidance();
        } else {
            this.cancelCountdown();
            if (lastState != guideValue) {
                lastState = guideValue;
                notifyCameraGuide(guideValue, guideCode);
            }
            this.waitingReset = true;
        }
    }

    /**
     * Follows the same steps as handleMode4, except for the mode code passed on.
     */
    private void handleMode11(Canvas canvas) {
        Rect face = findClosestFace();
        int cameraId = this.cameraView.getCameraId();
        this.targetRect = FocusRects.mapRectByRotation(face, cameraId, this.scaleMatrix);

        if (!isOutOfBounds(this.targetRect, this.boundsLeft, this.boundsRight)) {
            this.drawOverlay(canvas, this.targetRect, this.boxPaint);
        }

        if (this.handleBlockedDevice(MODE_TAKE_ON_SINGLE_FACE_V2)) return;

        float[] offset = new float[2];
        this.computeOffset(offset);

        int code = this.classifyOffset(offset[1]);
        if (code == GUIDE_NONE) {
            this.stopGuidance();
        } else {
            this.sendGuide(this.targetRect, MODE_TAKE_ON_SINGLE_FACE_V2, code);
        }
    }

    // ================================================================
    //  Public Entry Point
    // ================================================================

    public void updateFaces(Rect[] faces, boolean isFront, boolean hasFaces) {
        // lockCanvas returns null while the surface is not ready; the frame is then dropped with
        // no state change.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;

        // Clearing first ensures no box from the previous frame remains on the surface.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // drawFaces does nothing when this flag is false, so a frame with the flag off only clears
        // the surface and leaves guidance and countdown as they were.
        this.drawEnabled = hasFaces;

        if (hasFaces) {
            if (faces.length == 0) {
                this.hasFaces = false;
            } else {
                this.hasFaces = true;
            }
            this.drawFaces(canvas, faces, isFront);
        } else {
            this.hasFaces = false;
            this.drawFaces(canvas, faces, isFront);
        }

        // Every path after a successful lock reaches this unlock, which posts the cleared or drawn
        // frame.
        getHolder().unlockCanvasAndPost(canvas);
    }
}
