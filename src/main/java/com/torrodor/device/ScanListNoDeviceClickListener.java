package com.torrodor.device;

import android.app.Activity;
import android.view.View;

/**
 * "No device" button: leaves the list with RESULT_OK, so Connect goes on to the camera screen
 * without waiting for a device.
 */
final class ScanListNoDeviceClickListener implements View.OnClickListener
{
	  final ScanList scanList;
	  ScanListNoDeviceClickListener(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onClick(View view)
	  {
	    this.scanList.setResult(Activity.RESULT_OK);
	    this.scanList.finish();
	  }
}
