/*
 * Mirrors MainFaceSurfaceListener for FaceView: an appearing face shows main's auxiliaryManager
 * and a disappearing face cancels it, touching no other state.
 */
package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class MainFaceViewStateListener implements FaceView.OnFaceStateListener {

    MainFaceViewStateListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onFaceAppeared() {
        this.main.auxiliaryManager.show();
    }

    @Override
    public final void onFaceDisappeared() {
        this.main.auxiliaryManager.cancel();
    }

    final Main main;
}
