package com.torrodor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.ble.GattClient;
import com.torrodor.ui.R;

import java.util.List;

/**
 * Rows of the device list: the device name and address, a mark on the connected device, and a
 * progress sign on the device being connected.
 */
public final class DeviceListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<DeviceInfo> devices;
    private final BleDeviceController controller;
    /**
     * 0 lists docks and 1 lists remotes; it picks the client whose state the rows show.
     */
    private int mode = 0;
    private boolean scanning = false;

    public DeviceListAdapter(Activity activity, List<DeviceInfo> devices, BleDeviceController controller) {
        this.activity = activity;
        this.devices = devices;
        this.controller = controller;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * While true, the row whose address the client is connecting to shows the progress sign.
     */
    public final void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.device_list_item, parent, false);
        }
        DeviceInfo device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.device_name)).setText(device.getDisplayName());
        ((TextView) convertView.findViewById(R.id.device_address)).setText(device.getAddress());
        GattClient client = mode == 0 ? controller.getDockManager() : controller.getRemoteManager();
        boolean current = client != null && device.getAddress() != null
                && device.getAddress().equals(client.getCurrentAddress());
        boolean connected = current && client.connected;
        ImageView mark = (ImageView) convertView.findViewById(R.id.device_connected);
        mark.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.device_progress);
        progress.setVisibility(scanning && current && !connected ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
