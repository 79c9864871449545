/*
 * Runs a delayed on-screen countdown that ends in a photo. startCountdown shows the TextView and
 * schedules run() one second later. run() starts a CountDownTimer whose length comes from the
 * "Count_Down_Sec_Face" preference, and each tick updates the text and asks the CaptureController
 * to play a tick. 250 ms after the end the photo is taken and stopCountdown hides the view. Every
 * step checks the running flag, so stopCountdown ends ticks, the pending run and the photo.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.torrodor.capture.CaptureController;
import com.torrodor.ui.TextHelper;

public final class FaceCountdown implements Runnable {
    private int remainingSeconds;
    private Handler handler;
    private SharedPreferences prefs;
    /**
     * Set by startCountdown and cleared only by stopCountdown.
     */
    private boolean running = false;
    private CountDownTimer countDownTimer;
    private CameraView cameraView;
    private TextView countdownView;
    private CaptureController listener;
    private Context context;

    public FaceCountdown(Context context, TextView countdownView, CaptureController listener, CameraView cameraView) {
        this.handler = new Handler();
        this.prefs = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        this.countdownView = countdownView;
        this.listener = listener;
        this.cameraView = cameraView;
        this.context = context;
    }

    @Override
    public final void run() {
        final CaptureController captureController = this.listener;

        this.remainingSeconds = this.prefs.getInt("Count_Down_Sec_Face", 2);
        int totalTime = 0;
        // Only 2, 3 and 5 seconds are mapped. Any other stored value leaves totalTime at 0, so the
        // timer goes straight to onFinish without a tick and the text never shows a number.
        if (this.remainingSeconds == 2) {
            totalTime = 2050;
        } else if (this.remainingSeconds == 3) {
            totalTime = 3100;
        } else if (this.remainingSeconds == 5) {
            totalTime = 5250;
        }
        // Cancels a timer left from an earlier run so that two never tick together.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        this.countDownTimer = new CountDownTimer((long) totalTime, 100) {
            public void onTick(long millisUntilFinished) {
                if (FaceCountdown.this.running) {
                    // For 2 s, remainingSeconds starts at 2, so the first tick (2050 ms, rounding
                    // to 2) changes nothing. At about 1499 ms left it becomes 1 and the view shows
                    // "2"; at about 499 ms it becomes 0 and the view shows "1".
                    if (Math.round(((float) millisUntilFinished) / 1000.0f) != FaceCountdown.this.remainingSeconds) {
                        FaceCountdown.this.remainingSeconds = Math.round(((float) millisUntilFinished) / 1000.0f);
                        TextHelper.animate(FaceCountdown.this.countdownView);
                        if (captureController != null) {
                            captureController.playCountdownTick(FaceCountdown.this.remainingSeconds + 1);
                        }
                        FaceCountdown.this.countdownView.setText("" + (FaceCountdown.this.remainingSeconds + 1));
                        return;
                    }
                    return;
                }
                // Once running is false, the timer cancels itself on its next tick.
                cancel();
            }

            public void onFinish() {
                if (FaceCountdown.this.running) {
                    // running is checked again inside the runnable because stopCountdown may run
                    // during the 250 ms wait. removeCallbacksAndMessages there also drops this
                    // runnable.
                    FaceCountdown.this.handler.postDelayed(new Runnable() {

                        public final void run() {
                            if (FaceCountdown.this.running) {
                                FaceCountdown.this.cameraView.takePhoto();
                                FaceCountdown.this.stopCountdown();
                            }
                        }
                    }, 250);
                }
            }
        }.start();
    }

    /**
     * Does nothing unless running. 8 is View.GONE, and clearing the handler drops a run that has
     * not started yet and any pending photo.
     */
    public final void stopCountdown() {
        if (this.running) {
            this.countdownView.setText("");
            this.countdownView.setVisibility(View.GONE);
            this.running = false;
            this.handler.removeCallbacksAndMessages(null);
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
        }
    }

    /**
     * Calling it again while a run is pending restarts the one-second wait instead of queueing a
     * second run. It does not cancel a timer that run() already started; run() does that itself
     * when it fires.
     */
    public final void startCountdown() {
        this.running = true;
        this.countdownView.setVisibility(View.VISIBLE);
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, 1000);
    }
}
