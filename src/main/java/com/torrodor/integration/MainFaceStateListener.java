/*
 * Chooses which face-detection path Main uses each time the camera reports a detection change.
 * When face-mode choice and face tracking are both on, surface detection is always chosen.
 * Otherwise a true flag selects view detection. A false flag selects surface detection or an
 * unsupported notice, depending on AppConfig.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AppConfig;
import com.torrodor.camera.CameraView;

final class MainFaceStateListener implements CameraView.FaceStateListener {

    MainFaceStateListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFaceDetectionChanged(boolean detected) {
        AppConfig.getInstance();
        // This check runs before the detected flag is looked at, so it overrides a true or false
        // report.
        if(AppConfig.isFaceModeChoice() && CameraView.isFaceTrackingEnabled(this.main)) {
            Main.useSurfaceFaceDetection(this.main);
        } else if(detected) {
            // useViewFaceDetection runs only while faceView is gone (visibility 8).
            if(this.main.faceView.getVisibility() == View.GONE) {
                Main.useViewFaceDetection(this.main);
            }
        } else {
            AppConfig.getInstance();
            if(AppConfig.isStartSWFaceTrackingAuto()) {
                Main.useSurfaceFaceDetection(this.main);
            } else {
                Main.showFaceRecognitionUnsupported(this.main);
            }
        }
    }

    final Main main;
}
