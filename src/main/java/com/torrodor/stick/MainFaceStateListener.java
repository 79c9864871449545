package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AppConfig;
import com.torrodor.camera.CameraView;

final class MainFaceStateListener implements CameraView.FaceStateListener
{
	  final Main main;

	  MainFaceStateListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onFaceDetectionChanged(boolean enabled)
	  {
	    AppConfig.getInstance();
	    // This config plus stick tracking always switches to the surface, whatever the detection
	    // flag.
	    if ((AppConfig.isFaceModeChoice()) && (CameraView.isStickFaceTrackingEnabled(this.main)))
	    {
	      this.main.switchToSurface();
	      return;
	    }
	    // Detection off: auto software tracking switches to the surface; otherwise the face-detection notice
	    // runs.
	    if (!enabled)
	    {
	      AppConfig.getInstance();
	      if (AppConfig.isStartSWFaceTrackingAuto())
	      {
	        this.main.switchToSurface();
	        return;
	      }
	      this.main.showFaceNotSupportedOnUiThread();
	      return;
	    }
	    // Detection on switches back to the face view only while stickFaceView is GONE (8).
	    if (this.main.stickFaceView.getVisibility() == View.GONE)
	      this.main.switchToFaceView();
	  }
}
