/*
 * Responds to ThumbController visibility. On show it resets and redraws whichever of stickFaceView
 * and faceSurfaceView exists before controls are enabled.
 */
package com.torrodor.stick;

import com.torrodor.control.ThumbController;

final class MainThumbControlListener implements ThumbController.ControlListener
{
	  final Main main;

	  MainThumbControlListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onHide()
	  {
	    this.main.enableControls();
	  }

	  @Override
	  public final void onShow()
	  {
	    if (this.main.stickFaceView != null)
	    {
	      this.main.stickFaceView.reset();
	      // postInvalidate schedules a redraw and may be called from a non-UI thread.
	      this.main.stickFaceView.postInvalidate();
	    }
	    if (this.main.faceSurfaceView != null)
	    {
	      this.main.faceSurfaceView.reset();
	      this.main.faceSurfaceView.postInvalidate();
	    }
	    // Both show and hide end by enabling controls.
	    this.main.enableControls();
	  }
}
