package com.torrodor.device;

import android.app.Activity;

import com.torrodor.ble.BleDeviceController;

/**
 * Result of a tap on a dock row. A connect marks the row as connecting and sets RESULT_OK, so
 * closing the list moves Connect on; a disconnect clears both.
 */
final class ScanListDockConnectCallback implements BleDeviceController.ConnectCallback
{
	  final ScanList scanList;
	  ScanListDockConnectCallback(ScanList scanList)
	  {
	    this.scanList = scanList;
	  }
	  @Override
	  public final void onResult(boolean connected)
	  {
	    this.scanList.setResult(connected ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	    if (this.scanList.deviceAdapter != null)
	    {
	      this.scanList.deviceAdapter.setScanning(connected);
	      this.scanList.deviceAdapter.notifyDataSetChanged();
	    }
	  }
}
