package com.torrodor.stick;

import com.torrodor.analytics.GaReporter;

final class Main$25 implements Runnable
{
	  final Main main;

	  Main$25(Main main)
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
