package com.torrodor.camera;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.device2.DeviceInfo;

import java.util.Stack;

/**
 * The gimbal screen's tracking controller: face modes 501 to 504, IR mode 600 and manual dock
 * moves 700 are kept on a mode stack, turned into face view modes and reported to the
 * ModeListener. CameraKeyController does the same job for the selfie stick. Both Handlers post to
 * the looper of the thread that built this object.
 */
public final class CameraController {

    boolean singlePressed = false;
    boolean doublePressed = false;
    boolean multiPressed = false;
    boolean movePressed = false;
    /**
     * Holds at most three codes, with the bottom entry at index 0: a face mode, 600 over it, and
     * 700 on top.
     */
    private Stack<Integer> modeStack = new Stack<>();
    private Handler handler = new Handler();
    private Activity activity;
    private BleDeviceController controller;
    private CameraView cameraView;
    FaceView faceView;
    FaceSurfaceView faceSurfaceView;
    private ModeListener listener;
    private boolean resumed = true;
    private boolean countingDown = false;
    private CountDownTimer countDownTimer;
    private Runnable pendingPhoto;
    int countdownValue;

    public CameraController(Activity activity, BleDeviceController controller, CameraView cameraView, FaceView faceView, FaceSurfaceView faceSurfaceView) {
        this.activity = activity;
        this.controller = controller;
        this.cameraView = cameraView;
        this.faceView = faceView;
        this.faceSurfaceView = faceSurfaceView;
    }

    public final void setListener(ModeListener listener) {
        this.listener = listener;
    }

    public final void setFaceView(FaceView faceView) {
        this.faceView = faceView;
    }

    public final void setFaceSurfaceView(FaceSurfaceView faceSurfaceView) {
        this.faceSurfaceView = faceSurfaceView;
    }

    private static boolean isFaceMode(int code) {
        return code == 501 || code == 502 || code == 503 || code == 504;
    }

    /**
     * Sends commandSlot51 to an enabled remote; it ends the remote's IR mode.
     */
    private void endRemoteIr() {
        if (this.controller.getRemoteManager() != null && this.controller.getRemoteManager().connected) {
            this.controller.getRemoteManager().writeCommand(CommandBytes.commandSlot51);
        }
    }

    private void setFaceMode(int mode) {
        if (this.faceView != null) {
            this.faceView.setMode(mode);
        }
        if (this.faceSurfaceView != null) {
            this.faceSurfaceView.setMode(mode);
        }
    }

    /**
     * Updates the mode stack for a new code, then acts on it. state is -1 for a fresh start and
     * -10 for a replay from releaseMode; for 700 it is the remote key that selects the dock move.
     */
    private void dispatchMode(final int code, final int state) {
        boolean manual = false;
        if (this.modeStack.isEmpty()) {
            // A manual move with nothing held is not stored.
            if (code != 700) {
                this.modeStack.push(code);
            }
        } else if (this.modeStack.contains(code)) {
            if (isFaceMode(code)) {
                // A face mode already held under 600 ends the remote's IR mode.
                if (this.modeStack.peek() == 600) {
                    endRemoteIr();
                    this.modeStack.pop();
                } else if (this.modeStack.size() == 2 && this.modeStack.peek() == 700) {
                    this.modeStack.clear();
                    this.modeStack.push(code);
                }
            } else if (code == 600 && this.modeStack.size() == 2 && this.modeStack.get(0) == 600
                    && (this.modeStack.get(1) == 700 || isFaceMode(this.modeStack.get(1)))) {
                // [600, 502] plus 600 becomes [502, 600].
                releaseMode(this.modeStack.peek(), true);
                int below = this.modeStack.pop();
                this.modeStack.clear();
                if (below != 700) {
                    this.modeStack.push(below);
                }
                this.modeStack.push(code);
            }
        } else if (this.modeStack.size() == 1) {
            // Face modes replace each other; anything else stacks on top.
            releaseMode(this.modeStack.peek(), true);
            if (Math.abs(this.modeStack.peek() - code) < 5) {
                this.modeStack.pop();
            }
            this.modeStack.push(code);
            manual = code == 700;
        } else if (this.modeStack.size() >= 2) {
            if (isFaceMode(this.modeStack.get(0)) && this.modeStack.get(1) == 600 && code == 700) {
                releaseMode(this.modeStack.peek(), true);
                this.modeStack.push(code);
                manual = true;
            } else if (this.modeStack.get(0) == 600 && isFaceMode(this.modeStack.get(1)) && code == 700) {
                releaseMode(this.modeStack.peek(), true);
                this.modeStack.push(code);
                manual = true;
            } else if (isFaceMode(code) || code == 600) {
                // A new face mode, or IR over a manual move, starts again from that one code.
                if (this.modeStack.contains(600)) {
                    endRemoteIr();
                }
                this.modeStack.clear();
                this.modeStack.push(code);
            }
        }
        if (manual && this.listener != null) {
            this.listener.onManualMode();
        }
        if (code == 700) {
            moveDock(state);
            return;
        }
        if (isFaceMode(code) || code == 600) {
            // On that manufacturer's devices, auto exposure is locked before the view reacts.
            if (isFaceMode(code) && DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")) {
                this.cameraView.lockAutoExposure();
            }
            if (this.listener != null) {
                this.listener.onTrackingChanged(code, state);
            }
            if (isFaceMode(code)) {
                // The pressed flag and face view mode follow 700 ms after the listener.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPressed(code)) {
                            return;
                        }
                        clearPressed();
                        switch (code) {
                            case 501:
                                singlePressed = true;
                                setFaceMode(1);
                                break;
                            case 502:
                                doublePressed = true;
                                setFaceMode(2);
                                break;
                            case 503:
                                multiPressed = true;
                                setFaceMode(3);
                                break;
                            case 504:
                                movePressed = true;
                                setFaceMode(4);
                                break;
                        }
                    }
                }, 700);
            }
        }
    }

    /**
     * Remote keys 70 to 75 move the dock by hand in pairs, mirrored for the front camera; 78 is
     * the only key that ignores the camera id.
     */
    private void moveDock(int key) {
        GattClient dock = this.controller.getDockManager();
        if (dock == null) {
            return;
        }
        boolean front = this.cameraView.getCameraId() == 1;
        switch (key) {
            case 70:
            case 71:
                if (front == (key == 70)) {
                    dock.sendFlipCommand();
                } else {
                    dock.sendRestCommand();
                }
                break;
            case 72:
            case 73:
                if (front == (key == 72)) {
                    dock.sendStartCommand();
                } else {
                    dock.sendModeCommand();
                }
                break;
            case 74:
            case 75:
                if (front == (key == 74)) {
                    dock.sendPowerOnCommand();
                } else {
                    dock.sendPowerOffCommand();
                }
                break;
            case 78:
                dock.writeCommand(CommandBytes.commandSlot17);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the code's pressed flag and reports the stop. With keep true the stack is left
     * alone; otherwise the code is popped and the mode below it resumes.
     */
    private void releaseMode(int code, boolean keep) {
        switch (code) {
            case 501:
                this.singlePressed = false;
                break;
            case 502:
                this.doublePressed = false;
                break;
            case 503:
                this.multiPressed = false;
                break;
            case 504:
                this.movePressed = false;
                break;
            case 600:
                endRemoteIr();
                break;
            default:
                break;
        }
        if (this.listener != null) {
            this.listener.onModeStop(code);
        }
        if (keep || this.modeStack.isEmpty() || !this.modeStack.contains(code)) {
            return;
        }
        this.modeStack.remove(Integer.valueOf(code));
        if (!this.modeStack.isEmpty()) {
            int below = this.modeStack.pop();
            dispatchMode(below, -10);
        } else if (isFaceMode(code)) {
            setFaceMode(-1);
        }
    }

    private boolean isPressed(int code) {
        return !this.modeStack.isEmpty() && this.modeStack.contains(code);
    }

    /**
     * Dock codes 501 to 504 toggle their face mode.
     */
    public final void onCommand501() {
        toggleMode(501);
    }

    public final void onCommand502() {
        toggleMode(502);
    }

    public final void onCommand503() {
        toggleMode(503);
    }

    public final void onCommand504() {
        toggleMode(504);
    }

    private void toggleMode(int code) {
        if (isPressed(code)) {
            releaseMode(code, false);
        } else {
            dispatchMode(code, -1);
        }
    }

    /**
     * The menu choices select their face mode; choosing the held mode again keeps it.
     */
    public final void setFaceSingle() {
        selectMode(501);
    }

    public final void setFaceDouble() {
        selectMode(502);
    }

    public final void setFaceMulti() {
        selectMode(503);
    }

    public final void setFaceMove() {
        selectMode(504);
    }

    private void selectMode(int code) {
        if (!isPressed(code)) {
            dispatchMode(code, -1);
        }
    }

    public final void enableIrMode() {
        if (!isPressed(600)) {
            dispatchMode(600, -1);
        }
    }

    public final void disableIrMode() {
        if (isPressed(600)) {
            releaseMode(600, false);
        }
    }

    /**
     * A remote key while tracking: the dock is moved by hand over the held mode.
     */
    public final void handleCommand(int key) {
        dispatchMode(700, key);
    }

    /**
     * Takes a photo after a countdown of the given seconds; a call during a running countdown ends
     * it and shoots at once. Does nothing while recording.
     */
    public final void takePhotoAfterCountdown(int seconds, final CountdownListener countdownListener) {
        if (this.cameraView.recording) {
            return;
        }
        if (seconds <= 0 && !this.countingDown) {
            this.cameraView.takePhoto();
            return;
        }
        if (this.countingDown) {
            finishCountdown(countdownListener);
            this.cameraView.takePhoto();
            return;
        }
        if (countdownListener != null) {
            countdownListener.onCountdownStart();
        }
        this.countingDown = true;
        this.countdownValue = seconds;
        // 50 ms per second more, so the first tick still rounds to the full count.
        this.countDownTimer = new CountDownTimer((long) (seconds * 1050), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                int left = Math.round(((float) millisUntilFinished) / 1000.0f);
                if (left != countdownValue) {
                    countdownValue = left;
                    if (countdownListener != null) {
                        countdownListener.onCountdownTick(countdownValue + 1);
                    }
                }
            }

            @Override
            public void onFinish() {
                pendingPhoto = new Runnable() {
                    @Override
                    public void run() {
                        cameraView.takePhoto();
                        finishCountdown(countdownListener);
                    }
                };
                handler.postDelayed(pendingPhoto, 250);
            }
        }.start();
    }

    private void finishCountdown(CountdownListener countdownListener) {
        if (countdownListener != null) {
            countdownListener.onCountdownEnd();
        }
        resetCountdown();
    }

    private void resetCountdown() {
        this.countdownValue = 0;
        this.countingDown = false;
        if (this.pendingPhoto != null) {
            this.handler.removeCallbacks(this.pendingPhoto);
            this.pendingPhoto = null;
        }
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    /**
     * True while a countdown shows in the status text.
     */
    public final boolean isStatusShown() {
        return this.countingDown;
    }

    /**
     * Video tracking: the face views follow in mode 11.
     */
    public final void startTracking() {
        clearPressed();
        this.movePressed = true;
        setFaceMode(11);
    }

    public final void stopTracking() {
        clearPressed();
        setFaceMode(-1);
    }

    /**
     * Drops the held modes; the pressed flags and face view modes are left to stopTracking.
     */
    public final void clearMode() {
        if (this.modeStack.contains(600)) {
            endRemoteIr();
        }
        this.modeStack.clear();
    }

    /**
     * A remote video start drops the held modes and any countdown.
     */
    public final void prepareVideo() {
        clearMode();
        resetCountdown();
    }

    public final void resetTracking() {
        clearPressed();
        clearMode();
        setFaceMode(-1);
    }

    public final void reset() {
        clearMode();
        resetCountdown();
    }

    /**
     * The preview paused: a running countdown is dropped without a photo.
     */
    public final void cancelCountdown() {
        resetCountdown();
    }

    final void clearPressed() {
        this.singlePressed = false;
        this.doublePressed = false;
        this.multiPressed = false;
        this.movePressed = false;
    }

    /**
     * True while the screen is resumed and the camera open.
     */
    public final boolean isReady() {
        return this.resumed && this.cameraView.camera != null;
    }

    public final void pause() {
        this.resumed = false;
        reset();
    }

    public final void resume() {
        this.resumed = true;
    }

    public final void restart() {
        this.resumed = true;
        clearPressed();
    }

    public interface ModeListener {
        void onModeStop(int modeId);

        void onTrackingChanged(int modeId, int resumeState);

        void onManualMode();
    }

    public interface CountdownListener {
        void onCountdownStart();

        void onCountdownTick(int second);

        void onCountdownEnd();
    }
}
