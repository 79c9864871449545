package com.torrodor.integration;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

final class MainViewFaceListener implements CameraView.FaceListener {

    MainViewFaceListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFacesDetected(Camera.Face[] faces) {
        // faceView may be null, in which case faces are dropped. Detection counts as enabled
        // while the camera controller is ready.
        if(this.main.faceView != null) {
            this.main.faceView.onFacesDetected(faces, this.main.isCameraActive());
        }

    }

    final Main main;
}
