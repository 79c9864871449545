/*
 * Runs a settings screen for a Bluetooth gimbal reached through the first GATT client of
 * BluetoothHub. It offers a dock entry that opens another screen for a result, plus settings,
 * upgrade and calibrate entries shown only while that client is connected and labelled GIMBAL_22.
 * Those three go through runWhenReady, which writes commandSlot108 and keeps the chosen runnable
 * until bytes starting with commandSlot109 arrive. That data turns on transparentMode, sends
 * GimbalDataManager output over the connection and runs the runnable. On the next onResume, the
 * link is dropped and rebuilt by scanning with timed retries, and refreshAll redraws the entries.
 */
package com.velronor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.camera.CameraParams;
import com.torrodor.integration.Setting;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;

import galnotra.velronor.com.gimbal_lib.activity.CalibrateActivity;
import galnotra.velronor.com.gimbal_lib.activity.UpgradeActivity;
import galnotra.velronor.com.gimbal_lib.data.GimbalDataManager;

import java.util.Iterator;
import java.util.Map;

public class SettingActivity extends Activity {
    /**
     * Read from the launch intent in onCreate and handed on unchanged to the dock screen. It is
     * null when the intent has no such extra.
     */
    protected CameraParams cameraParams;

    private Handler handler;
    private BluetoothDeviceScanner scanner;
    /**
     * Created lazily by ensureConnection. Its null check means the data and state listeners are
     * installed once per activity.
     */
    GattClient connection;
    /**
     * Set by runWhenReady and posted when commandSlot109 data arrives. It stays set after posting.
     */
    private Runnable pendingAction;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.b.a);
        findViewById(com.torrodor.ui.R.c.k).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cameraParams =  (CameraParams) getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        handler = new Handler();
    }
    /**
     * True from the commandSlot109 data until the next onResume. While it is true, incoming bytes
     * go to GimbalDataManager instead of being matched against commands.
     */
    boolean transparentMode;
    @Override
    protected void onResume() {
        super.onResume();
        refreshAll();
        // Returning while in transparent mode clears the flag and the receive listener first, so
        // late bytes are no longer forwarded. It then drops the link and rescans. The progress
        // shown here is dismissed by commandSlot02 data or by a timeout task that finds the client
        // connected.
        if (transparentMode) {
            ensureConnection();
            transparentMode = false;
            GimbalDataManager.setReceiveListener(null);
            connection.disconnect();
            connection.closeGatt();
            WFApp.getInstance().showProgress(this, getString(R.string.Connecting), true);
            startScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.stopScan();
        }
        // Drops every queued runnable, including delayed connects and both timeout tasks, so none
        // of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        setContentView(new View(this));
    }

    /**
     * ensureConnection runs first so the three isGimbalReady checks that follow see the current
     * client. This is called from onResume, from commandSlot02 data and from both timeout tasks
     * once connected.
     */
    protected final void refreshAll(){
        ensureConnection();
        bindDockEntry();
        bindSettingsEntry();
        bindUpgradeEntry();
        bindCalibrateEntry();
        showVersion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the dock screen. An OK result is passed through to this activity's caller
        // and the screen closes; any other result keeps it open.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    private void bindDockEntry() {
        View view = findViewById(R.a.a);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingActivity.this, Setting.class);
                    intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                    startActivityForResult(intent, 100);
                }
            });
        }
    }
    /**
     * Shows the version name of this app's own package. If the lookup fails, the text is left as
     * the layout set it.
     */
    private void showVersion() {
        TextView tv = findViewById(R.a.e);
        if (tv != null) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tv.setText(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Held in a field so runWhenReady can keep it as pendingAction and start the screen only after
     * the device answers.
     */
    private Runnable settingsIntentTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, galnotra.velronor.com.gimbal_lib.activity.SettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The entry is visible and clickable only if isGimbalReady held at the last refresh; otherwise
     * it is hidden. The upgrade entry below follows the same rule.
     */
    private void bindSettingsEntry() {
        View entry = findViewById(R.a.c);
        if (entry != null) {
            if (isGimbalReady()) {
                entry.setVisibility(View.VISIBLE);
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runWhenReady(settingsIntentTask);
                    }
                });
            } else {
                entry.setVisibility(View.GONE);
            }
        }
    }

    private Runnable upgradeIntentTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, UpgradeActivity.class);
            startActivity(intent);
        }
    };
    private void bindUpgradeEntry() {
        View entry = findViewById(R.a.b);
        if (entry != null) {
            if (isGimbalReady()) {
                entry.setVisibility(View.VISIBLE);
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runWhenReady(upgradeIntentTask);
                    }
                });
            } else {
                entry.setVisibility(View.GONE);
            }
        }
    }

    Runnable calibrateIntentTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SettingActivity.this, CalibrateActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Unlike the other two entries, this one asks for confirmation first. Only the positive button
     * calls runWhenReady, and the negative button just closes the dialog.
     */
    private void bindCalibrateEntry() {
        View entry = findViewById(R.a.d);
        if (entry != null) {
            if (isGimbalReady()) {
                entry.setVisibility(View.VISIBLE);
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Activity activity = SettingActivity.this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.velronor_jz_tip);
                        builder.setPositiveButton(R.string.wf_basic_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runWhenReady(calibrateIntentTask);
                            }
                        });
                        builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            } else {
                entry.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Fetches the first client from BluetoothHub once and installs two listeners. Data callbacks
     * are reposted to the handler created in onCreate, so every flag and UI change happens on that
     * thread. Any state change restarts scanning.
     */
    private void ensureConnection() {
        if (connection == null) {
            connection = BluetoothHub.getInstance().getFirstClient(this);
            connection.setPrimaryListener(new GattClient.PrimaryDataListener() {
                @Override
                public void onData(final byte[] data) {
                    if (!isFinishing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder sb = new StringBuilder(data.length);
                                for (byte b : data) {
                                    sb.append(String.format("%02X ", b));
                                }
                                // In transparent mode, the bytes are posted once more and
                                // forwarded only if the mode is still on when that runs. Bytes
                                // queued just before onResume clears the flag are therefore
                                // dropped.
                                if (transparentMode) {
                                    new StringBuilder("onTransparentBytes:").append(sb);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (transparentMode) {
                                                GimbalDataManager.receiveData(data);
                                            }
                                        }
                                    });
                                } else {
                                    new StringBuilder("onReadBytes:").append(sb);
                                    // Data starting with commandSlot109 turns on transparent mode.
                                    // It makes GimbalDataManager write through this connection,
                                    // dismisses the progress shown by runWhenReady and runs the
                                    // stored action.
                                    if (CommandBytes.startsWith(data, CommandBytes.commandSlot109)) {
                                        transparentMode = true;
                                        // Only onDataSent does anything; the other callbacks are
                                        // left empty.
                                        GimbalDataManager.setSendListener(new GimbalDataManager.SendListener() {
                                            public void onServoInfo(float pitch, float yaw, float roll) {
                                            }

                                            public void onVersion(float version) {
                                            }

                                            public void onMachineModel(String model) {
                                            }

                                            public void onMotorStatus(boolean isMotorOn) {
                                            }

                                            public void onStatus(boolean isNormal) {
                                            }

                                            public void onTransState(boolean isTransOn) {

                                            }

                                            public void onAutoCaliState(final int state) {
                                            }

                                            @Override
                                            public void onDataSent(final byte[] data) {
                                                connection.writeCommand(data);
                                            }
                                        });
                                        WFApp.getInstance().dismissProgress();
                                        if (pendingAction != null) {
                                            handler.post(pendingAction);
                                        }
                                    } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot02)) {
                                        WFApp.getInstance().dismissProgress();
                                        handler.removeCallbacks(connectTimeoutTask);
                                        handler.removeCallbacks(scanTimeoutTask);
                                        refreshAll();
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // Whatever the new state, a scan is started; startScan reuses a single scanner.
            connection.setStateListener(new GattClient.StateListener() {
                @Override
                public void onStateChanged(int state) {
                    startScan();
                }
            });
        }
    }

    private boolean isGimbalReady() {
        // The label check ignores case. A client that is connected but carries another label keeps
        // all three entries hidden.
        return connection != null && connection.connected && "GIMBAL_22".equalsIgnoreCase(connection.getLabel());
    }
    /**
     * When empty, a scan may connect to any device that matches the product. runWhenReady sets it
     * to the current device, so later rescans reconnect only to that address.
     */
    private String targetAddress = "";
    /**
     * Does nothing unless the gimbal is ready. pendingAction is assigned after the write, but
     * incoming data is handled by runnables posted to the handler's thread, which cannot run until
     * this click handler returns.
     */
    final void runWhenReady(Runnable runnable) {
        if (isGimbalReady()) {
            WFApp.getInstance().showProgress(this, null, false);
            targetAddress = connection.getCurrentAddress();
            connection.writeCommand(CommandBytes.commandSlot108);
            this.pendingAction = runnable;
        }
    }

    /**
     * Posted 6000 ms after a connect attempt. If the client is connected, it ends like the
     * commandSlot02 path. If not, it drops the link and schedules scanTimeoutTask 3000 ms later,
     * replacing any one already queued.
     */
    private Runnable connectTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing()) {
                if (connection.connected) {
                    WFApp.getInstance().dismissProgress();
                    refreshAll();
                } else {
                    connection.disconnect();
                    connection.closeGatt();
                    handler.removeCallbacks(scanTimeoutTask);
                    handler.postDelayed(scanTimeoutTask, 3000);
                }
            }
        }
    };

    /**
     * Either redraws once connected or scans again. A new scan can lead to another connect and
     * another connectTimeoutTask, so retries continue until a connection is made or the activity
     * finishes.
     */
    private Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!isFinishing()) {
                if (connection.connected) {
                    WFApp.getInstance().dismissProgress();
                    refreshAll();
                } else {
                    startScan();
                }
            }
        }
    };


    /**
     * The scanner is created once, for the product chosen in ProductPrefs, and is started on every
     * call.
     */
    private void startScan() {
        if (scanner == null) {
            scanner = new BluetoothDeviceScanner(this, ProductPrefs.getChoiceProduct(this));
            scanner.setListener(new BluetoothDeviceScanner.ScanListener() {

                // Limits connect attempts to at most one per 1000 ms, however many scan updates
                // arrive.
                private long lastScanTime;

                @Override
                public void onScanUpdated(Map<String, BluetoothDevice> dicBleDevices, Map<String, BluetoothDevice> beepSupportDevices) {
                    new StringBuilder("scan:").append(dicBleDevices.size()).append(":").append(beepSupportDevices.size());
                    // Updates are ignored before ensureConnection has created a client, or while
                    // the activity is finishing.
                    if (connection == null || isFinishing()) {
                        return;
                    }
                    Iterator<Map.Entry<String, BluetoothDevice>> itr = dicBleDevices.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, BluetoothDevice> entry = itr.next();
                        final BluetoothDevice device = entry.getValue();
                        new StringBuilder().append(targetAddress).append("=").append(device.getAddress())
                                .append(" ").append(targetAddress.equalsIgnoreCase(device.getAddress()));
                        // A device qualifies when no address is remembered or its address matches
                        // ignoring case, and DeviceModels accepts it for the chosen product. Only
                        // the first qualifying device in an update is used.
                        if (TextUtils.isEmpty(targetAddress) || targetAddress.equalsIgnoreCase(device.getAddress())) {
                            if (DeviceModels.isMatchingDevice(SettingActivity.this, ProductPrefs.getChoiceProduct(SettingActivity.this), device)) {
                                if (System.currentTimeMillis() - lastScanTime > 1000) {
                                    scanner.stopScan();
                                    lastScanTime = System.currentTimeMillis();
                                    // The connect runs 100 ms after stopScan. The device's name
                                    // becomes the client label that isGimbalReady checks, and the
                                    // address is saved under Select_Dock_Address.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connection.connect(device, "1");
                                            connection.setLabel(BleDeviceController.getDeviceName(SettingActivity.this, device));
                                            PrefsHelper.putPreference(SettingActivity.this, "TorroDor", "Select_Dock_Address", device.getAddress());
                                            BleDeviceController.saveDeviceName(SettingActivity.this, connection.getLabel(), device.getAddress());
                                        }
                                    }, 100);
                                    // Both timeouts are cancelled and a fresh connectTimeoutTask
                                    // is set for 6000 ms, so only one timeout chain is queued at a
                                    // time.
                                    handler.removeCallbacks(connectTimeoutTask);
                                    handler.removeCallbacks(scanTimeoutTask);
                                    handler.postDelayed(connectTimeoutTask, 6000);
                                    break;
                                }
                            }
                        }
                    }

                }

                @Override
                public void onScanUnavailable(boolean locationUnavailable, boolean btUnavailable) {
                }


                @Override
                public void onBluetoothReady() {
                }

            });
        }
        scanner.startScan();
    }

}
