/*
 * Turns a click on the face-tracking button into a toggle in Main and a report of the button's new
 * selected state for the current stick.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.GaReporter;

final class MainFaceTrackClickListener implements View.OnClickListener
{
	  final Main main;

	  MainFaceTrackClickListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onClick(View view)
	  {
	    // The button's selected state is read after toggleFaceTrack runs.
	    this.main.toggleFaceTrack();
	    GaReporter.getInstance();
	    GaReporter.reportVideoFaceTracking(this.main.currentStick, view.isSelected());
	  }
}
