/*
 * Dialog listener that acts only on the positive button. It turns on the device's Bluetooth
 * adapter, then posts two delayed steps on main.delayHandler: a toast after 1.5 s and a fresh
 * device scan after 3.5 s. Both delays count from the same moment, so the toast always comes
 * first.
 */
package com.torrodor.integration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.ui.R;

final class BluetoothEnableListener implements DialogInterface.OnClickListener {
    final Main main;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Other buttons do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // BluetoothAdapter.enable() returns before the radio is actually on. That is why the
            // toast and the scan are posted with delays instead of running right away.
            adapter.enable();
            main.delayHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(main, main.getString(R.string.bluetoothStart), Toast.LENGTH_LONG).show();
                }
            }, 1500L);

            main.delayHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    main.startDeviceScan(false);
                }
            }, 3500L);
        }
    }

    BluetoothEnableListener(Main main) {
        this.main = main;
    }
}
