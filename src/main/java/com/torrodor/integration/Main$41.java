package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class Main$41 implements FaceView.OnCaptureListener {

    Main$41(Main main) {
        this.main = main;
    }

    @Override
    public final void onCaptureStart() {
        // Capture start is ignored without a connected device. Capture end always runs, even if
        // start was skipped.
        if(!this.main.isDeviceConnected()) {
            return;
        }

        Main.showFaceTrackingError(this.main);
    }

    @Override
    public final void onCaptureEnd() {
        Main.dismissFaceTrackingError(this.main);
    }

    final Main main;
}
