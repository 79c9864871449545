/*
 * Dispatches right-panel clicks to Main by view id, covering the face menu toggle, the shutter,
 * the two shoot modes and the gallery. The shutter stops an active recording, takes a photo when
 * shootMode is 1, and otherwise starts recording once oriented. The photo and video starts and the
 * face toggle are reported to GaReporter.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;

final class MainRightPanelClickListener implements View.OnClickListener
{
	  final Main main;

	  MainRightPanelClickListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onClick(View view)
	  {
	    int id = view.getId();
	    if (id == R.c.av)
	    {
	      this.main.toggleFaceMenu();
	      GaReporter.getInstance();
	      // isSelected is read after toggleFaceMenu, so the report carries the button state the
	      // toggle left.
	      GaReporter.reportFaceTracking(this.main.currentStick, this.main.faceTrackButton.isSelected());
	      return;
	    }
	    if (id == R.c.an)
	    {
	      // Stopping a recording also stops tracking, empties the face menu and deselects its
	      // button before the video is stopped.
	      if (this.main.cameraView.recording)
	      {
	        this.main.stopTracking();
	        this.main.faceMenuLayout.removeAllViews();
	        this.main.faceTrackButton.setSelected(false);
	        this.main.stopVideoRecording();
	        return;
	      }
	      if (this.main.shootMode == 1)
	      {
	        this.main.shootOnUiThread();
	        GaReporter.getInstance();
	        GaReporter.reportTakePic(this.main.currentStick, this.main.cameraView.getCameraId() == 1);
	        return;
	      }
	      this.main.startRecordingWhenOriented();
	      GaReporter.getInstance();
	      GaReporter.reportVideo(this.main.currentStick, this.main.cameraView.getCameraId() == 1);
	      return;
	    }
	    if (id == R.c.aK)
	    {
	      if (this.main.shootMode != 1)
	        this.main.toggleShootMode();
	      return;
	    }
	    // Any id not handled above, including unrelated ones, clears tracking and the face menu
	    // before the gallery and shoot-mode checks.
	    this.main.stopTracking();
	    this.main.faceMenuLayout.removeAllViews();
	    this.main.faceTrackButton.setSelected(false);
	    if (id == R.c.aM)
	      this.main.openGallery();
	    // The shoot mode is toggled only when shootMode is not already 2.
	    if ((id == R.c.bc) && (this.main.shootMode != 2))
	      this.main.toggleShootMode();
	  }
}
