/*
 * Routes CameraView's capture events to Main. A ready camera schedules the control refresh and may
 * start a pending live; preview frames and photos are saved in the background; saved videos are
 * stored and reported to analytics. Photo and video saves then ask the video controller for a dock
 * sync.
 */
package com.torrodor.integration;

import com.torrodor.analytics.GaReporter;
import com.torrodor.camera.CameraView;

final class MainCaptureListener implements CameraView.CaptureListener {

    MainCaptureListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onCameraReady() {
        // A ready event that arrives while Main is finishing is ignored, so neither the refresh
        // nor a pending live starts.
        if(!this.main.isFinishing()) {
            this.main.delayHandler.post(new MainCameraReadyTask(this));
            // Each pending-live flag is cleared before its live starts, so it fires once. If both
            // flags are set, only the Facebook one is handled on this call.
            if(this.main.isFacebookLive) {
                this.main.isFacebookLive = false;
                this.main.startBroadcastLive();
            } else if(this.main.isYouTubeLive) {
                this.main.isYouTubeLive = false;
                this.main.startYoutubeLive();
            }
        }

    }

    @Override
    public final void onPreviewJpeg(byte[] data) {
        // A one-shot flag set by MainLiveThumbnailTask sends this frame to processPictureAsync. Other frames take the
        // normal path.
        if(this.main.liveThumbnailPending) {
            this.main.liveThumbnailPending = false;
            Main.processPictureAsync(this.main, data);
        } else {
            Main.stopIconAnimation(this.main);
            Main.savePictureAsync(this.main, data, true);
        }
    }

    @Override
    public final void onPhotoCaptured(byte[] data) {
        // Photos pass false here, while preview frames pass true.
        Main.savePictureAsync(this.main, data, false);
        this.main.videoController.requestDockSync();
    }

    @Override
    public final void onVideoSaved(String path, String name) {
        // The duration saved with the video is the same elapsedMillis that is reported below.
        Main.saveVideo(this.main, path, name, this.main.elapsedMillis);
        // The save counts as regular when recordSpeed is 1 and as fast otherwise. Example: 2999 ms
        // is reported as 2 s, because the division truncates.
        if(this.main.recordSpeed == 1) {
            GaReporter.getInstance();
            GaReporter.reportVideoSave(this.main.videoController.getDockManager(), this.main.startedOnFrontCamera, (int)(this.main.elapsedMillis / 1000L));
        } else {
            GaReporter.getInstance();
            GaReporter.reportVideoFastSave(this.main.videoController.getDockManager(), this.main.recordSpeed, (int)(this.main.elapsedMillis / 1000L));
        }

        this.main.videoController.requestDockSync();
    }

    final Main main;
}
