/*
 * Turns direction presses (501 to 504), capture requests (700) and the other codes passed to
 * dispatchKey into a small stack of held keys. From that stack it decides when to release an
 * earlier key, when to send commandSlot51 to the remote and when to report a capture. A direction
 * press notifies the StateListener at once and, 700 ms later, sets its pressed flag and the
 * matching mode on both face views. A 700 code instead picks a dock command from its delay
 * argument. releaseKey and dispatchKey call each other to keep the stack consistent, and a
 * separate CountDownTimer path delays takePhoto by the configured seconds.
 */
package com.torrodor.camera;

import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.device2.DeviceInfo;

import java.util.Stack;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class CameraKeyController {


    /**
     * Set to true only by the delayed runnable in dispatchKey or by startTracking, so a flag turns
     * true about 700 ms after the press. The trigger methods read these flags to choose between a
     * press and a release.
     */
    boolean upPressed = false;
    boolean downPressed = false;
    boolean leftPressed = false;
    boolean rightPressed = false;
    /**
     * Holds at most three key codes, bottom first. dispatchKey never pushes 700 onto an empty
     * stack.
     */
    private Stack<Integer> keyStack = new Stack<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object, and that thread must have one; the same holds for uiHandler.
     */
    private Handler handler = new Handler();
    private BleDeviceController controller = null;
    /**
     * Seconds used by startCountdown; 0 makes it take the photo at once.
     */
    private int countdownSeconds = 0;
    private boolean countingDown = false;
    private CountDownTimer countDownTimer;
    private CameraView cameraView = null;
    private StateListener stateListener = null;
    /**
     * Last whole-second value seen by the countdown timer, so onCountdownTick fires only when the
     * rounded remaining time changes.
     */
    int countdownValue;
    StickFaceView faceView = null;
    StickFaceSurfaceView faceSurfaceView = null;
    Handler uiHandler = new Handler();
    /**
     * faceView and faceSurfaceView may be null, since every use checks them, and the setters can
     * replace them later. controller and cameraView are used without null checks.
     */
    public CameraKeyController(BleDeviceController controller, CameraView cameraView, StickFaceView faceView, StickFaceSurfaceView faceSurfaceView) {
        this.controller = controller;
        this.cameraView = cameraView;
        this.faceView = faceView;
        this.faceSurfaceView=faceSurfaceView;
    }

    public final void setCountdownSeconds(int sec) {
        this.countdownSeconds = sec;
    }

    public final void setFaceView(StickFaceView faceView) {
        this.faceView = faceView;
    }

    public final void setFaceSurfaceView(StickFaceSurfaceView faceView) {
        this.faceSurfaceView = faceView;
    }


    public final void setStateListener(StateListener l) {
        this.stateListener = l;
    }

    /**
     * Because the flags are set after the 700 ms delay, this still returns false right after a
     * press.
     */
    public final boolean isAnyPressed() {
        return this.upPressed || this.downPressed || this.leftPressed || this.rightPressed;
    }

    /**
     * Clears the flags only. keyStack and any pending flag-setting runnable are left alone, so a
     * flag can turn true again afterwards.
     */
    public final void clearPressed() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
    }

    /**
     * delay is not a wait here. It is passed on to onKeyPressed, suppresses onCaptureTriggered
     * when it is 10, and selects the dock command when keycode is 700. releaseKey passes -10 when
     * it re-dispatches a key still held underneath.
     */
    private void dispatchKey(final int keycode, final int delay) {
        boolean realPress = false;
        // First key: stacked as is, except 700, which never becomes the bottom entry. So a capture
        // with nothing held reports no capture but still reaches the dock-command switch below.
        if (this.keyStack.isEmpty()) {
            if (keycode != 700) {
                this.keyStack.push(keycode);
            }
        } else if (this.keyStack.contains(keycode)) {
            // Repeated code. A direction with 600 on top sends commandSlot51 if the remote is
            // connected and drops the 600. With two entries and 700 on top, the stack restarts
            // from this direction.
            if (keycode == 501 || keycode == 502 || keycode == 503 || keycode == 504) {
                if (this.keyStack.peek().intValue() == 600) {
                    if (!(this.controller.getRemoteManager() == null || !this.controller.getRemoteManager().connected)) {
                        this.controller.getRemoteManager().writeCommand(CommandBytes.commandSlot51);
                    }
                    this.keyStack.pop();
                } else if (this.keyStack.size() == 2 && this.keyStack.peek().intValue() == 700) {
                    this.keyStack.clear();
                    this.keyStack.push(keycode);
                }
            } else if (this.keyStack.size() == 2 && this.keyStack.get(0).intValue() == 600 && this.keyStack.get(1).intValue() == 700) {
                if (keycode == 600) {
                    this.keyStack.clear();
                    this.keyStack.push(keycode);
                }
            } else if (this.keyStack.size() == 2 && this.keyStack.get(0).intValue() == 600 && (this.keyStack.get(1).intValue() == 501 || this.keyStack.get(1).intValue() == 502 || this.keyStack.get(1).intValue() == 503 || this.keyStack.get(1).intValue() == 504) && keycode == 600) {
                releaseKey(this.keyStack.peek().intValue(), true);
                this.keyStack.remove(0);
                this.keyStack.push(keycode);
            }
        } else if (this.keyStack.size() == 1) {
            // One held key and a new code. Codes within 5 of the held one replace it: with 501
            // held and 503 pressed, |501 - 503| = 2 < 5, so 501 is released and the stack becomes
            // [503]. Otherwise the held key is released but stays underneath: 501 then 600 gives
            // [501, 600].
            if (Math.abs(this.keyStack.peek().intValue() - keycode) < 5) {
                releaseKey(this.keyStack.pop().intValue(), true);
                this.keyStack.push(keycode);
            } else {
                releaseKey(this.keyStack.peek().intValue(), true);
                this.keyStack.push(keycode);
                if (this.keyStack.peek().intValue() == 700) {
                    realPress = true;
                }
            }
        } else if (this.keyStack.size() == 2) {
            // Two held keys, a direction with 600 above it. A 700 goes on top as a real capture,
            // and [600, direction] followed by 700 does the same. Another direction sends
            // commandSlot51 when connected and restarts the stack from the new direction.
            if ((this.keyStack.get(0).intValue() == 501 || this.keyStack.get(0).intValue() == 502 || this.keyStack.get(0).intValue() == 503 || this.keyStack.get(0).intValue() == 504) && this.keyStack.get(1).intValue() == 600 && keycode == 700) {
                releaseKey(this.keyStack.peek().intValue(), true);
                this.keyStack.push(keycode);
                if (this.keyStack.peek().intValue() == 700) {
                    realPress = true;
                }
            } else if ((this.keyStack.get(0).intValue() == 501 || this.keyStack.get(0).intValue() == 502 || this.keyStack.get(0).intValue() == 503 || this.keyStack.get(0).intValue() == 504) && this.keyStack.get(1).intValue() == 600 && (keycode == 501 || keycode == 502 || keycode == 503 || keycode == 504)) {
                if (!(this.controller.getRemoteManager() == null || !this.controller.getRemoteManager().connected)) {
                    this.controller.getRemoteManager().writeCommand(CommandBytes.commandSlot51);
                }
                this.keyStack.clear();
                this.keyStack.push(keycode);
            } else if (this.keyStack.get(0).intValue() == 600 && ((this.keyStack.get(1).intValue() == 501 || this.keyStack.get(1).intValue() == 502 || this.keyStack.get(1).intValue() == 503 || this.keyStack.get(1).intValue() == 504) && keycode == 700)) {
                releaseKey(this.keyStack.peek().intValue(), true);
                this.keyStack.push(keycode);
                if (this.keyStack.peek().intValue() == 700) {
                    realPress = true;
                }
            } else if ((this.keyStack.get(0).intValue() == 501 || this.keyStack.get(0).intValue() == 502 || this.keyStack.get(0).intValue() == 503 || this.keyStack.get(0).intValue() == 504) && this.keyStack.get(1).intValue() == 700 && keycode == 600) {
                // [direction, 700] followed by 600 restarts the stack from 600.
                this.keyStack.clear();
                this.keyStack.push(keycode);
            } else if (this.keyStack.get(0).intValue() == 600 || this.keyStack.get(1).intValue() == 700 && keycode == 501 || keycode == 502 || keycode == 503 || keycode == 504) {
                this.keyStack.clear();
                this.keyStack.push(keycode);
            }
        } else {
            this.keyStack.size();
        }
        // A capture counts only when 700 went onto a non-empty stack. A delay of 10 suppresses the
        // callback while the stack still changes.
        if (realPress && this.stateListener != null && delay != 10) {
            this.stateListener.onCaptureTriggered();
        }
        // Code 400, and any code other than 700 and the four directions, does nothing beyond the
        // stack handling.
        if (keycode != 400) {
            if (keycode != 700) {
                switch (keycode) {
                    case 501:/*UP*/
                    case 502:/*DOWN*/
                    case 503:/*LEFT*/
                    case 504:/*RIGHT*/
                        // On devices whose reported manufacturer matches one name, ignoring case,
                        // each direction press locks the camera's auto exposure.
                        if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")) {

                            cameraView.lockAutoExposure();
                        }
                        if (this.stateListener != null) {
                            this.stateListener.onKeyPressed(keycode, delay);
                        }
                        // The flag and the face-view mode (1 to 4 for up, down, left, right) are
                        // set 700 ms after onKeyPressed. This runnable is never removed, so
                        // clearPressed, reset or a trigger call in the meantime does not stop it.
                        this.handler.postDelayed(new Runnable() {

                            public void run() {
                                switch (keycode) {
                                    case 501:/*UP*/
                                        CameraKeyController.this.upPressed = true;
                                        if (CameraKeyController.this.faceView != null) {

                                            faceView.setMode(1);
                                        }
                                        if (CameraKeyController.this.faceSurfaceView != null) {

                                            faceSurfaceView.setMode(1);
                                        }
                                        break;


                                    case 502:/*DOWN*/
                                        CameraKeyController.this.downPressed = true;

                                        if (CameraKeyController.this.faceView != null) {

                                            faceView.setMode(2);
                                        }
                                        if (faceSurfaceView != null) {

                                            faceSurfaceView.setMode(2);
                                        }
                                        break;


                                    case 503:/*LEFT*/

                                        CameraKeyController.this.leftPressed = true;

                                        if (CameraKeyController.this.faceView != null) {

                                            faceView.setMode(3);
                                        }
                                        if (faceSurfaceView != null) {

                                            faceSurfaceView.setMode(3);
                                        }
                                        break;


                                    case 504:/*RIGHT*/
                                        CameraKeyController.this.rightPressed = true;

                                        if (CameraKeyController.this.faceView != null) {

                                            faceView.setMode(4);
                                        }
                                        if (faceSurfaceView != null) {

                                            faceSurfaceView.setMode(4);
                                        }
                                        break;


                                }
                            }
                        }, 700);
                }
            } else {
                // directions are mirrored for the front camera
                switch (delay) {
                    // Each delay code maps to one of two dock commands, and the pair is swapped
                    // when getCameraId() returns 1. Every case returns right after sending.
                    case 70:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendFlipCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendRestCommand();
                            return;
                        }
                    case 71:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendRestCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendFlipCommand();
                            return;
                        }
                    case 72:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendStartCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendModeCommand();
                            return;
                        }
                    case 73:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendModeCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendStartCommand();
                            return;
                        }
                    case 74:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendPowerOnCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendPowerOffCommand();
                            return;
                        }
                    case 75:
                        if (cameraView.getCameraId() == 1) {

                            this.controller.getDockManager().sendPowerOffCommand();
                            return;
                        } else {

                            this.controller.getDockManager().sendPowerOnCommand();
                            return;
                        }
                    // 78 ignores the camera id and writes commandSlot17 directly. Any other delay
                    // sends nothing.
                    case 78:
                        this.controller.getDockManager().writeCommand(CommandBytes.commandSlot17);
                }
            }
        }
    }

    /**
     * dispatch is true when called from dispatchKey, which manages the stack itself. It is false
     * when a trigger method lets a key go; then this method also pops the key and may re-dispatch
     * the key below.
     */
    private void releaseKey(int keycode, boolean dispatch) {
        switch (keycode) {
            case 501:/*UP*/
                this.upPressed = false;
                break;
            case 502:/*DOWN*/
                this.downPressed = false;
                break;
            case 503:/*LEFT*/
                this.leftPressed = false;
                break;
            case 504:/*RIGHT*/
                this.rightPressed = false;
                break;
            case 600:
                if (!(this.controller.getRemoteManager() == null || !this.controller.getRemoteManager().connected)) {
                    this.controller.getRemoteManager().writeCommand(CommandBytes.commandSlot51);
                    break;
                }
            case 700:
                if (this.keyStack.isEmpty()) {
                }
                break;
        }
        // Every call notifies, whatever the code, before the stack is touched.
        if (this.stateListener != null) {
            this.stateListener.onKeyReleased(keycode);
        }
        if (!this.keyStack.isEmpty()) {
            if (this.keyStack.size() == 1) {
                // With a single entry, only a user release (dispatch false) of the key on the
                // stack empties it.
                if (dispatch || this.keyStack.peek().intValue() != keycode) {
                    return;
                }
                this.keyStack.pop();
            } else if (this.keyStack.size() == 2) {
                if (!dispatch) {
                    // On release, [600, direction] drops only the direction and leaves 600 held.
                    // Any other pair drops the top and re-dispatches the one below with delay -10.
                    // On the now empty stack that pushes it again and repeats its press side
                    // effects: the listener call and the delayed flag.
                    if (this.keyStack.get(0).intValue() == 600 && (this.keyStack.get(1).intValue() == 501 || this.keyStack.get(1).intValue() == 502 || this.keyStack.get(1).intValue() == 503 || this.keyStack.get(1).intValue() == 504)) {
                        this.keyStack.pop();
                        return;
                    }
                    this.keyStack.pop();
                    dispatchKey(this.keyStack.pop().intValue(), -10);
                }
            } else if (this.keyStack.size() == 3 && !dispatch && this.keyStack.peek().intValue() == keycode) {
                // With three entries, releasing the top key removes it and re-dispatches the new
                // top. dispatchKey then handles it in its repeated-code branch.
                this.keyStack.pop();
                dispatchKey(this.keyStack.peek().intValue(), -10);
            }
        }
    }

    /**
     * Toggles: if the up flag is already set this is a release, otherwise a press. Either way the
     * other three flags are cleared at once. A second call within 700 ms still sees the flag false
     * and dispatches again.
     */
    public final void triggerUp() {
        if (this.upPressed) {
            releaseKey(501, false);
        } else {
            dispatchKey(501, -1);
        }
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
    }

    /**
     * Same toggle as triggerUp, for 502 and the down flag.
     */
    public final void triggerDown() {
        if (this.downPressed) {
            releaseKey(502, false);
        } else {
            dispatchKey(502, -1);
        }
        this.upPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
    }

    /**
     * Same toggle as triggerUp, for 503 and the left flag.
     */
    public final void triggerLeft() {
        if (this.leftPressed) {
            releaseKey(503, false);
        } else {
            dispatchKey(503, -1);
        }
        this.upPressed = false;
        this.downPressed = false;
        this.rightPressed = false;
    }

    /**
     * Same toggle as triggerUp, for 504 and the right flag.
     */
    public final void triggerRight() {
        if (this.rightPressed) {
            releaseKey(504, false);
        } else {
            dispatchKey(504, -1);
        }
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
    }

    /**
     * Marks right as held without touching keyStack or the listener, and puts both face views in
     * mode 11.
     */
    public final void startTracking() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = true;
        if (this.faceView != null) {
            this.faceView.setMode(11);
        }
        if(faceSurfaceView!=null){
            this.faceSurfaceView.setMode(11);
        }

    }

    /**
     * Does nothing while cameraView.recording is set. With 0 seconds it shoots at once, and a call
     * during a running countdown ends it and shoots at once. On the timer path listener must be
     * non-null, because onCountdownStart is called on it directly. A RuntimeException here,
     * including one from takePhoto, is swallowed.
     */
    public final void startCountdown(final CountdownListener listener) {
        if (!this.cameraView.recording) {
            try {
                if (this.countdownSeconds == 0) {
                    this.cameraView.takePhoto();
                } else if (this.countingDown) {
                    finishCountdown(listener);
                    this.cameraView.takePhoto();
                } else {
                    CameraView cameraView = this.cameraView;
                    listener.onCountdownStart();
                    this.countingDown = true;
                    this.countdownValue = this.countdownSeconds;
                    // Each second gets 50 ms extra, so 3 s gives 3000 + 150 = 3150 ms, ticking
                    // every 100 ms.
                    int totalTime = (this.countdownSeconds * 1000) + (this.countdownSeconds * 50);
                    this.countDownTimer = new CountDownTimer((long) totalTime, 100) {
                        public void onTick(long millisUntilFinished) {
                            // With 3 s the value starts at 3, so the first tick (about 3150 ms
                            // left, rounding to 3) reports nothing. The value changes at about
                            // 2499, 1499 and 499 ms left, and the +1 reports 3, 2 and 1.
                            if (Math.round(((float) millisUntilFinished) / 1000.0f) != CameraKeyController.this.countdownValue) {
                                CameraKeyController.this.countdownValue = Math.round(((float) millisUntilFinished) / 1000.0f);
                                if (listener != null) {
                                    listener.onCountdownTick(CameraKeyController.this.countdownValue + 1);
                                }
                            }
                        }

                        public void onFinish() {
                            // The photo is taken 250 ms after the timer ends, then the countdown
                            // is reset. resetCountdown cancels the timer but does not remove this
                            // posted runnable.
                            CameraKeyController.this.uiHandler.postDelayed(new Runnable() {

                                public final void run() {
                                    CameraKeyController.this.cameraView.takePhoto();
                                    CameraKeyController.this.finishCountdown(listener);
                                }
                            }, 250);
                        }
                    }.start();
                }
            } catch (RuntimeException ex) {
                new StringBuilder("error:").append(ex.toString());
            }
        }
    }

    /**
     * Notifies the end before resetting, so the listener gets onCountdownEnd even when the
     * countdown is cut short.
     */
    private void finishCountdown(CountdownListener listener) {
        if (listener != null) {
            listener.onCountdownEnd();
        }
        resetCountdown();
    }

    /**
     * Works when no timer exists. Cancelling stops further ticks and the timer's onFinish.
     */
    private void resetCountdown() {
        this.countdownValue = 0;
        this.countingDown = false;
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    /**
     * The delay doubles as the command selector for 700 (70 to 75, 78) and as the 10 that
     * suppresses onCaptureTriggered.
     */
    public final void requestCapture(int delay) {
        dispatchKey(700, delay);
    }

    /**
     * Clears only the stack; the pressed flags and the countdown are untouched.
     */
    public final void clearKeyStack() {
        if (this.keyStack != null && !this.keyStack.isEmpty()) {
            this.keyStack.clear();
        }
    }

    /**
     * Leaves the direction flags and any pending delayed runnables as they are.
     */
    public final void reset() {
        clearKeyStack();
        resetCountdown();
    }

    /**
     * onCountdownTick receives the whole seconds left, counting down to 1.
     */
    public interface CountdownListener {
        void onCountdownStart();

        void onCountdownTick(int second);

        void onCountdownEnd();
    }

    /**
     * onKeyPressed receives the raw delay given to dispatchKey. onKeyReleased fires on every
     * releaseKey call, including those made while one key replaces another.
     */
    public interface StateListener {
        void onCaptureTriggered();

        void onKeyReleased(int keycode);

        void onKeyPressed(int keycode, int delay);
    }
}
