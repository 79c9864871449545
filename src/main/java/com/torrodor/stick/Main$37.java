package com.torrodor.stick;

final class Main$37 implements Runnable
{
	  final Main main;

	  Main$37(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // startTime is set right after recording starts, so elapsed time counts from then.
	    Main.access$11900(this.main);
	    this.main.cameraView.startRecordingWithProfile(1);
	    this.main.startTime = System.currentTimeMillis();
	    this.main.isRecording = Main.access$9300(this.main);
	    // Removing timerTask before posting keeps a single tick chain; the first tick comes after
	    // 1 s.
	    this.main.uiHandler.removeCallbacks(this.main.timerTask);
	    this.main.uiHandler.postDelayed(this.main.timerTask, 1000L);
	  }
}
