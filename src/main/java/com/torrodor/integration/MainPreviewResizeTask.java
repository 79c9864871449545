package com.torrodor.integration;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class MainPreviewResizeTask implements Runnable {

    MainPreviewResizeTask(final MainPreviewSizeListener this$1, final int newWidth, final int newHeight) {
        this.this$1 = this$1;
        this.newWidth = newWidth;
        this.newHeight = newHeight;
    }

    @Override
    public final void run() {
        // Center both views on the screen at the new size.
        RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams)this.this$1.main.faceSurfaceView.getLayoutParams();
        surfaceParams.width = newWidth;
        surfaceParams.height = newHeight;
        surfaceParams.leftMargin = -(surfaceParams.width - this.this$1.main.displayMetrics.widthPixels) / 2;
        surfaceParams.topMargin = -(surfaceParams.height - this.this$1.main.displayMetrics.heightPixels) / 2;
        this.this$1.main.faceSurfaceView.setLayoutParams(surfaceParams);
        // The cast assumes cameraView sits in an AbsoluteLayout, just as faceSurfaceView above
        // must sit in a RelativeLayout.
        AbsoluteLayout.LayoutParams cameraParams = (AbsoluteLayout.LayoutParams)this.this$1.main.cameraView.getLayoutParams();
        cameraParams.width = newWidth;
        cameraParams.height = newHeight;
        cameraParams.x = -(cameraParams.width - this.this$1.main.displayMetrics.widthPixels) / 2;
        cameraParams.y = -(cameraParams.height - this.this$1.main.displayMetrics.heightPixels) / 2;
        this.this$1.main.cameraView.setLayoutParams(cameraParams);
    }

    final int newWidth;
    final int newHeight;
    final MainPreviewSizeListener this$1;
}
