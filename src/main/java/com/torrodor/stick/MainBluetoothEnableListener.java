/*
 * Handles a dialog that asks to turn Bluetooth on. It enables the adapter through the system
 * BluetoothManager, then uses Main's handler to show a toast and later scan for devices again.
 */
package com.torrodor.stick;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

final class MainBluetoothEnableListener implements DialogInterface.OnClickListener
{
	  final Main main;

	  MainBluetoothEnableListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onClick(DialogInterface dialog, int which)
	  {
	    // Any other button does nothing.
	    if (which == DialogInterface.BUTTON_POSITIVE)
	    {
	      // The service can be null where Bluetooth is not supported; then nothing is enabled or
	      // scheduled.
	      BluetoothManager manager = (BluetoothManager)this.main.getSystemService(Context.BLUETOOTH_SERVICE);
	      if (manager != null)
	      {
	        // enable() returns before the adapter is on, so the toast waits 1.5 s and the rescan
	        // waits 3.5 s.
	        manager.getAdapter().enable();
	        // Both tasks are posted at once and timed from now, so the rescan starts 2 s after the
	        // toast, at 3500 - 1500 ms.
	        this.main.handler.postDelayed(new Runnable()
	        {
	          @Override
	          public final void run()
	          {
	            Toast.makeText(MainBluetoothEnableListener.this.main, MainBluetoothEnableListener.this.main.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
	          }
	        }
	        , 1500L);
	        this.main.handler.postDelayed(new Runnable()
	        {
	          @Override
	          public final void run()
	          {
	            MainBluetoothEnableListener.this.main.scanDevices();
	          }
	        }
	        , 3500L);
	      }
	    }
	  }
}
