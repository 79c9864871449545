package com.torrodor.integration;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Shows a saved video's thumbnail on the gallery image. Posted to the UI thread by saveVideo.
 */
final class ThumbnailUpdateTask implements Runnable {
    final Main main;
    final Bitmap bitmap;

    @Override
    public final void run() {
        // A null bitmap (no thumbnail decoded) leaves the image as it was.
        if (bitmap != null && main.imageView != null) {
            main.imageView.setImageBitmap(bitmap);
            main.imageView.setVisibility(View.VISIBLE);
        }
    }

    ThumbnailUpdateTask(Main main, Bitmap bitmap) {
        this.main = main;
        this.bitmap = bitmap;
    }
}
