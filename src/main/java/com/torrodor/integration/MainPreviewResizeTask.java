/*
 * Applies the width and height handed in at construction to faceSurfaceView and cameraView, giving
 * both identical offsets so the face surface keeps lining up with the camera preview.
 */
package com.torrodor.integration;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class MainPreviewResizeTask implements Runnable {

    /**
     * Only stores the values; nothing is read from the listener until run.
     */
    MainPreviewResizeTask(final MainPreviewSizeListener listener, final int newWidth, final int newHeight) {
        this.listener = listener;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }

    @Override
    public final void run() {
        // Center both views on the screen at the new size.
        RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams)this.listener.main.faceSurfaceView.getLayoutParams();
        surfaceParams.width = newWidth;
        surfaceParams.height = newHeight;
        // Example: a 1920-wide view on a 1080-wide screen gives -(1920 - 1080) / 2 = -420,
        // cropping 420 px on each side; a view smaller than the screen gets a positive margin.
        surfaceParams.leftMargin = -(surfaceParams.width - this.listener.main.displayMetrics.widthPixels) / 2;
        surfaceParams.topMargin = -(surfaceParams.height - this.listener.main.displayMetrics.heightPixels) / 2;
        this.listener.main.faceSurfaceView.setLayoutParams(surfaceParams);
        // The cast assumes cameraView sits in an AbsoluteLayout, just as faceSurfaceView above
        // must sit in a RelativeLayout.
        AbsoluteLayout.LayoutParams cameraParams = (AbsoluteLayout.LayoutParams)this.listener.main.cameraView.getLayoutParams();
        cameraParams.width = newWidth;
        cameraParams.height = newHeight;
        // AbsoluteLayout positions by x and y instead of margins, using the same arithmetic as
        // above.
        cameraParams.x = -(cameraParams.width - this.listener.main.displayMetrics.widthPixels) / 2;
        cameraParams.y = -(cameraParams.height - this.listener.main.displayMetrics.heightPixels) / 2;
        this.listener.main.cameraView.setLayoutParams(cameraParams);
    }

    final int newWidth;
    final int newHeight;
    final MainPreviewSizeListener listener;
}
