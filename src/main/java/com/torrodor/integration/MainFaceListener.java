package com.torrodor.integration;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

final class MainFaceListener implements CameraView.FaceListener {

    MainFaceListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFacesDetected(Camera.Face[] faces) {
        // Same as MainViewFaceListener: faces are dropped while faceView is null, otherwise passed with the
        // controller's ready state.
        if(this.main.faceView != null) {
            this.main.faceView.onFacesDetected(faces, this.main.isCameraActive());
        }

    }

    final Main main;
}
