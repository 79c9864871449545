package com.torrodor.stick;

final class Main$22 implements Runnable
{
	  final Main main;

	  Main$22(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // Skips the reset while faceTracker is null.
	    if (this.main.faceTracker != null)
	      this.main.faceTracker.reset();
	  }
}
