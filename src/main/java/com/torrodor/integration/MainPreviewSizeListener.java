/*
 * Moves preview size changes onto the UI thread by posting a MainPreviewResizeTask with the new
 * width and height.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class MainPreviewSizeListener implements CameraView.PreviewSizeListener {

    MainPreviewSizeListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight) {
        this.main.runOnUiThread(new MainPreviewResizeTask(this, newWidth, newHeight));
    }

    final Main main;
}
