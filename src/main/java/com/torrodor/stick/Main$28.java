package com.torrodor.stick;

final class Main$28 implements Runnable
{
	  final Main main;

	  Main$28(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // The countdown image is animated before the next preview frame is captured.
	    this.main.animateCountdownImage();
	    this.main.cameraView.captureNextFrame();
	  }
}
