/*
 * A Runnable that reports the current stick and flash mode to GaReporter whenever a handler or
 * thread runs it.
 */
package com.torrodor.stick;

import com.torrodor.analytics.GaReporter;

final class MainFlashReportTask implements Runnable
{
	  final Main main;

	  MainFlashReportTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    GaReporter.getInstance();
	    // Reads flashMode when run, not when posted.
	    GaReporter.reportFlash(this.main.currentStick, this.main.flashMode);
	  }
}
