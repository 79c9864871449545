/*
 * Feeds face rectangles from the camera to faceSurfaceView. Each frame's RectPairs are reduced to
 * their first rects and tagged with whether the camera is front-facing. They are passed on,
 * together with the controller's ready state, only while the surface view exists.
 */
package com.torrodor.integration;

import android.graphics.Rect;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.dock.RectPair;

final class MainFaceRectListener implements CameraView.FaceRectListener {

    MainFaceRectListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFaceRects(RectPair[] pairs) {
        // A camera id of 1 counts as the front camera, and any other id clears the flag.
        boolean frontCamera = true;
        if(1 != this.main.cameraView.getCameraId()) {
            frontCamera = false;
        }

        Rect[] rects = new Rect[pairs.length];
        for(int i = 0; i < pairs.length; ++i) {
            rects[i] = pairs[i].first;
        }

        if(this.main.faceSurfaceView != null) {
            this.main.faceSurfaceView.onFrame(rects, frontCamera, this.main.isCameraActive());
        }

    }

    @Override
    public final void onSizeChanged(int width, int height) {
        if(this.main.faceSurfaceView != null) {
            this.main.faceSurfaceView.onSurfaceChanged(width, height);
        }

    }

    final Main main;
}
