/*
 * Relays FaceSurfaceView face events to main's auxiliaryManager, showing it when a face is found
 * and cancelling it when the face is lost.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceSurfaceView;

final class MainFaceSurfaceListener implements FaceSurfaceView.FaceListener {

    MainFaceSurfaceListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFaceLost() {
        this.main.auxiliaryManager.cancel();
    }

    @Override
    public final void onFaceFound() {
        this.main.auxiliaryManager.show();
    }

    final Main main;
}
