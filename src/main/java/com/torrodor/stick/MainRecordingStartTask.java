/*
 * Starts video recording with profile 1 and records the start time and camera facing. It then
 * restarts Main.timerTask on uiHandler one second later.
 */
package com.torrodor.stick;

final class MainRecordingStartTask implements Runnable
{
	  final Main main;

	  MainRecordingStartTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    this.main.showRecordingTimer();
	    this.main.cameraView.startRecordingWithProfile(1);
	    this.main.startTime = System.currentTimeMillis();
	    this.main.recordingFrontCamera = this.main.isFrontCamera();
	    // Removing the callback first leaves at most one pending timerTask if recording starts
	    // again.
	    this.main.uiHandler.removeCallbacks(this.main.timerTask);
	    this.main.uiHandler.postDelayed(this.main.timerTask, 1000L);
	  }
}
