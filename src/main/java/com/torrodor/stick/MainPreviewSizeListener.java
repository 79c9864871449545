/*
 * Receives preview size changes from the camera view and passes the new width and height to
 * MainPreviewLayoutTask, which resizes and centers the preview views.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class MainPreviewSizeListener implements CameraView.PreviewSizeListener
{
	  final Main main;

	  MainPreviewSizeListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onSizeChanged(int width, int height)
	  {
	    // Layout changes are posted to the UI thread.
	    this.main.runOnUiThread(new MainPreviewLayoutTask(this, width, height));
	  }
}
