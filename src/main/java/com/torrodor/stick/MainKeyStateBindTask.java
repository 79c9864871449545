package com.torrodor.stick;

final class MainKeyStateBindTask implements Runnable
{
	  final Main main;

	  MainKeyStateBindTask(Main main)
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
