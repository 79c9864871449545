package com.torrodor.stick;

final class MainFrameCaptureTask implements Runnable
{
	  final Main main;

	  MainFrameCaptureTask(Main main)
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
