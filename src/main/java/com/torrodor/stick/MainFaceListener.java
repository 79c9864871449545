/*
 * Forwards hardware face detections from CameraView to Main.stickFaceView together with the
 * current face-tracking flag, doing nothing while that view is null.
 */
package com.torrodor.stick;

import android.hardware.Camera;

import com.torrodor.camera.CameraView;

final class MainFaceListener implements CameraView.FaceListener
{
	  final Main main;

	  MainFaceListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onFacesDetected(Camera.Face[] faces)
	  {
	    if (this.main.stickFaceView != null)
	      this.main.stickFaceView.onFacesDetected(faces, this.main.isFaceTrackingOn());
	  }
}
