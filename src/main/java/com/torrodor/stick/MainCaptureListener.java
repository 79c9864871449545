/*
 * Relays CameraView events to Main. On readiness it sets the flash button state by camera id.
 * Captured photos and preview JPEG frames both go to Main.savePicture, with a show flag of true
 * and false respectively. A saved video's paths and Main.elapsedTime go to saveVideo, and the clip
 * is then reported to GaReporter.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.GaReporter;
import com.torrodor.camera.CameraView;

final class MainCaptureListener implements CameraView.CaptureListener
{
	  final Main main;

	  MainCaptureListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onCameraReady()
	  {
	    // Camera id 1 gets flash disabled and dimmed to 0.2 alpha; any other id restores enabled,
	    // opaque and visible.
	    if (this.main.cameraView.getCameraId() == 1)
	    {
	      this.main.flashButton.setEnabled(false);
	      this.main.flashButton.setAlpha(0.2F);
	      Main.hideView(this.main.flashButton);
	      // The return keeps the enabled and visible branch below from undoing the hide.
	      return;
	    }
	    this.main.flashButton.setEnabled(true);
	    this.main.flashButton.setAlpha(1.0F);
	    this.main.flashButton.setVisibility(View.VISIBLE);
	  }

	  @Override
	  public final void onPhotoCaptured(byte[] data)
	  {
	    this.main.savePicture(data, true);
	  }

	  @Override
	  public final void onPreviewJpeg(byte[] data)
	  {
	    this.main.savePicture(data, false);
	  }

	  @Override
	  public final void onVideoSaved(String videoPath, String iconPath)
	  {
	    this.main.saveVideo(videoPath, iconPath, this.main.elapsedTime);
	    GaReporter.getInstance();
	    // Long division truncates before the int cast, so an elapsedTime of 12750 reports 12.
	    GaReporter.reportVideoSave(this.main.currentStick, this.main.recordingFrontCamera, (int)(this.main.elapsedTime / 1000L));
	  }
}
