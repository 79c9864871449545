package com.torrodor.device;

import com.torrodor.ble.GattClient;

/**
 * Dock link dropped after a tap: the dock rows are redrawn on the UI thread without the
 * connecting mark.
 */
final class ScanListDockStateListener implements GattClient.StateListener
{
	  final ScanList scanList;
	  ScanListDockStateListener(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onStateChanged(int state)
	  {
	    this.scanList.runOnUiThread(new Runnable()
	    {
	      @Override
	      public final void run()
	      {
	        if (ScanListDockStateListener.this.scanList.deviceAdapter != null)
	        {
	          ScanListDockStateListener.this.scanList.deviceAdapter.setScanning(false);
	          ScanListDockStateListener.this.scanList.deviceAdapter.notifyDataSetChanged();
	        }
	      }
	    });
	  }
}
