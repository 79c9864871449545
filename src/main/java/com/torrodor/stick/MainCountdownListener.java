/*
 * Mirrors CameraKeyController countdown events onto Main.statusText. Start shows the configured
 * stickTimerSec, and each tick plays the countdown cue and shows the remaining second. The end
 * animates the countdown image before the text is cleared.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.CameraKeyController;

final class MainCountdownListener implements CameraKeyController.CountdownListener
{
	  final Main main;

	  MainCountdownListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onCountdownEnd()
	  {
	    // End clears the status text and hides it.
	    this.main.animateCountdownImage();
	    this.main.statusText.setText("");
	    this.main.statusText.setVisibility(View.GONE);
	  }

	  @Override
	  public final void onCountdownStart()
	  {
	    this.main.statusText.setText(String.valueOf(this.main.stickTimerSec));
	    this.main.statusText.setVisibility(View.VISIBLE);
	  }

	  @Override
	  public final void onCountdownTick(final int second)
	  {
	    // Tick work is posted with runOnUiThread because it touches views. playCountdown still
	    // runs at second 0, but the text changes only for positive values, so the last number
	    // stays until onCountdownEnd clears it.
	    this.main.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run()
	      {
	        MainCountdownListener.this.main.playCountdown(MainCountdownListener.this.main.statusText, second);
	        if (second > 0)
	          MainCountdownListener.this.main.statusText.setText(String.valueOf(second));
	      }
	    });
	  }
}
