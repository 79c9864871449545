/*
 * Dispatches left-panel clicks to Main by comparing the view id with R.c constants, stopping at
 * the first match. A camera switch is reported to GaReporter after switching, and the last id
 * toggles controlsContainer between VISIBLE and GONE.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;

final class MainLeftPanelClickListener implements View.OnClickListener
{
	  final Main main;

	  MainLeftPanelClickListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onClick(View view)
	  {
	    int id = view.getId();
	    if (id == R.c.bb)
	    {
	      this.main.cycleFlashMode();
	      return;
	    }
	    if (id == R.c.aZ)
	    {
	      this.main.switchCamera();
	      GaReporter.getInstance();
	      // getCameraId is read after switchCamera returns, and id 1 is reported as front.
	      GaReporter.reportSwitchCamera(this.main.currentStick, this.main.cameraView.getCameraId() == 1);
	      return;
	    }
	    if (id == R.c.ax)
	    {
	      this.main.openDevicePanel();
	      return;
	    }
	    if (id == R.c.al)
	    {
	      this.main.toggleShutterSound();
	      return;
	    }
	    if (id == R.c.bk)
	    {
	      this.main.openSettings();
	      return;
	    }
	    if (id == R.c.aP)
	    {
	      this.main.showBluetoothDialog();
	      return;
	    }
	    // An id matching none of these constants, or this id while controlsContainer is null, does
	    // nothing.
	    if ((id == R.c.L) && (this.main.controlsContainer != null))
	    {
	      if (this.main.controlsContainer.getVisibility() == View.VISIBLE)
	      {
	        this.main.controlsContainer.setVisibility(View.GONE);
	        return;
	      }
	      this.main.controlsContainer.setVisibility(View.VISIBLE);
	    }
	  }
}
