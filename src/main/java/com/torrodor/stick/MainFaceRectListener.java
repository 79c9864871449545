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
	  public final void onFaceRects(RectPair[] paramArrayOfRectPair)
	  {
	    // Camera id 1 is passed as a flag with the rects.
	    boolean bool = 1 == this.main.cameraView.getCameraId();
	    Rect[] arrayOfRect = new Rect[paramArrayOfRectPair.length];
	    // Only the first rect of each pair is forwarded.
	    for (int i = 0; i < paramArrayOfRectPair.length; i++)
	      arrayOfRect[i] = paramArrayOfRectPair[i].first;
	    if (this.main.faceSurfaceView != null)
	      this.main.faceSurfaceView.updateFaces(arrayOfRect, bool, this.main.isFaceTrackingOn());
	  }

	  @Override
	  public final void onSizeChanged(int paramInt1, int paramInt2)
	  {
	    // Size updates are dropped while faceSurfaceView is null.
	    if (this.main.faceSurfaceView != null)
	      this.main.faceSurfaceView.updateScale(paramInt1, paramInt2);
	  }
}
