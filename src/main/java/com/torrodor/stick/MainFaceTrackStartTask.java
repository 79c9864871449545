/*
 * Runnable wrapper that calls Main.startFaceTrack when run, so the call can be posted.
 */
package com.torrodor.stick;

final class MainFaceTrackStartTask implements Runnable
{
	  final Main main;

	  MainFaceTrackStartTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    this.main.startFaceTrack();
	  }
}
