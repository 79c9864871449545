package com.torrodor.stick;

final class MainCaptureBindTask implements Runnable
{
	  final Main main;

	  MainCaptureBindTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // The countdown image is animated only for a zero countdown; the key state listener is always bound.
	    if (this.main.stickTimerSec == 0)
	      this.main.animateCountdownImage();
	    this.main.bindKeyStateListener();
	  }
}
