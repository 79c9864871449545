/*
 * Runnable that resets Main.faceTracker when run, doing nothing while the tracker is still null.
 */
package com.torrodor.stick;

final class MainFaceTrackerResetTask implements Runnable
{
	  final Main main;

	  MainFaceTrackerResetTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    if (this.main.faceTracker != null)
	      this.main.faceTracker.reset();
	  }
}
