/*
 * Shows the face-tracking error when a face-view capture starts while a device is connected. It
 * dismisses the error when the capture ends, whether or not a device is connected.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class MainFaceViewCaptureListener implements FaceView.OnCaptureListener {

    MainFaceViewCaptureListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onCaptureStart() {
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
