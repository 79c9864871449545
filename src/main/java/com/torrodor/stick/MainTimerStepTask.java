package com.torrodor.stick;

import com.torrodor.analytics.GaReporter;
import com.torrodor.lib.PreferenceStore;

/**
 * Steps stickTimerSec through stickTimerSecList, saves it, and reports only the value left once taps
 * stop for 2 s.
 */
final class MainTimerStepTask implements Runnable
{
	  final Main main;

	  MainTimerStepTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // advance to the next countdown value, wrapping around at the end of the list
	    int index = this.main.stickTimerSecList.indexOf(this.main.stickTimerSec);
	    // A value not in the list gives index -1, so it restarts at 0. Example: [0, 3, 10] at 10
	    // wraps to 0.
	    if (index == -1 + this.main.stickTimerSecList.size())
	      index = 0;
	    else
	      index++;
	    this.main.stickTimerSec = this.main.stickTimerSecList.get(index);
	    this.main.updateTimerIcon();
	    PreferenceStore.setTimerSecNew(this.main, this.main.stickTimerSec);
	    if (this.main.handler != null)
	    {
	      // Cancelling the pending report debounces rapid taps, so only the final value is
	      // reported.
	      if (this.main.countdownReportRunnable != null)
	      {
	        this.main.handler.removeCallbacks(this.main.countdownReportRunnable);
	        this.main.countdownReportRunnable = null;
	      }
	      this.main.countdownReportRunnable = new Runnable()
	      {
	        @Override
	        public final void run()
	        {
	          GaReporter.getInstance();
	          GaReporter.reportStickCountdown(MainTimerStepTask.this.main.currentStick, MainTimerStepTask.this.main.stickTimerSec);
	        }
	      };
	      this.main.handler.postDelayed(this.main.countdownReportRunnable, 2000L);
	    }
	  }
}
