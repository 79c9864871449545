/*
 * A Bluetooth LE scan screen that lists nearby docks and, for product types DeviceModels
 * recognises, remote devices as well. Both lists are filtered against the product stored in
 * ProductPrefs. initViews builds the views, creates the BleDeviceController, attaches status
 * listeners and starts a scan. Each scan update passes through the listener made by
 * createScanCallback, which refilters the results, binds or refreshes the two DeviceListAdapters
 * and resizes the list views. Item taps connect to the tapped device after a one-second debounce.
 * onPause stops scanning, and onDestroy nulls the views and data so that late callbacks skip their
 * UI work.
 */
package com.torrodor.device;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.torrodor.adapter.DeviceListAdapter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.ble.GattClient;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * JELLY_BEAN_MR2 is API level 18, the first level with the Android Bluetooth LE APIs.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanList extends BaseDeviceActivity {
    /**
     * Time of the last tap on each list, used for the one-second debounce; both are set to the
     * current time in initViews, so a tap within the first second after the screen opens is
     * ignored.
     */
    long lastRemoteClickTime = 0;
    long lastDockClickTime = 0;
    private ListView deviceListView;
    private ListView genieListView;
    /**
     * The dock devices shown in deviceListView; the click handler indexes it by list position, so
     * it must stay in the same order as the adapter's rows.
     */
    List<DeviceInfo> devices;
    List<DeviceInfo> remoteDevices;
    DeviceListAdapter deviceAdapter;
    DeviceListAdapter remoteAdapter;
    BleDeviceController bleScanner;
    private DisplayMetrics displayMetrics;
    private String accountId;
    private TextView genieHint;
    private TextView scanButton;
    private ProgressBar progressBar;
    /**
     * Copies the last state reported to onScanStateChanged; the scan button reads it to choose
     * between stop and start.
     */
    boolean scanning = false;

    /**
     * Returns a new listener on each call; it is passed to both startScan calls and reads this
     * activity's fields when results arrive.
     */
    final BleDeviceController.ScanListener createScanCallback() {
        return new BleDeviceController.ScanListener() {
            @Override
            public final void onDevicesUpdated(List<DeviceInfo> dockFound, List<DeviceInfo> remoteFound) {
                ScanList list = ScanList.this;
                List matched = new ArrayList<>();
                for (DeviceInfo device : dockFound) {
                    // Keeps only docks whose display name matches the selected product
                    // (accountId).
                    if (DeviceModels.isMatchingModel(list.accountId, device.getDisplayName())) {
                        matched.add(device);
                    }
                }

                // Views and metrics are nulled in onDestroy, so a scan result that arrives after
                // teardown updates nothing.
                if (deviceListView != null && displayMetrics != null) {
                    List<DeviceInfo> current = list.devices;
                    if (current == null) {
                        list.devices = new ArrayList<>();
                    } else {
                        current.clear();
                    }
                    list.devices.addAll(matched);
                    DeviceListAdapter adapter = list.deviceAdapter;
                    if (adapter == null) {
                        // On first binding the list is copied and devices then points at the copy
                        // given to the adapter; later results clear and refill that same list in
                        // place before notifyDataSetChanged.
                        list.devices = new ArrayList<>(list.devices);
                        list.deviceAdapter = new DeviceListAdapter(list, list.devices, list.bleScanner);
                        deviceAdapter.setMode(0);
                        deviceListView.setAdapter(deviceAdapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    int size = list.devices.size();
                    double density = list.displayMetrics.density;
                    // Row height is 61.5 dp converted to pixels and truncated. For example, at
                    // density 3.0 a row is 184 px, so up to three devices give a 552 px list and
                    // five give 920 px; the list never shrinks below three rows.
                    int rowHeight = (int) (density * 61.5);
                    if (size <= 3) {
                        deviceListView.getLayoutParams().height = rowHeight * 3;
                    } else {
                        deviceListView.getLayoutParams().height = rowHeight * size;
                    }
                }
                // Remote devices are only collected and shown for product types DeviceModels
                // recognises; for other products, updateListVisibility hides this list.
                if (DeviceModels.isKnownModelType(list.accountId)) {
                    List remoteMatched = new ArrayList<>();
                    for (DeviceInfo device : remoteFound) {
                        if (DeviceModels.isRemoteModel(list.accountId, device.getDisplayName())) {
                            remoteMatched.add(device);
                        }
                    }
                    if (genieListView != null && displayMetrics != null) {
                        List<DeviceInfo> currentRemote = list.remoteDevices;
                        if (currentRemote == null) {
                            list.remoteDevices = new ArrayList<>();
                        } else {
                            currentRemote.clear();
                        }
                        list.remoteDevices.addAll(remoteMatched);
                        DeviceListAdapter remoteAdapterLocal = list.remoteAdapter;
                        if (remoteAdapterLocal == null) {
                            // Same binding pattern as the dock list: the first result copies the
                            // list for the adapter, and later results refill it in place.
                            list.remoteDevices = new ArrayList<>(list.remoteDevices);
                            list.remoteAdapter = new DeviceListAdapter(list, list.remoteDevices, list.bleScanner);
                            remoteAdapter.setMode(1);
                            genieListView.setAdapter(remoteAdapter);
                        } else {
                            remoteAdapterLocal.notifyDataSetChanged();
                        }
                        int size = list.remoteDevices.size();
                        double density = list.displayMetrics.density;
                        int rowHeight = (int) (density * 61.5);
                        if (size <= 3) {
                            genieListView.getLayoutParams().height = rowHeight * 3;
                        } else {
                            genieListView.getLayoutParams().height = rowHeight * size;
                        }
                    }
                }
            }

            @Override
            public final void onScanStateChanged(boolean scanningNow) {
                ScanList scanList = ScanList.this;
                "scanState:".concat(String.valueOf(scanningNow));
                scanList.logDebug();
                // After onDestroy these views are null, so the method returns early and the
                // scanning flag is left unchanged.
                if (scanButton == null || progressBar == null) {
                    return;
                }
                if (scanningNow) {
                    scanButton.setText(getString(R.string.deviceScanStop));
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    scanButton.setText(getString(R.string.deviceScanStart));
                    progressBar.setVisibility(ProgressBar.GONE);
                }
                // Updated only after the button and progress bar reflect the state, so the toggle
                // below stays in step with the visible label.
                scanning = scanningNow;
            }
        };
    }

    /**
     * Initialize views
     */
    @Override
    protected final void initViews() {
        setContentView(R.d.a);
        // The chosen product identifier; every model filter and updateListVisibility depends on
        // it.
        accountId = ProductPrefs.getChoiceProduct(ScanList.this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final ImageView closeBtn = (ImageView) findViewById(R.c.c);
        final TextView noDeviceBtn = (TextView) findViewById(R.c.w);
        scanButton = (TextView) findViewById(R.c.cz);
        progressBar = (ProgressBar) findViewById(R.c.cy);
        closeBtn.setOnClickListener(new ScanListCloseClickListener(this));
        noDeviceBtn.setOnClickListener(new ScanListNoDeviceClickListener(this));
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reads bleScanner at click time, so creating the controller later in this method
                // is not a problem; each new scan gets a fresh callback.
                if (scanning) {
                    bleScanner.stopScan();
                } else {
                    bleScanner.startScan(createScanCallback());
                }
            }
        });
        genieHint = findViewById(R.c.cg);
        deviceListView = findViewById(R.c.t);
        genieListView = findViewById(R.c.cf);
        lastDockClickTime = System.currentTimeMillis();
        lastRemoteClickTime = System.currentTimeMillis();
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Selected dock device
             */
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap acts only if more than 1000 ms have passed since the previous tap. The
                // timestamp is refreshed on every tap, ignored ones included, so steady rapid
                // tapping keeps being ignored.
                if (System.currentTimeMillis() - lastDockClickTime > 1000) {
                    BleDeviceController controller = bleScanner;
                    if (controller != null) {
                        // The position indexes devices directly, which relies on the adapter
                        // having been built from that same list.
                        controller.connectDock(devices.get(position), new ScanListDockConnectCallback(ScanList.this));
                        controller.setDockStatusListener(new ScanListDockStateListener(ScanList.this));
                    }
                }
                lastDockClickTime = System.currentTimeMillis();
            }
        });
        genieListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Selected remote genie device
             */
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Same one-second debounce as the dock list, with its own timestamp, so a tap on
                // one list does not block the other.
                if (System.currentTimeMillis() - lastRemoteClickTime > 1000) {
                    BleDeviceController controller = bleScanner;
                    if (controller != null) {
                        controller.connectRemote(remoteDevices.get(position), new ScanListRemoteConnectCallback(ScanList.this));
                        controller.setDockStateListener(new ScanListRemoteStateListener(ScanList.this));
                    }
                }
                lastRemoteClickTime = System.currentTimeMillis();
            }
        });

        bleScanner = new BleDeviceController(this);
        // If initBluetooth fails, a toast is shown and none of the status listeners or the
        // visibility update are set up.
        if (!bleScanner.initBluetooth()) {
            Toast.makeText(this, "Device doesn't have BLE support!", android.widget.Toast.LENGTH_LONG).show();
        } else {
            // If the adapter is not ready, the activity is asked to finish after a toast.
            if (!bleScanner.isAdapterReady()) {
                Toast.makeText(this, "error_bluetooth_not_supported", android.widget.Toast.LENGTH_LONG).show();
                finish();
            } else {
                bleScanner.setDockStatusListener(new GattClient.StateListener() {
                    @Override
                    public final void onStateChanged( int state) {
                        ScanList scanList = ScanList.this;
                        String errorMsg = getString( R.string.Dock_connection_failure);
                        // Captured when the state changes; if no scan result has bound an adapter
                        // yet, there is nothing to refresh.
                        DeviceListAdapter adapter = deviceAdapter;
                        // The adapter refresh is posted to the UI thread because list adapters
                        // must be changed there, whatever thread reports the state.
                        scanList.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (state == 0) scanList.logDebug();

                                if (adapter != null) {
                                    adapter.setScanning(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                bleScanner.setRemoteStatusListener(new GattClient.StateListener() {
                    @Override
                    public final void onStateChanged( int state) {
                        ScanList scanList = ScanList.this;
                        String label = getString(R.string.Remote_connection_failure);
                        DeviceListAdapter adapter = remoteAdapter;
                        scanList.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (state == 0) scanList.logDebug();
                                if (adapter != null) {
                                    adapter.setScanning(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                // Reached only when Bluetooth initialised and the adapter is ready.
                updateListVisibility();
            }
        }
        // Starts the first scan as soon as the screen is built; results arrive through the
        // listener from createScanCallback.
        bleScanner.startScan(createScanCallback());
        logDebug();
    }

    final void updateListVisibility() {
        "deviceIsGenie2 :".concat(isGenieDockConnected() ? "true" : "false");
        logDebug();
        // For unrecognised product types, a connected remote is paused and the remote hint and
        // list are hidden; otherwise both are shown.
        if (!DeviceModels.isKnownModelType(accountId)) {
            if (bleScanner.getRemoteManager().connected) {
                bleScanner.pauseRemote();
            }
            genieHint.setVisibility(View.GONE);
            genieListView.setVisibility(View.GONE);
            return;
        }
        genieHint.setVisibility(View.VISIBLE);
        genieListView.setVisibility(View.VISIBLE);
    }

    private boolean isGenieDockConnected() {
        // Returns true only when a dock manager exists, reports connected, and its label is
        // exactly "GenieIR-Dock".
        if (bleScanner.getDockManager() != null && bleScanner.getDockManager().connected) {
            String deviceName = bleScanner.getDockManager().getLabel();
            "deviceName:".concat(String.valueOf(deviceName));
            logDebug();
            if ("GenieIR-Dock".equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logDebug();
        // Scanning stops whenever the screen leaves the foreground.
        bleScanner.stopScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logDebug();
        // These fields are cleared so that scan and status callbacks arriving after teardown meet
        // the null checks above instead of touching dead views.
        this.deviceListView = null;
        this.genieListView = null;
        this.devices = null;
        this.remoteDevices = null;
        this.deviceAdapter = null;
        this.remoteAdapter = null;
        this.scanButton = null;
        this.progressBar = null;
        this.displayMetrics = null;
        this.bleScanner = null;
        // Replacing the content with an empty View detaches the old view hierarchy from the
        // window.
        this.setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }
}
