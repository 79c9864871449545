package com.torrodor.device;

import com.torrodor.ble.GattClient;

/**
 * Link state change after a tap on a remote row: the remote rows are redrawn on the UI thread
 * without the connecting mark.
 */
final class ScanList$5 implements GattClient.StateListener
{
	  final ScanList scanList;
	  ScanList$5(ScanList scanList)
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
	        if (ScanList$5.this.scanList.remoteAdapter != null)
	        {
	          ScanList$5.this.scanList.remoteAdapter.setScanning(false);
	          ScanList$5.this.scanList.remoteAdapter.notifyDataSetChanged();
	        }
	      }
	    });
	  }
}
