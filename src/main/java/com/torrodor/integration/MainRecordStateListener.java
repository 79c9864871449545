package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class MainRecordStateListener implements CameraView.RecordStateListener {

    MainRecordStateListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onRecordTick() {
        // Same guard as onRecordFull: recording, and camera mode not 4. Every qualifying tick
        // shows the message and calls stopCapture.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            this.main.showDialogTimed(null, "空间不足", -1, 3000);
            this.main.stopCapture();
        }

    }

    @Override
    public final void onRecordError() {
        // An error calls stopCapture without a message.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            this.main.stopCapture();
        }

    }

    final Main main;
}
