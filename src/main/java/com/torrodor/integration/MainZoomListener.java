/*
 * On each zoom change, reads the camera's current zoom and applies it to whichever of faceView and
 * faceSurfaceView exist, so the face overlays follow the zoom.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class MainZoomListener implements CameraView.ZoomListener {

    MainZoomListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onZoomChanged() {
        if(this.main.faceView != null) {
            this.main.faceView.setZoomIndex(this.main.cameraView.getZoom());
        }
        if(this.main.faceSurfaceView != null) {
            this.main.faceSurfaceView.applyZoom(this.main.cameraView.getZoom());
        }
    }

    final Main main;
}
