package com.torrodor.stick;

import com.torrodor.analytics.AppConfig;
import com.torrodor.gesture.SwipeGestureListener;

final class MainSwipeListener implements SwipeGestureListener.SwipeListener
{
	  final Main main;

	  MainSwipeListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onLongPressed()
	  {
	    AppConfig.getInstance();
	    // Long press shows the thumb layout only with custom stick tracking and no recording.
	    if ((AppConfig.isStickFaceTrackingCustom()) && (!this.main.cameraView.recording))
	      this.main.showThumbLayout();
	  }

	  @Override
	  public final void onSwipeDown()
	  {
	    // All swipes are ignored while recording.
	    if (this.main.cameraView.recording)
	      return;
	    // Down toggles the shoot mode unless shootMode is 2; up does so unless shootMode is 1.
	    if (this.main.shootMode != 2)
	      this.main.toggleShootMode();
	  }

	  @Override
	  public final void onSwipeUp()
	  {
	    if (this.main.cameraView.recording)
	      return;
	    if (this.main.shootMode != 1)
	      this.main.toggleShootMode();
	  }
}
