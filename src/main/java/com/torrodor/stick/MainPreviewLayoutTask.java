/*
 * Resizes faceSurfaceView and cameraView to a new preview size and offsets both so the preview
 * stays centred on the default display. When the preview is larger than the screen, it is cropped
 * evenly on each side. The task reaches Main through the MainPreviewSizeListener it is given.
 */
package com.torrodor.stick;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class MainPreviewLayoutTask implements Runnable
{
	  final MainPreviewSizeListener listener;
	  final int width;
	  final int height;

	  MainPreviewLayoutTask(MainPreviewSizeListener listener, int width, int height)
	  {
	    this.listener = listener;
	    this.width = width;
	    this.height = height;
	  }

	  @Override
	  public final void run()
	  {
	    // center both views on screen at the new preview size
	    RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams)this.listener.main.faceSurfaceView.getLayoutParams();
	    surfaceParams.width = this.width;
	    surfaceParams.height = this.height;
	    // Each offset is minus half the overflow: a 1440x2560 preview on a 1080x1920 display gives
	    // leftMargin -180 and topMargin -320. A 960-wide preview gives a positive leftMargin of
	    // 60.
	    surfaceParams.leftMargin = (-(surfaceParams.width - this.listener.main.defDisplayMetrics.widthPixels) / 2);
	    surfaceParams.topMargin = (-(surfaceParams.height - this.listener.main.defDisplayMetrics.heightPixels) / 2);
	    this.listener.main.faceSurfaceView.setLayoutParams(surfaceParams);
	    // The camera view uses AbsoluteLayout params, so the same offsets are applied through x
	    // and y instead of margins. The casts require these parent layout types.
	    AbsoluteLayout.LayoutParams cameraParams = (AbsoluteLayout.LayoutParams)this.listener.main.cameraView.getLayoutParams();
	    cameraParams.width = this.width;
	    cameraParams.height = this.height;
	    cameraParams.x = (-(cameraParams.width - this.listener.main.defDisplayMetrics.widthPixels) / 2);
	    cameraParams.y = (-(cameraParams.height - this.listener.main.defDisplayMetrics.heightPixels) / 2);
	    this.listener.main.cameraView.setLayoutParams(cameraParams);
	  }
}
