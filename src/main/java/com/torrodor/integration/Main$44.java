package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class Main$44 implements CameraView.PreviewSizeListener {

    Main$44(Main main) {
        this.main = main;
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight) {
        // The layout change is posted to the UI thread, so this callback may come from any thread.
        this.main.runOnUiThread(new Main$44$1(this, newWidth, newHeight));
    }

    final Main main;
}
