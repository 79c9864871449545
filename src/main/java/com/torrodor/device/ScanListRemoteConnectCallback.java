package com.torrodor.device;

import com.torrodor.ble.BleDeviceController;

/**
 * Result of a tap on a remote row: marks the row as connecting, or clears it after a disconnect.
 */
final class ScanListRemoteConnectCallback implements BleDeviceController.ConnectCallback
{
	  final ScanList scanList;
	  ScanListRemoteConnectCallback(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onResult(boolean connected)
	  {
	    if (this.scanList.remoteAdapter != null)
	    {
	      this.scanList.remoteAdapter.setScanning(connected);
	      this.scanList.remoteAdapter.notifyDataSetChanged();
	    }
	  }
}
