package com.torrodor.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.adapter.DeviceListAdapter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device panel shown inside a camera screen: the docks and remotes of the last scan, a scan
 * button and a close button. The screen does the scanning and connecting through the Listener;
 * Connect and ScanList are the full-screen versions.
 */
public final class DeviceConnector {
    private final Activity activity;
    private final FrameLayout container;
    private final BleDeviceController controller;
    private Listener listener;
    private View panel;
    private ProgressBar progressBar;
    private final List<DeviceInfo> docks = new ArrayList<>();
    private final List<DeviceInfo> remotes = new ArrayList<>();
    private DeviceListAdapter dockAdapter;
    private DeviceListAdapter remoteAdapter;
    /**
     * Addresses the screen is connecting to; null when none.
     */
    private String dockAddress;
    private String remoteAddress;
    private int rotation = 0;

    public DeviceConnector(Activity activity, FrameLayout container, BleDeviceController controller) {
        this.activity = activity;
        this.container = container;
        this.controller = controller;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Builds the panel on the first call, then shows it and asks the screen for a scan.
     */
    public final void show() {
        if (panel == null) {
            panel = LayoutInflater.from(activity).inflate(R.layout.device_connector, container, false);
            container.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar = (ProgressBar) panel.findViewById(R.id.connector_progress);
            ListView dockList = (ListView) panel.findViewById(R.id.connector_dock_list);
            ListView remoteList = (ListView) panel.findViewById(R.id.connector_remote_list);
            dockAdapter = new DeviceListAdapter(activity, docks, controller);
            dockAdapter.setMode(0);
            dockList.setAdapter(dockAdapter);
            remoteAdapter = new DeviceListAdapter(activity, remotes, controller);
            remoteAdapter.setMode(1);
            remoteList.setAdapter(remoteAdapter);
            dockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onDeviceDiscovered(docks.get(position));
                    }
                }
            });
            remoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onDeviceUpdated(remotes.get(position));
                    }
                }
            });
            panel.findViewById(R.id.connector_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            panel.findViewById(R.id.connector_scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                }
            });
        }
        panel.setRotation(rotation);
        panel.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        reconnect();
    }

    /**
     * Hides the panel and tells the screen to stop scanning.
     */
    public final void hide() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onScanStopped();
        }
    }

    /**
     * True while the panel is shown.
     */
    public final boolean isAvailable() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /**
     * True while a dock or remote address is set that the client has not connected yet.
     */
    public final boolean isConnecting() {
        return (dockAddress != null && !controller.isDockConnected())
                || (remoteAddress != null && !controller.isRemoteConnected());
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
        if (panel != null) {
            panel.setRotation(rotation);
        }
    }

    public final void setDockAddress(String address) {
        dockAddress = address;
    }

    public final void setRemoteAddress(String address) {
        remoteAddress = address;
    }

    /**
     * Redraws the rows; the address being connected shows its progress sign.
     */
    public final void reconnect() {
        if (dockAdapter != null) {
            dockAdapter.setScanning(dockAddress != null);
            dockAdapter.notifyDataSetChanged();
        }
        if (remoteAdapter != null) {
            remoteAdapter.setScanning(remoteAddress != null);
            remoteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ends the connecting state of both lists.
     */
    public final void stop() {
        dockAddress = null;
        remoteAddress = null;
        reconnect();
    }

    /**
     * A scan has started; the progress sign shows until onScanStopped.
     */
    public final void prepare() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void onScanStopped() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces both lists with the devices of the latest scan, keyed by address.
     */
    public final void onScanResult(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
        fill(docks, dockDevices, "1");
        fill(remotes, remoteDevices, "2");
        reconnect();
    }

    private void fill(List<DeviceInfo> list, Map<String, BluetoothDevice> devices, String slotId) {
        list.clear();
        for (Map.Entry<String, BluetoothDevice> entry : devices.entrySet()) {
            DeviceInfo info = new DeviceInfo();
            info.setSlotId(slotId);
            info.setAddress(entry.getKey());
            info.setDisplayName(BleDeviceController.getDeviceName(activity, entry.getValue()));
            list.add(info);
        }
    }

    /**
     * Requests from the panel to its screen.
     */
    public interface Listener {
        /** The panel was closed. */
        void onScanStopped();

        /** The scan button was pressed. */
        void onDisconnected();

        /** A dock row was chosen. */
        void onDeviceDiscovered(DeviceInfo deviceInfo);

        /** A remote row was chosen. */
        void onDeviceUpdated(DeviceInfo deviceInfo);
    }
}
