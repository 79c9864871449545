/*
 * Reacts to DeviceConnector events for the dock. A scan stop maps to Main.stopDeviceScan, and a
 * disconnect maps to scanDevices. A discovered device may trigger a dock connection. Discovery is
 * throttled by Main.lastScanTime and scanIntervalMs, which this listener both reads and updates.
 */
package com.torrodor.stick;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.device.DeviceConnector;
import com.torrodor.lib.PrefsHelper;

final class MainDeviceConnectorListener implements DeviceConnector.Listener
{
	  final Main main;

	  MainDeviceConnectorListener(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onScanStopped()
	  {
	    this.main.stopDeviceScan();
	  }

	  @Override
	  public final void onDisconnected()
	  {
	    this.main.scanDevices();
	  }

	  @Override
	  public final void onDeviceDiscovered(DeviceInfo deviceInfo)
	  {
	    // Throttle example: with scanIntervalMs of 3000, a discovery 2000 ms after the last
	    // accepted one is ignored. lastScanTime is refreshed only when a discovery passes.
	    if (System.currentTimeMillis() - this.main.lastScanTime > this.main.scanIntervalMs)
	    {
	      this.main.lastScanTime = System.currentTimeMillis();
	      // Connects only if Bluetooth initialises and either no dock is connected or the found
	      // address is not the selected dock. Both the BLE scan and the device scan are stopped
	      // before connectDock is called.
	      if ((this.main.stickManager.initBluetooth()) && ((!this.main.stickManager.isDockConnected()) || (!PrefsHelper.isSelectedDock(this.main, deviceInfo.getAddress()))))
	      {
	        this.main.stopBleScan();
	        this.main.stopDeviceScan();
	        this.main.stickManager.connectDock(deviceInfo, new BleDeviceController.ConnectCallback()
	        {
	          @Override
	          public final void onResult(boolean connected)
	          {
	            // deviceConnector is null-checked here because the callback may arrive later.
	            if (MainDeviceConnectorListener.this.main.deviceConnector != null)
	              MainDeviceConnectorListener.this.main.deviceConnector.reconnect();
	          }
	        });
	        // The connector is pointed at the new address and reconnected right away, then
	        // reconnected again when connectDock reports its result.
	        this.main.deviceConnector.setDockAddress(deviceInfo.getAddress());
	        this.main.deviceConnector.reconnect();
	      }
	    }
	  }

	  /**
	   * Updates to an already discovered device are ignored.
	   */
	  @Override
	  public final void onDeviceUpdated(DeviceInfo deviceInfo)
	  {
	  }
}
