package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class Main$32 implements Runnable {

    Main$32(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // access$11300 runs first. Both tracking flags are then set before useSurfaceFaceDetection reads
        // them.
        Main.access$11300(this.main);
        CameraView.setFaceTrackingEnabled(this.main, true);
        CameraView.setStickFaceTrackingEnabled(this.main, true);
        Main.useSurfaceFaceDetection(this.main);
    }

    final Main main;
}
