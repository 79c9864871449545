/*
 * Marks the CameraView focus result as success or failure and stamps the time, which starts
 * onDraw's one-second hide.
 */
package com.galnovio.graphlibray.view;

import android.hardware.Camera;

final class FocusCallback implements Camera.AutoFocusCallback {
    final CameraView cameraView;

    FocusCallback(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * Runs on the camera's callback thread and only updates fields that onDraw reads.
     */
    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        this.cameraView.focusTimeMs = System.currentTimeMillis();
        if (success) {
            this.cameraView.focusState = 1;
        } else {
            this.cameraView.focusState = 2;
        }
    }
}
