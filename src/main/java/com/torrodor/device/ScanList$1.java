package com.torrodor.device;

import android.view.View;

/**
 * Close button: leaves the list with the result set so far.
 */
final class ScanList$1 implements View.OnClickListener
{
	  final ScanList scanList;
	  ScanList$1(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onClick(View paramView)
	  {
	    this.scanList.finish();
	  }
}
