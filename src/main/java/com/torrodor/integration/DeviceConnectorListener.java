/*
 * Maps DeviceConnector events onto Main's scan and connection state. A stopped scan stops Main's
 * scan, and a disconnect restarts it. A discovered device may be connected as the dock, and an
 * updated device as the remote. Both connect paths are throttled by captureIntervalMs, each with
 * its own timestamp. Each path stops capture and scanning, asks videoController to connect, stores
 * the address on deviceConnector and calls reconnect.
 */
package com.torrodor.integration;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.device.DeviceConnector;
import com.torrodor.lib.PrefsHelper;

final class DeviceConnectorListener implements DeviceConnector.Listener {
    final Main main;

    @Override
    public final void onScanStopped() {
        main.stopDeviceScan();
    }

    @Override
    public final void onDisconnected() {
        main.startDeviceScan(false);
    }

    @Override
    public final void onDeviceDiscovered(DeviceInfo deviceInfo) {
        // Example: with captureIntervalMs at 2000 and lastDockScan 10 s old, the event goes on and
        // the timestamp resets. A second discovery 500 ms later is dropped, even for another
        // device. The timestamp is reset before the adapter and connection checks, so an event
        // that ends without connecting still starts a new window.
        if (System.currentTimeMillis() - main.lastDockScan > main.captureIntervalMs) {
            main.lastDockScan = System.currentTimeMillis();
            // Connects only when the adapter is ready and either no dock is connected or this
            // address is not the dock saved in prefs.
            if (main.videoController.isAdapterReady() && (!main.videoController.isDockConnected() || !PrefsHelper.isSelectedDock(main, deviceInfo.getAddress()))) {
                main.stopCapture();
                main.stopDeviceScan();
                main.videoController.connectDock(deviceInfo, new BleDeviceController.ConnectCallback() {
                    @Override
                    public final void onResult(boolean isSuccess) {
                        // reconnect runs again when the connect attempt reports back, whatever
                        // isSuccess is.
                        if (main.deviceConnector != null) {
                            main.deviceConnector.reconnect();
                        }
                    }
                });
                // The address is stored and reconnect is called right away, without waiting for
                // the connect callback above.
                main.deviceConnector.setDockAddress(deviceInfo.getAddress());
                main.deviceConnector.reconnect();
            }
        }
    }

    @Override
    public final void onDeviceUpdated(DeviceInfo deviceInfo) {
        // Same throttle as onDeviceDiscovered, but the lastFrameMillis timestamp is separate, so
        // dock events and remote events do not hold each other back.
        if (System.currentTimeMillis() - main.lastFrameMillis > main.captureIntervalMs) {
            main.lastFrameMillis = System.currentTimeMillis();
            // connect again only when not connected or the address changed
            if (main.videoController.isAdapterReady() && (!main.videoController.isRemoteConnected() || !PrefsHelper.isSelectedRemote(main, deviceInfo.getAddress()))) {
                main.stopCapture();
                main.stopDeviceScan();
                main.videoController.connectRemote(deviceInfo, new BleDeviceController.ConnectCallback() {
                    @Override
                    public final void onResult(boolean isSuccess) {
                        if (main.deviceConnector != null) {
                            main.deviceConnector.reconnect();
                        }
                    }
                });
                main.deviceConnector.setRemoteAddress(deviceInfo.getAddress());
                main.deviceConnector.reconnect();
            }
        }
    }

    DeviceConnectorListener(Main main) {
        this.main = main;
    }
}
