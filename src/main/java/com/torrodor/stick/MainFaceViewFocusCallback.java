/*
 * Forwards each focus event to a static GaReporter report tagged with Main's currentStick; it
 * keeps no state besides the Main reference.
 */
package com.torrodor.stick;

import com.torrodor.analytics.GaReporter;
import com.torrodor.camera.dock.FocusCallback;

/**
 * Maps focus events to reports: start to single, end to double, fail to multi.
 */
final class MainFaceViewFocusCallback implements FocusCallback
{
	  final Main main;

	  MainFaceViewFocusCallback(Main main)
	  {
	    this.main = main;
	  }

	  /**
	   * currentStick is read at each event, so a stick change between events shows up in later
	   * reports.
	   */
	  @Override
	  public final void onFocusEnd()
	  {
	    GaReporter.getInstance();
	    GaReporter.reportTakePicAutoDouble(this.main.currentStick);
	  }

	  @Override
	  public final void onFocusFail()
	  {
	    GaReporter.getInstance();
	    GaReporter.reportTakePicAutoMulti(this.main.currentStick);
	  }

	  @Override
	  public final void onFocusStart()
	  {
	    GaReporter.getInstance();
	    GaReporter.reportTakePicAutoSingle(this.main.currentStick);
	  }
}
