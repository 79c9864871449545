/*
 * Plays the countdown shutter sound and, when the camera reports id 0, also starts a camera task,
 * with the sound and the task each on a new thread. Each playCountdown call first refreshes
 * shutterMuted from PreferenceStore, and the Runnables read that field when they run, so the mute
 * state used is the one stored at the latest call. For any other camera id the sound plays on the
 * caller's thread and no camera task starts.
 */
package com.torrodor.capture;

import android.content.Context;

import com.torrodor.camera.CameraView;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.util.SoundPlayer;

/**
 * Starts the shutter sound and, for camera id 0, a camera task. The sound plays only while
 * shutterMuted, the stored shutter mute flag, is false.
 */
public final class CaptureController {
    private Context context;
    private CameraView camera;
    private SoundPlayer soundPlayer;
    /**
     * Starts false, so a Runnable run before the first playCountdown call is not muted.
     */
    private boolean shutterMuted;

    public CaptureController(Context context, SoundPlayer soundPlayer, CameraView camera) {
        this.context = context;
        this.soundPlayer = soundPlayer;
        this.camera = camera;
    }

    public final void playCountdownTick(int seconds) {
        // Written before any thread starts; Thread.start makes this write visible to the new
        // threads that read it.
        shutterMuted = PreferenceStore.isShutterMuted(this.context);
        if(this.camera.getCameraId() == 0) {
            // For example, 5 starts immediateSound and torchPulseTask and returns; 2 starts the
            // same pair in the else branch below; 1, 0 or a negative count starts refocusTask.
            if(seconds > 3){
                (new Thread(this.immediateSound)).start();
                (new Thread(this.camera.torchPulseTask)).start();
                return;
            }

            // A count of 1 or less starts refocusTask. Any count above 1 starts
            // torchPulseTask, which the branch above already covers for values over 3.
            if(seconds <= 1) {
                (new Thread(this.immediateSound)).start();
                (new Thread(this.camera.refocusTask)).start();
            }  else {
                (new Thread(this.immediateSound)).start();
                (new Thread(this.camera.torchPulseTask)).start();
            }
        } else {
            SoundPlayer player = this.soundPlayer;
            if (player != null && !this.shutterMuted) {
                // Sound id 2 plays only if the SoundPlayer had id 2 loaded through loadSound;
                // otherwise playSound does nothing.
                player.playSound(2);
            }
        }
    }

    /**
     * Follows the same sound rules as playCountdownTick but never starts a camera task.
     */
    public final void playCountdownSound(int seconds) {
        shutterMuted = PreferenceStore.isShutterMuted(this.context);
        if(this.camera.getCameraId() == 0) {
            if(seconds > 3){
                (new Thread(this.immediateSound)).start();
                return;
            }

            if(seconds <= 1) {
                (new Thread(this.immediateSound)).start();
            }  else {
                (new Thread(this.immediateSound)).start();
            }
        } else {
            SoundPlayer player = this.soundPlayer;
            if (player != null && !this.shutterMuted) {
                player.playSound(2);
            }
        }
    }

    /**
     * Plays sound 2, sleeps 450 ms on the running thread, then plays it again, checking the mute
     * flag before each play; an interrupt during the sleep skips the second sound.
     */
    public volatile Runnable delayedSound = new Runnable() {
        @Override
        public final void run() {
            try {
                if (CaptureController.this.soundPlayer != null && !CaptureController.this.shutterMuted) {
                    CaptureController.this.soundPlayer.playSound(2);
                }
                Thread.sleep(450L);
                if (CaptureController.this.soundPlayer != null && !CaptureController.this.shutterMuted) {
                    CaptureController.this.soundPlayer.playSound(2);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    };
    public volatile Runnable immediateSound = new Runnable() {
        @Override
        public final void run() {
            if (CaptureController.this.soundPlayer != null && !CaptureController.this.shutterMuted) {
                CaptureController.this.soundPlayer.playSound(2);
            }

        }
    };
}
