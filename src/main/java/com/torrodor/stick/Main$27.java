package com.torrodor.stick;

final class Main$27 implements Runnable
{
	  final Main main;

	  Main$27(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // The countdown image is animated only for a zero countdown; the capture listener is always bound.
	    if (this.main.stickTimerSec == 0)
	      this.main.animateCountdownImage();
	    this.main.bindCaptureListener();
	  }
}
