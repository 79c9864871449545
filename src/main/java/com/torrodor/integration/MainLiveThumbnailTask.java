package com.torrodor.integration;

final class MainLiveThumbnailTask implements Runnable {

    MainLiveThumbnailTask(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // This one-shot flag makes onPreviewJpeg route the next frame to processPictureAsync and then
        // clear the flag.
        this.main.liveThumbnailPending = true;
        this.main.cameraView.captureNextFrame();
    }

    final Main main;
}
