/*
 * Feeds face rectangles and preview size changes from CameraView to Main.faceSurfaceView, skipping
 * both while that view is null.
 */
package com.torrodor.stick;

import android.graphics.Rect;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.dock.RectPair;

final class MainFaceRectListener implements CameraView.FaceRectListener
{
	  final Main main;

	  MainFaceRectListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onFaceRects(RectPair[] rectPairs)
	  {
	    // Camera id 1 is treated as front-facing, the same id that disables the flash on camera
	    // ready.
	    boolean isFront = 1 == this.main.cameraView.getCameraId();
	    Rect[] rects = new Rect[rectPairs.length];
	    // Only the first rect of each pair is kept, and an empty pair array yields an empty rect
	    // array.
	    for (int i = 0; i < rectPairs.length; i++)
	      rects[i] = rectPairs[i].first;
	    if (this.main.faceSurfaceView != null)
	      this.main.faceSurfaceView.updateFaces(rects, isFront, this.main.isFaceTrackingOn());
	  }

	  @Override
	  public final void onSizeChanged(int width, int height)
	  {
	    if (this.main.faceSurfaceView != null)
	      this.main.faceSurfaceView.updateScale(width, height);
	  }
}
