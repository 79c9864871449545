/*
 * Hides the face dialog and turns on both face-tracking settings in CameraView for Main. It then
 * switches Main to the surface view.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class MainSurfaceSwitchTask implements Runnable
{
	  final Main main;

	  MainSurfaceSwitchTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    this.main.hideFaceDialog();
	    CameraView.setFaceTrackingEnabled(this.main, true);
	    CameraView.setStickFaceTrackingEnabled(this.main, true);
	    this.main.switchToSurface();
	  }
}
