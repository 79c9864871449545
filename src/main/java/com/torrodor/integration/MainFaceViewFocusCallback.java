/*
 * Reports FaceView focus events to GaReporter exactly as MainFaceSurfaceFocusCallback does: start
 * sends the single report, end the double, fail the multi, each with the current dock manager.
 */
package com.torrodor.integration;

import com.torrodor.analytics.GaReporter;
import com.torrodor.camera.dock.FocusCallback;

final class MainFaceViewFocusCallback implements FocusCallback {

    MainFaceViewFocusCallback(Main main) {
        this.main = main;
    }

    @Override
    public final void onFocusStart() {
        GaReporter.getInstance();
        GaReporter.reportTakePicAutoSingle(this.main.videoController.getDockManager());
    }

    @Override
    public final void onFocusEnd() {
        GaReporter.getInstance();
        GaReporter.reportTakePicAutoDouble(this.main.videoController.getDockManager());
    }

    @Override
    public final void onFocusFail() {
        GaReporter.getInstance();
        // Failure only gets its own report; no retry or UI change happens here.
        GaReporter.reportTakePicAutoMulti(this.main.videoController.getDockManager());
    }

    final Main main;
}
