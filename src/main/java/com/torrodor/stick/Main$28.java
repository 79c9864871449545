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
	    // access$10200 runs before the next preview frame is captured.
	    Main.access$10200(this.main);
	    this.main.cameraView.captureNextFrame();
	  }
}
