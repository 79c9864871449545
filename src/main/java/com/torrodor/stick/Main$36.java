package com.torrodor.stick;

final class Main$36 implements Runnable
{
	  final Main main;

	  Main$36(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // Runnable wrapper so showRecordingControls can be posted or delayed.
	    this.main.showRecordingControls();
	  }
}
