package com.torrodor.integration;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

final class Main$38 implements CameraView.FaceListener {

    Main$38(Main main) {
        this.main = main;
    }

    @Override
    public final void onFacesDetected(Camera.Face[] faces) {
        // Same as Main$35: faces are dropped while faceView is null, otherwise passed with the
        // controller's ready state.
        if(this.main.faceView != null) {
            this.main.faceView.onFacesDetected(faces, this.main.isCameraActive());
        }

    }

    final Main main;
}
