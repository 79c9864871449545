package com.torrodor.stick;

final class MainRecordingControlsTask implements Runnable
{
	  final Main main;

	  MainRecordingControlsTask(Main main)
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
