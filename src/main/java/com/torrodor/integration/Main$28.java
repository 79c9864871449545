package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class Main$28 implements CameraView.RecordListener {

    Main$28(Main main) {
        this.main = main;
    }

    @Override
    public final void onRecordFull() {
        // Acts only while recording and outside camera mode 4. It shows a 3000 message, then calls
        // access$11200.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            Main.access$8800(this.main, null, "空间不足", 3000);
            Main.access$11200(this.main);
        }

    }

    @Override
    public final void onRecordFailed() {
        // A failure calls access$11200 without showing a message.
        if(this.main.cameraView != null && this.main.cameraView.recording && this.main.cameraMode != 4) {
            Main.access$11200(this.main);
        }

    }

    final Main main;
}
