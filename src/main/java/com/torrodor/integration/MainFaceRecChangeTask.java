package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class MainFaceRecChangeTask implements Runnable {

    MainFaceRecChangeTask(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // The dialog field is cleared first. Both tracking flags are then set before useSurfaceFaceDetection reads
        // them.
        this.main.faceRecDialog = null;
        CameraView.setFaceTrackingEnabled(this.main, true);
        CameraView.setStickFaceTrackingEnabled(this.main, true);
        Main.useSurfaceFaceDetection(this.main);
    }

    final Main main;
}
