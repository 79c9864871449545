package com.torrodor.device;

import com.torrodor.ble.GattClient;

/**
 * Link state change after a tap on a remote row: the remote rows are redrawn on the UI thread
 * without the connecting mark.
 */
final class ScanListRemoteStateListener implements GattClient.StateListener
{
	  final ScanList scanList;
	  ScanListRemoteStateListener(ScanList scanList)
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
	        if (ScanListRemoteStateListener.this.scanList.remoteAdapter != null)
	        {
	          ScanListRemoteStateListener.this.scanList.remoteAdapter.setScanning(false);
	          ScanListRemoteStateListener.this.scanList.remoteAdapter.notifyDataSetChanged();
	        }
	      }
	    });
	  }
}
