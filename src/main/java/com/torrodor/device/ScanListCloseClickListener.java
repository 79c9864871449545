package com.torrodor.device;

import android.view.View;

/**
 * Close button: leaves the list with the result set so far.
 */
final class ScanListCloseClickListener implements View.OnClickListener
{
	  final ScanList scanList;
	  ScanListCloseClickListener(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onClick(View view)
	  {
	    this.scanList.finish();
	  }
}
