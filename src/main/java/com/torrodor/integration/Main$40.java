package com.torrodor.integration;

import com.torrodor.camera.FaceView;

final class Main$40 implements FaceView.OnFaceStateListener {

    Main$40(Main main) {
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
