package com.torrodor.stick;

import com.torrodor.camera.CameraKeyController;

final class Main$2 implements CameraKeyController.CountdownListener
{
	  final Main main;

	  Main$2(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onCountdownEnd()
	  {
	    // End clears the status text and hides it; 8 is View.GONE.
	    Main.access$12400();
	    Main.access$10200(this.main);
	    this.main.statusText.setText("");
	    this.main.statusText.setVisibility(8);
	  }

	  @Override
	  public final void onCountdownStart()
	  {
	    this.main.statusText.setText(String.valueOf(this.main.countdownSeconds));
	    this.main.statusText.setVisibility(0);
	  }

	  @Override
	  public final void onCountdownTick(final int paramInt)
	  {
	    // Ticks are posted to the UI thread before the view is touched.
	    this.main.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run()
	      {
	        Main.access$10300(Main$2.this.main, Main$2.this.main.statusText, paramInt);
	        // Zero never replaces the text shown.
	        if (paramInt > 0)
	          Main$2.this.main.statusText.setText(String.valueOf(paramInt));
	      }
	    });
	  }
}
