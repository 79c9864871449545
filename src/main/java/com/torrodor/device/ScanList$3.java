package com.torrodor.device;

import com.torrodor.ble.GattClient;

/**
 * Dock link dropped after a tap: the dock rows are redrawn on the UI thread without the
 * connecting mark.
 */
final class ScanList$3 implements GattClient.StateListener
{
	  final ScanList scanList;
	  ScanList$3(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onStateChanged(int paramInt)
	  {
	    this.scanList.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run()
	      {
	        if (ScanList$3.this.scanList.deviceAdapter != null)
	        {
	          ScanList$3.this.scanList.deviceAdapter.setScanning(false);
	          ScanList$3.this.scanList.deviceAdapter.notifyDataSetChanged();
	        }
	      }
	    });
	  }
}
