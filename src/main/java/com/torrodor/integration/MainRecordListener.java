package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class MainRecordListener implements CameraView.RecordListener {

    MainRecordListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onRecordFull() {
        // Acts only while recording and outside camera mode 4. It shows a message for 3000 ms, then calls
        // stopCapture.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            this.main.showDialogTimed(null, "空间不足", -1, 3000);
            this.main.stopCapture();
        }

    }

    @Override
    public final void onRecordFailed() {
        // A failure calls stopCapture without showing a message.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            this.main.stopCapture();
        }

    }

    final Main main;
}
