package com.torrodor.integration;

import com.torrodor.camera.FaceSurfaceView;

final class Main$45 implements FaceSurfaceView.OnFaceStateListener {

    Main$45(Main main) {
        this.main = main;
    }

    @Override
    public final void onFaceDisappeared() {
        this.main.auxiliaryManager.cancel();
    }

    @Override
    public final void onFaceAppeared() {
        this.main.auxiliaryManager.show();
    }

    final Main main;
}
