/*
 * Coordinates two Bluetooth LE peripherals, a dock and a remote, each driven through its own
 * GattClient taken from BluetoothHub, and keeps the chosen address of each in the "TorroDor"
 * preferences under Select_Dock_Address and Select_Remote_Address. startScan feeds scan results
 * into bleDevices, and a background thread turns that list every 250 ms into dock and remote
 * DeviceInfo lists for a ScanListener. connectDock and connectRemote connect, switch or drop the
 * selected device and store the choice. Incoming 6-byte frames are matched against CommandBytes
 * patterns and turned into integer opcodes for a CommandCallback, some of them also updating the
 * firmware id, version, mode and update flags held here. A chain of Handler tasks resolves the
 * remembered addresses after a scan and schedules reconnects or a new scan.
 */
package com.torrodor.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.BluetoothHub;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Central BLE controller for dock and remote.
 */
public final class BleDeviceController {

    // Known dock names
    public static final String[] DOCK_DEVICE_NAMES = {
            "FieBot-Dock",
            "FieBot-Dock2L",
            "FieBot-Dock2",
            "FieBot-DockL1",
            "Genie-Dock",
            "GenieIR-Dock",
            "Genie-Dock3",
            "Genie-AFu2",
            "A-Fu",
            "Gimbal-Dock",
            "Gimbal-Dock2",
            "AFI",
            "SwiftCam-Live",
            "RK-S8",
            "SP-G6",
            "wewow",
            "sunfly",
            "SUNFLY",
            "AFI-V3",
            "PinChuang",
            "GIMBAL_22",
            "Gimbal-D1",
            "Genie-Dock2",
            "X Selfie-Dock",
            "Picbot-Dock",
            "Picbot-Dock-BLE",
            " Picbot-Dock-BLE",
            "FM360-Dock",
            "S-photo-S",
            "SP-G7",
            "Stick-Robot",
            "WONEW BR17-BLE",
            "Wonew BR17-BLE",
            "Selfie_Stick_BLE",
            "Stick-RobotS",
            "i-Smile_BLE",
            "Smart SelfieStick",
            "ZMO-GIMBAL"
    };
    // Known remote names
    public static final String[] REMOTE_DEVICE_NAMES = {
            "FieBot-Rmt",
            "FieBot-Rmt2",
            "Genie-Rmt",
            "Gimbal-Remote",
            "Gimbal-Dock"
    };
    // Static state flags
    public static boolean connectionReady;
    /**
     * Written by initBluetooth from the system's Bluetooth LE feature flag. Being static, it is
     * set by the last controller to call initBluetooth, for every instance, and isAdapterReady
     * reads it.
     */
    public static boolean bleSupported;
    /**
     * Opened lazily by getNameCache on the "bleNameAddress" file with whichever Context asks
     * first, then reused by every later call whatever context is passed.
     */
    private static SharedPreferences nameCache;
    // Device objects
    public String dockFid;
    /**
     * Raw firmware id byte from byte 3 of the dock's version frame; sendPingAlt receives it when
     * the dock reports the end of an update. dockFid holds the same byte as two uppercase hex
     * digits.
     */
    public byte dockFidByte;
    /**
     * Filled from the remote's version frame the same way as the dock fields: two hex digits of
     * byte 3 here, with remoteFidByte keeping the raw byte for sendPingAlt.
     */
    public String remoteFid;
    public byte remoteFidByte;
    /**
     * 0 until a mode frame arrives; the dock state decoder sets it to 1 or 2 for two of the mode
     * frames and back to 0 for a third.
     */
    public int dockMode = 0;
    /**
     * Unsigned reading of byte 4 of a version frame, so it stays within 0 to 255; for example byte
     * 0x14 formats as "14" and parses to 20.
     */
    public int dockVersion = 0;
    public int remoteVersion = 0;
    /**
     * Both lists stay the same objects for the life of the controller. startScan clears them, and
     * each polling round clears and refills them on the UI thread, so a ScanListener holding them
     * sees them change in place.
     */
    public List<DeviceInfo> dockList;
    public List<DeviceInfo> remoteList;
    /**
     * Each scan result is handed to the UI thread and added only if no entry with the same address
     * exists, so repeated advertisements of one device keep a single entry. The add is locked on
     * bleDevices because the polling thread copies the list under the same lock.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (bleDevices) {
                        if (!containsDevice(device)) {
                            bleDevices.add(device);
                        }
                    }
                }
            });
        }
    };
    private Activity activity;
    /**
     * Volatile because the UI thread writes it and the polling thread started by startScan reads
     * it at the top of each round; setting it false ends that thread after its current pause.
     */
    private volatile boolean scanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Null until initBluetooth finds BLE support. startScan synchronizes on it, so initBluetooth
     * must succeed before any scan. It is also the lock for every add and copy.
     */
    private ArrayList<BluetoothDevice> bleDevices;
    /**
     * The two clients come from BluetoothHub; the dock client is connected with slot id "1" and
     * the remote client with "2", and the state listeners, frame decoders and update readers below
     * attach to them.
     */
    private GattClient dockManager;
    private GattClient remoteManager;
    private SharedPreferences prefs;
    // Listeners
    private CommandCallback dockCallback;
    private CommandCallback dockStateCallback;
    private CommandCallback remoteCallback;
    private ConnectionListener connectionListener;
    private ScanListener scanListener;
    /**
     * Bound to the looper of the thread that creates the controller; the scan and reconnect tasks
     * below all run through it, and cancelPendingTasks removes the named ones from it.
     */
    private Handler taskHandler = new Handler();
    /**
     * First step of a chain in which each task posts the next: scan for 500 ms, stop, wait another
     * 500 ms, then check the remembered addresses.
     */
    private Runnable scanStartTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                ConnectionListener listener = connectionListener;
            }
            // Uses the adapter directly, so initBluetooth must have found BLE support first.
            setLeScanEnabled(true);
            taskHandler.postDelayed(scanStopTask, 500L);
        }
    };
    private Runnable scanStopTask = new Runnable() {
        @Override
        public void run() {
            setLeScanEnabled(false);
            // scanCheckTask runs 500 ms after the scan stops and reads whatever bleDevices holds
            // by then.
            taskHandler.postDelayed(scanCheckTask, 500L);
        }
    };
    /**
     * Address of the selected device that was already connected when startScan ran, or empty;
     * createDeviceInfo marks the matching entry enabled.
     */
    private String dockScanAddress = "";
    private String remoteScanAddress = "";
    /**
     * Unsigned byte 5 of a commandSlot22 frame, stored only when the dock id is "FD", its version
     * is 20 or above and DeviceModels.isGimbalOrD1Record is false; read through getDockParam.
     */
    private int dockParam = 0;
    /**
     * Set by startDockUpdate and startRemoteUpdate. The frame decoders pass handshake frames to
     * them and stop them 1.5 s after an end frame; both are null until an update starts.
     */
    private AssetFeedReader dockUpdater;
    private AssetFeedReader remoteUpdater;
    /**
     * A second handler on the constructing thread, used for the update-stop delays, the 100 ms
     * reconnect in connectDevice and the 3 s remote follow-up; cancelPendingTasks does not touch
     * it.
     */
    private Handler delayHandler;
    /**
     * Set by scanCheckTask when a remembered address appears in bleDevices, and read by the retry
     * tasks it posts later.
     */
    private boolean dockFound = false;
    private boolean remoteFound = false;
    /**
     * Resolves the two remembered addresses, marks which of them the last scan saw, then picks
     * follow-up tasks by which addresses are stored and which failed to resolve.
     */
    private Runnable scanCheckTask = new Runnable() {
        private boolean dockError = false;
        private boolean remoteError = false;

        @Override
        public void run() {
            // Cleared first so a device only counts as found if the current contents of bleDevices
            // include it.
            dockFound = false;
            remoteFound = false;
            String selectedDockAddress = prefs.getString("Select_Dock_Address", "");
            String selectedRemoteAddress = prefs.getString("Select_Remote_Address", "");
            BluetoothAdapter adapter = getBluetoothAdapter();
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that
            // failure sets the error flag and leaves dockDevice holding its previous value.
            try {
                dockDevice = adapter.getRemoteDevice(selectedDockAddress);
            } catch (IllegalArgumentException iae) {
                "dock error:".concat(String.valueOf(iae));
                debugLog();
                dockError = true;
            }
            try {
                remoteDevice = adapter.getRemoteDevice(selectedRemoteAddress);
            } catch (IllegalArgumentException iae) {
                "remote error:".concat(String.valueOf(iae));
                debugLog();
                remoteError = true;
            }

            ArrayList<BluetoothDevice> currentDevices = getBleDevices();
            if (currentDevices.size() > 0) {
                for (int i = 0; i < currentDevices.size(); i++) {
                    BluetoothDevice device = currentDevices.get(i);
                    // Matching is by address string, so a device object from the scan and one from
                    // getRemoteDevice compare equal whenever their addresses agree.
                    if (dockDevice != null && device.getAddress().equals(dockDevice.getAddress())) {
                        dockFound = true;
                    }
                    if (remoteDevice != null && device.getAddress().equals(remoteDevice.getAddress())) {
                        remoteFound = true;
                    }
                }
                // Both addresses stored. Both failed: idleTask now and a new scan at 500 ms. Only
                // the remote failed: the dock retry at 500 ms. Only the dock failed: the remote
                // retry at 500 ms and idleTask at 1000 ms. Both resolved: the remote retry at 500
                // ms and the dock retry at 1500 ms, so the remote connect is attempted first.
                if (selectedDockAddress.length() > 0 && selectedRemoteAddress.length() > 0) {
                    if (dockError && remoteError) {
                        taskHandler.post(idleTask);
                        taskHandler.postDelayed(scanRestartTask, 500L);
                    } else if (!dockError && remoteError) {
                        taskHandler.postDelayed(dockRetryTask, 500L);
                    } else if (dockError && !remoteError) {
                        taskHandler.postDelayed(remoteRetryTask, 500L);
                        taskHandler.postDelayed(idleTask, 1000L);
                    } else if (!dockError && !remoteError) {
                        taskHandler.postDelayed(remoteRetryTask, 500L);
                        taskHandler.postDelayed(dockRetryTask, 1500L);
                    }
                } else if (selectedDockAddress.length() > 0 && selectedRemoteAddress.length() == 0) {
                    if (dockError) {
                        ConnectionListener listener = connectionListener;
                        ScanListener scan = scanListener;
                        rescanAfterDockError();
                    } else {
                        taskHandler.postDelayed(dockRetryTask, 500L);
                    }
                } else if (selectedDockAddress.length() == 0 && selectedRemoteAddress.length() > 0) {
                    if (remoteError) {
                        ConnectionListener listener = connectionListener;
                        ScanListener scan = scanListener;
                        rescanAfterRemoteError();
                    } else {
                        taskHandler.post(idleTask);
                        taskHandler.postDelayed(remoteRetryTask, 500L);
                        taskHandler.postDelayed(dockRetryTask, 1000L);
                    }
                } else if (selectedDockAddress.length() == 0 && selectedRemoteAddress.length() == 0) {
                    return;
                }
            } else {
                taskHandler.post(idleTask);
                taskHandler.postDelayed(scanRestartTask, 500L);
            }
        }
    };
    /**
     * Connects the dock only when the check saw it and the client is not connected, then posts
     * idleTask 2.25 s later; when the dock was not seen it schedules a rescan instead.
     */
    private Runnable dockRetryTask = new Runnable() {
        @Override
        public void run() {
            if (dockFound) {
                if (!dockManager.connected) {
                    dockManager.connect(dockDevice, "1");
                    taskHandler.postDelayed(idleTask, 2250L);
                    if (connectionListener != null) {
                        ConnectionListener listener = connectionListener;
                    }
                }
            } else {
                ConnectionListener listener = connectionListener;
                ScanListener scan = scanListener;
                rescanAfterDockError();
            }
        }
    };
    private Runnable remoteRetryTask = new Runnable() {
        @Override
        public void run() {
            // Unlike the dock retry, a remote that was not seen triggers nothing here.
            if (remoteFound && !remoteManager.connected) {
                remoteManager.connect(remoteDevice, "2");
            }
        }
    };
    /**
     * Calls startScan with the listener from the previous scan, which clears bleDevices and both
     * lists and seeds them with any selected device still connected.
     */
    private Runnable scanRestartTask = new Runnable() {
        @Override
        public void run() {
            if (scanListener != null) {
                ScanListener listener = scanListener;
            }
            startScan(scanListener);
        }
    };
    private Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                ConnectionListener listener = connectionListener;
            }
        }
    };
    /**
     * Last devices resolved by scanCheckTask from the remembered addresses; they keep their value
     * when a later resolve fails.
     */
    private BluetoothDevice dockDevice = null;
    private BluetoothDevice remoteDevice = null;

    /**
     * Preferences live in "TorroDor", the same file PrefsHelper writes to. Both GATT clients
     * come from the BluetoothHub singleton.
     */
    public BleDeviceController(Activity activity) {
        // Both Handlers use the no-argument constructor, so the controller must be built on a
        // thread with a Looper, and every task posted through them runs on that thread.
        this.activity = activity;
        prefs = this.activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        delayHandler = new Handler();
        dockList = new ArrayList<>();
        remoteList = new ArrayList<>();
        BluetoothHub bluetoothHub = BluetoothHub.getInstance();
        dockManager = bluetoothHub.getFirstClient(this.activity);
        remoteManager = bluetoothHub.getSecondClient(this.activity);
    }

    /**
     * Installs a dock frame decoder that reports a smaller opcode set, 800 to 813, than
     * setDockStateCallback; both register through setPrimaryListener on the same dock client.
     * dockCallback is called without a null check, so it must be non-null before matching frames
     * arrive.
     */
    public void setDockCallback(CommandCallback callback) {
        dockCallback = callback;
        dockManager.setPrimaryListener(new GattClient.PrimaryDataListener() {
            @Override
            public void onData(final byte[] data) {
                if (data == null) {
                    return;
                }
                // Frames are dropped once the activity is finishing; otherwise all handling moves
                // to the UI thread, where dockCallback, the version fields and taskHandler are
                // used.
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder rawHex = new StringBuilder(data.length);
                            byte[] rawBytes = data;
                            int rawLength = rawBytes.length;
                            for (int i = 0; i < rawLength; i++) {
                                byte rawByte = rawBytes[i];
                                rawHex.append(String.format("%02X ", rawByte));
                            }
                            new StringBuilder("mikaReadCmd:").append((Object) rawHex);
                            if (dockCallback != null) {
                                CommandCallback current = dockCallback;
                            }
                            // Only frames of exactly 6 bytes are decoded; header holds the first 3
                            // bytes for the checks that compare only the frame type. Branches are
                            // tried in order and the first match wins, so a frame fitting two
                            // patterns gets the earlier opcode.
                            if (data.length == 6) {
                                byte[] header = Arrays.copyOf(data, 3);
                                if (CommandBytes.startsWith(data, CommandBytes.commandSlot02)) {
                                    debugLog();
                                    // Reported as 800 only while the dock client counts as
                                    // connected.
                                    if (dockManager != null && dockManager.connected) {
                                        dockCallback.onCommand(800, data);
                                    }
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot04)) {
                                    debugLog();
                                    // Opcode 801 arrives 1 s later, after commandSlot05 has
                                    // already been written to the dock.
                                    taskHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dockCallback.onCommand(801, data);
                                        }
                                    }, 1000L);
                                    debugLog();
                                    dockManager.writeCommand(CommandBytes.commandSlot05);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot18)) {
                                    dockCallback.onCommand(802, data);
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot73)) {
                                    debugLog();
                                    dockCallback.onCommand(803, data);
                                    // Byte 3 is the firmware id and byte 4 the version. "%02X" on
                                    // a byte yields two digits even for negative values, so byte
                                    // 0xFD gives "FD" and parses to 253, keeping dockVersion
                                    // within 0 to 255.
                                    dockFidByte = data[3];
                                    dockFid = String.format("%02X", data[3]);
                                    String versionHex = String.format("%02X", data[4]);
                                    dockVersion = Integer.parseInt(versionHex, 16);
                                    new StringBuilder("16(Hex):").append(versionHex).append("  10(Dec)=").append(dockVersion);
                                    debugLog();
                                    new StringBuilder("FID_Dock:").append(dockFid);
                                    debugLog();
                                    new StringBuilder("D_Ver:").append(dockVersion);
                                    debugLog();
                                    String deviceLog = "FID_Dock:" + dockFid + "\n";
                                    deviceLog = deviceLog + "D_Ver:" + dockVersion + "\n";
                                    // Appends the id and the version, one per line, through
                                    // DeviceInfo.appendToDeviceFile in the device2 package.
                                    com.torrodor.device2.DeviceInfo.appendToDeviceFile(deviceLog);
                                    debugLog();
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot62)) {
                                    dockCallback.onCommand(804, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot63)) {
                                    dockCallback.onCommand(805, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot65)) {
                                    dockCallback.onCommand(808, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot66)) {
                                    dockCallback.onCommand(806, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot69)) {
                                    dockCallback.onCommand(809, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot70)) {
                                    dockCallback.onCommand(807, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot71)) {
                                    dockCallback.onCommand(810, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot19)) {
                                    dockCallback.onCommand(811, data);
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot104)) {
                                    // Only status bytes 00 and 01 are reported, as 812 and 813;
                                    // any other value is ignored.
                                    String statusCode = String.format("%02X", data[3]);
                                    if (statusCode.equals("00")) {
                                        dockCallback.onCommand(812, data);
                                    } else if (statusCode.equals("01")) {
                                        dockCallback.onCommand(813, data);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The fuller dock decoder: besides opcodes it tracks dockMode, the firmware id and version,
     * dockParam and the dock update flag, and forwards handshakes to dockUpdater. A null callback
     * returns early and installs nothing.
     */
    public void setDockStateCallback(CommandCallback callback) {
        if (callback == null) {
            return;
        }
        dockStateCallback = callback;
        dockManager.setPrimaryListener(new GattClient.PrimaryDataListener() {
            @Override
            public void onData(final byte[] data) {
                if (data == null) {
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder rawHex = new StringBuilder(data.length);
                            byte[] rawBytes = data;
                            int rawLength = rawBytes.length;
                            for (int i = 0; i < rawLength; i++) {
                                byte rawByte = rawBytes[i];
                                rawHex.append(String.format("%02X ", rawByte));
                            }
                            new StringBuilder("mikaReadCmd:").append((Object) rawHex);
                            if (dockStateCallback != null) {
                                CommandCallback current = dockStateCallback;
                            }
                            if (data.length == 6) {
                                byte[] header = Arrays.copyOf(data, 3);
                                if (CommandBytes.startsWith(data, CommandBytes.commandSlot02)) {
                                    debugLog();
                                    // Opcode 301 is reported only while the dock client counts as
                                    // connected.
                                    if (dockManager != null && dockManager.connected) {
                                        dockStateCallback.onCommand(301, data);
                                    }
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot04)) {
                                    debugLog();
                                    // commandSlot05 is written to the dock at once; opcode 300
                                    // follows 1 s later and only if both clients count as
                                    // connected at that moment, so with the dock alone connected
                                    // this frame yields no opcode.
                                    taskHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dockManager != null && dockManager.connected
                                                    && remoteManager != null && remoteManager.connected) {
                                                dockStateCallback.onCommand(300, data);
                                            }
                                        }
                                    }, 1000L);
                                    debugLog();
                                    dockManager.writeCommand(CommandBytes.commandSlot05);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot07)) {
                                    debugLog();
                                    // Marks an update pending in "TorroDor" under
                                    // "dockISPisUpdate" plus the selected dock address, so the
                                    // flag is kept per device; a later handshake frame reads it
                                    // back.
                                    String dockAddress = prefs.getString("Select_Dock_Address", "");
                                    PrefsHelper.putPreference(activity, "TorroDor",
                                            "dockISPisUpdate".concat(String.valueOf(dockAddress)), Boolean.TRUE);
                                    dockStateCallback.onCommand(240, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot09)) {
                                    debugLog();
                                    dockStateCallback.onCommand(200, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot18)) {
                                    dockStateCallback.onCommand(210, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot23)) {
                                    debugLog();
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot24)) {
                                    // dockMode records which mode frame came last; these three
                                    // frames and commandSlot23 report no opcode.
                                    debugLog();
                                    dockMode = 1;
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot25)) {
                                    debugLog();
                                    dockMode = 2;
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot26)) {
                                    debugLog();
                                    dockMode = 0;
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot73)) {
                                    debugLog();
                                    dockStateCallback.onCommand(260, data);
                                    dockFidByte = data[3];
                                    dockFid = String.format("%02X", data[3]);
                                    String versionHex = String.format("%02X", data[4]);
                                    dockVersion = Integer.parseInt(versionHex, 16);
                                    new StringBuilder("16(Hex):").append(versionHex).append("  10(Dec)=").append(dockVersion);
                                    debugLog();
                                    new StringBuilder("FID_Dock:").append(dockFid);
                                    debugLog();
                                    new StringBuilder("D_Ver:").append(dockVersion);
                                    debugLog();
                                    String deviceLog = "FID_Dock:" + dockFid + "\n";
                                    deviceLog = deviceLog + "D_Ver:" + dockVersion + "\n";
                                    com.torrodor.device2.DeviceInfo.appendToDeviceFile(deviceLog);
                                    debugLog();
                                    // With id "FD", versions 0 to 15 report 220, versions 20 and
                                    // up send commandSlot20 when DeviceModels.isGimbalOrD1Record
                                    // is false, and 16 to 19 do neither. Example: byte 4 of 0x0A
                                    // gives 10 and opcode 220.
                                    if (dockFid.equals("FD") && dockVersion >= 0 && dockVersion < 16) {
                                        dockStateCallback.onCommand(220, data);
                                    }
                                    if (dockFid.equals("FD") && dockVersion >= 20
                                            && !DeviceModels.isGimbalOrD1Record(dockManager)) {
                                        dockManager.writeCommand(CommandBytes.commandSlot20);
                                    }
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot22)) {
                                    // The param byte is kept under the same id and version rule
                                    // used after the version frame; opcode 267 is reported either
                                    // way.
                                    if (dockFid.equals("FD") && dockVersion >= 20
                                            && !DeviceModels.isGimbalOrD1Record(dockManager)) {
                                        String paramHex = String.format("%02X", data[5]);
                                        dockParam = Integer.parseInt(paramHex, 16);
                                    }
                                    dockStateCallback.onCommand(267, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot81)) {
                                    // The handshake goes to the current dock reader if one exists;
                                    // opcode 250 is added only while the per-address dock update
                                    // flag is true.
                                    if (dockUpdater != null) {
                                        dockUpdater.onHandshake(data);
                                    }
                                    String dockAddress = prefs.getString("Select_Dock_Address", "");
                                    boolean dockISPisUpdate = prefs.getBoolean("dockISPisUpdate".concat(String.valueOf(dockAddress)), false);
                                    if (dockISPisUpdate) {
                                        dockStateCallback.onCommand(250, data);
                                    }
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot80)) {
                                    debugLog();
                                    // A remote end-of-update frame arriving through the dock: the
                                    // remote's flag is cleared, the remote is pinged with its
                                    // firmware id byte, and its reader is stopped 1.5 s later.
                                    String remoteAddress = prefs.getString("Select_Remote_Address", "");
                                    PrefsHelper.putPreference(activity, "TorroDor",
                                            "remoteISPisUpdate".concat(String.valueOf(remoteAddress)), Boolean.FALSE);
                                    remoteManager.sendPingAlt(remoteFidByte);
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (remoteUpdater != null) {
                                                remoteUpdater.stop();
                                            }
                                        }
                                    }, 1500L);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot78)) {
                                    debugLog();
                                    // Reported on remoteCallback, so setRemoteCallback must have
                                    // run before this frame arrives.
                                    remoteCallback.onCommand(91, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot79)) {
                                    debugLog();
                                    // End of a dock update: clears the flag that commandSlot07
                                    // set, pings the dock with dockFidByte, and stops dockUpdater
                                    // 1.5 s later on delayHandler.
                                    String dockAddress = prefs.getString("Select_Dock_Address", "");
                                    PrefsHelper.putPreference(activity, "TorroDor",
                                            "dockISPisUpdate".concat(String.valueOf(dockAddress)), Boolean.FALSE);
                                    dockManager.sendPingAlt(dockFidByte);
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dockUpdater != null) {
                                                dockUpdater.stop();
                                            }
                                        }
                                    }, 1500L);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot77)) {
                                    debugLog();
                                    dockStateCallback.onCommand(230, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot83)) {
                                    dockStateCallback.onCommand(1000, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot85)) {
                                    dockStateCallback.onCommand(1010, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot87)) {
                                    dockStateCallback.onCommand(1020, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot88)) {
                                    // Byte 3 of zero gives 1030; any non-zero byte gives 1035.
                                    if (data[3] == 0) {
                                        dockStateCallback.onCommand(1030, data);
                                    } else {
                                        dockStateCallback.onCommand(1035, data);
                                    }
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot98)) {
                                    dockStateCallback.onCommand(1040, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot104)) {
                                    // Status bytes 00 to 07 map in order to 271 to 278, so 05
                                    // gives 276; any other value is ignored.
                                    String statusCode = String.format("%02X", data[3]);
                                    if (statusCode.equals("00")) {
                                        dockStateCallback.onCommand(271, data);
                                    } else if (statusCode.equals("01")) {
                                        dockStateCallback.onCommand(272, data);
                                    } else if (statusCode.equals("02")) {
                                        dockStateCallback.onCommand(273, data);
                                    } else if (statusCode.equals("03")) {
                                        dockStateCallback.onCommand(274, data);
                                    } else if (statusCode.equals("04")) {
                                        dockStateCallback.onCommand(275, data);
                                    } else if (statusCode.equals("05")) {
                                        dockStateCallback.onCommand(276, data);
                                    } else if (statusCode.equals("06")) {
                                        dockStateCallback.onCommand(277, data);
                                    } else if (statusCode.equals("07")) {
                                        dockStateCallback.onCommand(278, data);
                                    }
                                } else if (Arrays.equals(header, CommandBytes.commandSlot37)) {
                                    dockStateCallback.onCommand(261, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot38)) {
                                    dockStateCallback.onCommand(262, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot39)) {
                                    dockStateCallback.onCommand(263, data);
                                } else if (Arrays.equals(header, CommandBytes.commandSlot40)) {
                                    dockStateCallback.onCommand(264, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot109)) {
                                    dockStateCallback.onCommand(900, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot62)) {
                                    dockStateCallback.onCommand(400, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot63)) {
                                    dockStateCallback.onCommand(401, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot64)) {
                                    dockStateCallback.onCommand(402, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot65)) {
                                    dockStateCallback.onCommand(405, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot66)) {
                                    dockStateCallback.onCommand(403, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot69)) {
                                    dockStateCallback.onCommand(406, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot70)) {
                                    dockStateCallback.onCommand(404, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot71)) {
                                    dockStateCallback.onCommand(407, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot19)) {
                                    dockStateCallback.onCommand(408, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot72)) {
                                    dockStateCallback.onCommand(410, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot14)) {
                                    dockStateCallback.onCommand(105, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot13)) {
                                    dockStateCallback.onCommand(104, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot16)) {
                                    dockStateCallback.onCommand(266, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot15)) {
                                    dockStateCallback.onCommand(265, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot32)) {
                                    dockStateCallback.onCommand(310, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot34)) {
                                    dockStateCallback.onCommand(311, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot36)) {
                                    dockStateCallback.onCommand(312, data);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Decoder for the remote's frames, installed through setSecondaryListener on the remote
     * client; a null callback returns early. Unlike the dock decoders, the null and empty check
     * happens after the hop to the UI thread.
     */
    public void setRemoteCallback(CommandCallback callback) {
        if (callback == null) {
            return;
        }
        remoteCallback = callback;
        remoteManager.setSecondaryListener(new GattClient.SecondaryDataListener() {
            @Override
            public void onData(final byte[] data) {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null || data.length <= 0) {
                                return;
                            }
                            if (data.length == 6) {
                                byte[] header = Arrays.copyOf(data, 3);
                                if (CommandBytes.startsWith(data, CommandBytes.commandSlot47)) {
                                    debugLog();
                                    // Timeline for this frame: commandSlot52 is written and 92
                                    // reported at once, 100 is reported after 1 s on taskHandler,
                                    // and after 3 s on delayHandler 92 is reported again and
                                    // commandSlot46 is written.
                                    remoteManager.writeCommand(CommandBytes.commandSlot52);
                                    remoteCallback.onCommand(92, data);
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteCallback.onCommand(92, data);
                                            debugLog();
                                            remoteManager.writeCommand(CommandBytes.commandSlot46);
                                        }
                                    }, 3000L);
                                    taskHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            remoteCallback.onCommand(100, data);
                                        }
                                    }, 1000L);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot45)) {
                                    debugLog();
                                    // Sets the remote's per-address update flag, read back when a
                                    // handshake frame arrives.
                                    String remoteAddress = prefs.getString("Select_Remote_Address", "");
                                    PrefsHelper.putPreference(activity, "TorroDor",
                                            "remoteISPisUpdate".concat(String.valueOf(remoteAddress)), Boolean.TRUE);
                                    remoteCallback.onCommand(101, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot53)) {
                                    debugLog();
                                    remoteCallback.onCommand(70, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot54)) {
                                    debugLog();
                                    remoteCallback.onCommand(71, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot55)) {
                                    debugLog();
                                    remoteCallback.onCommand(72, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot56)) {
                                    debugLog();
                                    remoteCallback.onCommand(73, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot57)) {
                                    debugLog();
                                    remoteCallback.onCommand(74, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot58)) {
                                    debugLog();
                                    remoteCallback.onCommand(75, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot59)) {
                                    debugLog();
                                    remoteCallback.onCommand(76, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot60)) {
                                    debugLog();
                                    remoteCallback.onCommand(77, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot61)) {
                                    debugLog();
                                    remoteCallback.onCommand(78, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot62)) {
                                    debugLog();
                                    remoteCallback.onCommand(10, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot63)) {
                                    debugLog();
                                    remoteCallback.onCommand(20, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot65)) {
                                    debugLog();
                                    remoteCallback.onCommand(40, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot66)) {
                                    debugLog();
                                    remoteCallback.onCommand(30, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot69)) {
                                    debugLog();
                                    remoteCallback.onCommand(41, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot70)) {
                                    debugLog();
                                    remoteCallback.onCommand(31, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot71)) {
                                    debugLog();
                                    remoteCallback.onCommand(50, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot67)) {
                                    debugLog();
                                    remoteCallback.onCommand(60, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot68)) {
                                    debugLog();
                                    remoteCallback.onCommand(61, data);
                                } else if (CommandBytes.startsWith(header, CommandBytes.commandSlot76)) {
                                    debugLog();
                                    // Same decoding as the dock version frame: byte 3 becomes
                                    // remoteFid and remoteFidByte, byte 4 the unsigned
                                    // remoteVersion.
                                    remoteFidByte = data[3];
                                    remoteFid = String.format("%02X", data[3]);
                                    String versionHex = String.format("%02X", data[4]);
                                    remoteVersion = Integer.parseInt(versionHex, 16);
                                    new StringBuilder("16(Hex):").append(versionHex).append("  10(Dec)=").append(remoteVersion);
                                    debugLog();
                                    new StringBuilder("FID_Remo:").append(remoteFid);
                                    debugLog();
                                    new StringBuilder("R_Ver:").append(remoteVersion);
                                    debugLog();
                                    if (remoteFid.equals("FD") && remoteVersion < 0 && remoteVersion >= 176) {
                                        remoteCallback.onCommand(90, data);
                                    }
                                    debugLog();
                                } else if (Arrays.equals(header, CommandBytes.commandSlot81)) {
                                    // Handshake for the remote reader; opcode 102 is added only
                                    // while the remote's per-address update flag is true.
                                    if (remoteUpdater != null) {
                                        remoteUpdater.onHandshake(data);
                                    }
                                    String remoteAddress = prefs.getString("Select_Remote_Address", "");
                                    boolean remoteISPisUpdate = prefs.getBoolean("remoteISPisUpdate".concat(String.valueOf(remoteAddress)), false);
                                    if (remoteISPisUpdate) {
                                        remoteCallback.onCommand(102, data);
                                    }
                                } else if (Arrays.equals(header, CommandBytes.commandSlot100)) {
                                    String hexValue = String.format("%02X", data[5]);
                                    "gimbalChangeMode:".concat(String.valueOf(hexValue));
                                    debugLog();
                                    // The mode byte is passed on only while the dock client counts
                                    // as connected; otherwise the frame has no effect.
                                    if (dockManager != null && dockManager.connected) {
                                        // Forwards the mode byte to the dock inside the shared command template.
                                        GattClient gimbalClient = dockManager;
                                        byte mode = data[5];
                                        byte[] gimbalCommand = CommandBytes.commandSlot99;
                                        gimbalCommand[5] = mode;
                                        gimbalClient.writeCommand(gimbalCommand);
                                    }
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot13)) {
                                    remoteCallback.onCommand(104, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot14)) {
                                    remoteCallback.onCommand(105, data);
                                } else if (CommandBytes.startsWith(data, CommandBytes.commandSlot15)) {
                                    remoteCallback.onCommand(265, data);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the value stored by the last qualifying commandSlot22 frame, or 0 before one
     * arrives.
     */
    public int getDockParam() {
        return dockParam;
    }

    /**
     * Each call builds a fresh reader for the remote client with its asset name and preference
     * keys and starts it; the field then points at the new reader, which is the one handshake and
     * end frames reach.
     */
    public void startRemoteUpdate(AssetFeedReader.FeedListener listener) {
        remoteUpdater = new AssetFeedReader(activity, remoteManager, "PTR360R.bin");
        remoteUpdater.setKeys("remoteISPError", "Select_Remote_Address");
        remoteUpdater.setListener(listener);
        remoteUpdater.start();
    }

    /**
     * Dock counterpart of startRemoteUpdate, using the dock client and the dock's preference keys.
     */
    public void startDockUpdate(AssetFeedReader.FeedListener listener) {
        dockUpdater = new AssetFeedReader(activity, dockManager, "PTR360D.bin");
        dockUpdater.setKeys("dockISPError", "Select_Dock_Address");
        dockUpdater.setListener(listener);
        dockUpdater.start();
    }

    /**
     * Asks the package manager for the BLE feature; only on success does it fetch the adapter and
     * create bleDevices, which scanning needs. The adapter can still come back null, which
     * isAdapterReady reports.
     */
    @TargetApi(18)
    public boolean initBluetooth() {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bleSupported = false;
        } else {
            bleSupported = true;
        }
        if (bleSupported) {
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            bleDevices = new ArrayList<>();
        }
        return bleSupported;
    }

    /**
     * True only when BLE is supported and initBluetooth obtained an adapter.
     */
    public boolean isAdapterReady() {
        if (!bleSupported) {
            return false;
        }
        return bluetoothAdapter != null;
    }

    /**
     * The dock is connected with slot id "1" and its choice stored under Select_Dock_Address;
     * connectRemote uses "2" and Select_Remote_Address.
     */
    public void connectDock(DeviceInfo device, ConnectCallback callback) {
        connectDevice(device, callback, dockManager, "Select_Dock_Address", "1");
    }

    public void connectRemote(DeviceInfo device, ConnectCallback callback) {
        connectDevice(device, callback, remoteManager, "Select_Remote_Address", "2");
    }

    /**
     * Four cases, keyed on the stored address. Choosing the stored device while connected
     * disconnects, closes, clears the preference and reports false. Choosing it while not
     * connected reconnects without rewriting the preference. Choosing device B while A is
     * connected drops A, clears the preference and connects B 100 ms later, storing B. With
     * nothing stored, the device is connected and stored.
     */
    private void connectDevice(DeviceInfo info, final ConnectCallback result, final GattClient manager, final String prefKey, final String slotId) {
        final String address = info.address;
        String selected = prefs.getString(prefKey, "");
        if (selected.length() > 0) {
            if (address.equals(selected)) {
                if (manager.connected) {
                    manager.setLabel("");
                    manager.disconnect();
                    manager.closeGatt();
                    PrefsHelper.putPreference(activity, "TorroDor", prefKey, "");
                    notifyResult(result, false);
                } else {
                    connectAddress(address, result, false, prefKey, manager, slotId);
                }
            } else {
                if (manager.connected) {
                    manager.setLabel("");
                    manager.disconnect();
                    manager.closeGatt();
                    PrefsHelper.putPreference(activity, "TorroDor", prefKey, "");
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectAddress(address, result, true, prefKey, manager, slotId);
                        }
                    }, 100L);
                } else {
                    connectAddress(address, result, true, prefKey, manager, slotId);
                }
            }
        } else {
            this.connectAddress(address, result, true, prefKey, manager, slotId);
        }
    }

    private void connectAddress(String address, ConnectCallback result, boolean updatePref, String prefKey, GattClient manager, String slotId) {
        // Scanning is stopped before connecting, which also ends the polling thread.
        stopScan();
        // getRemoteDevice throws IllegalArgumentException for a malformed address, in which case
        // nothing is connected, stored or reported.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        manager.connect(device, slotId);
        // The label comes from the advertised name or the cached one; with neither, setLabel is
        // not called.
        String info = getDeviceName(activity, device);
        if (device != null && !TextUtils.isEmpty(info)) {
            manager.setLabel(info);
        }
        if (updatePref) {
            PrefsHelper.putPreference(activity, "TorroDor", prefKey, address);
        }
        // true means connect was requested, not that the link is up; link changes arrive through
        // the state listeners.
        notifyResult(result, true);
    }

    /**
     * A null callback is allowed and skipped.
     */
    private static void notifyResult(ConnectCallback result, boolean connected) {
        if (result != null) {
            result.onResult(connected);
        }
    }

    /**
     * Wraps the caller's listener so state 0 first disconnects and closes the dock client; the
     * caller still hears every state, 0 included. It registers through the same setStateListener
     * as setDockStateListener and setDockStateCallback.
     */
    public void setDockStatusListener(final GattClient.StateListener listener) {
        if (dockManager != null) {
            dockManager.setStateListener(new GattClient.StateListener() {
                @Override
                public void onStateChanged(int status) {
                    if (status == 0) {
                        pauseDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(status);
                    }
                }
            });
        }
    }

    public void setDockCompletionListener(GattClient.CompletionListener listener) {
        if (dockManager != null) {
            dockManager.setCompletionListener(listener);
        }
    }

    /**
     * Same wrapping as setDockStatusListener; a null listener still installs the wrapper, so state
     * 0 keeps closing the dock client.
     */
    public void setDockStateListener(final GattClient.StateListener listener) {
        if (dockManager != null) {
            dockManager.setStateListener(new GattClient.StateListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == 0) {
                        pauseDock();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Same slot as setDockStateListener; the screen hears only whether the dock is still
     * connected.
     */
    public void setDockStateCallback(final DockStateCallback callback) {
        // callback must be non-null; it is asked on every state change and receives the client's
        // connected flag, read after the state-0 disconnect and close have been called.
        setDockStateListener(new GattClient.StateListener() {
            @Override
            public void onStateChanged(int state) {
                callback.onDockStateChanged(dockManager.connected);
            }
        });
    }

    public void setRemoteCompletionListener(GattClient.CompletionListener listener) {
        if (remoteManager != null) {
            remoteManager.setCompletionListener(listener);
        }
    }

    /**
     * Remote counterpart of setDockStatusListener: state 0 disconnects and closes the remote
     * client before the caller hears it.
     */
    public void setRemoteStatusListener(final GattClient.StateListener listener) {
        if (remoteManager != null) {
            remoteManager.setStateListener(new GattClient.StateListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == 0) {
                        pauseRemote();
                    }
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * False when the client is missing; otherwise the client's own connected flag.
     */
    public boolean isDockConnected() {
        if (dockManager != null) {
            return dockManager.connected;
        }
        return false;
    }

    public boolean isRemoteConnected() {
        if (remoteManager != null) {
            return remoteManager.connected;
        }
        return false;
    }

    public GattClient getDockManager() {
        return dockManager;
    }

    public GattClient getRemoteManager() {
        return remoteManager;
    }

    /**
     * Returns the adapter obtained by initBluetooth, or null when it was never set.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            return null;
        }
        return bluetoothAdapter;
    }

    public ArrayList<BluetoothDevice> getBleDevices() {
        return bleDevices;
    }

    /**
     * Starts or stops the LE scan without touching bleDevices or the lists and without starting a
     * polling thread; the listener from the last startScan is told the new state. Needs a non-null
     * adapter.
     */
    public void setLeScanEnabled(boolean enabled) {
        if (enabled) {
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
    }

    /**
     * Returns without notifying anyone when there is no adapter. Otherwise scanning goes false
     * before the listener hears it, which ends the polling thread at its next round.
     */
    public void stopScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        scanning = false;
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    /**
     * Resets bleDevices, both lists and the seeded addresses, then puts each selected device that
     * is still connected back into bleDevices, so it is listed even without being seen in this
     * scan.
     */
    public void startScan(final ScanListener listener) {
        scanListener = listener;
        synchronized (bleDevices) {
            bleDevices.clear();
        }
        dockList.clear();
        remoteList.clear();
        dockScanAddress = "";
        remoteScanAddress = "";
        if (prefs.getString("Select_Dock_Address", "").length() > 0 && dockManager.connected) {
            String address = prefs.getString("Select_Dock_Address", "");
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            synchronized (bleDevices) {
                bleDevices.add(device);
            }
            dockScanAddress = address;
        }
        if (prefs.getString("Select_Remote_Address", "").length() > 0 && remoteManager.connected) {
            String address = prefs.getString("Select_Remote_Address", "");
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            synchronized (bleDevices) {
                bleDevices.add(device);
            }
            remoteScanAddress = address;
        }
        // Each call starts its own polling thread, which runs while scanning stays true.
        scanning = true;
        if (listener != null) {
            listener.onScanStateChanged(scanning);
        }
        bluetoothAdapter.startLeScan(scanCallback);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                while (scanning) {
                    final List<DeviceInfo> docks = new ArrayList<>();
                    final List<DeviceInfo> remotes = new ArrayList<>();
                    ArrayList<BluetoothDevice> devices;
                    // The list is copied under the lock so name lookups run without holding it
                    // while scan results keep arriving.
                    synchronized (bleDevices) {
                        devices = new ArrayList<>(bleDevices);
                    }
                    for (int i = 0; i < devices.size(); i++) {
                        BluetoothDevice device = devices.get(i);
                        String info = getDeviceName(activity, device);
                        if (!TextUtils.isEmpty(info)) {
                            Activity current = activity;
                            // A name accepted by isKnownDevice always goes to docks, even if
                            // isKnownRemote would also accept it; devices with neither an
                            // advertised nor a cached name are skipped, as are repeated addresses.
                            if (ProductPrefs.isKnownDevice(info) && !containsDeviceInfo(docks, device)) {
                                docks.add(docks.size(), createDeviceInfo(device, "1"));
                            } else {
                                Activity currentForRemote = activity;
                                if (ProductPrefs.isKnownRemote(info) && !containsDeviceInfo(remotes, device)) {
                                    remotes.add(remotes.size(), createDeviceInfo(device, "2"));
                                }
                            }
                        }
                    }
                    // The rebuilt lists are swapped into dockList and remoteList in one UI-thread
                    // step, so the listener sees both lists from the same round.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dockList.clear();
                                dockList.addAll(docks);
                                remoteList.clear();
                                remoteList.addAll(remotes);
                                if (listener != null) {
                                    listener.onDevicesUpdated(dockList, remoteList);
                                }
                            }
                        });
                    }
                    // 250 ms between rounds; an interrupt only cuts one pause short, and the loop
                    // goes on while scanning is true.
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    /**
     * Stops scanning, then writes commandSlot12 and commandSlot17 to a connected dock and asks a
     * connected remote for data with commandSlot51.
     */
    public void resetDevices() {
        stopScan();
        if (dockManager != null && dockManager.connected) {
            dockManager.writeCommand(CommandBytes.commandSlot12);
            dockManager.writeCommand(CommandBytes.commandSlot17);
        }
        if (remoteManager != null && remoteManager.connected) {
            requestRemoteData();
        }
    }

    /**
     * Closes both clients' GATT without disconnecting; disconnectDevices only disconnects, and
     * pauseDock and pauseRemote do both for one client.
     */
    public void closeGatts() {
        if (dockManager != null) {
            dockManager.closeGatt();
        }
        if (remoteManager != null) {
            remoteManager.closeGatt();
        }
    }

    public void disconnectDevices() {
        if (dockManager != null) {
            dockManager.disconnect();
        }
        if (remoteManager != null) {
            remoteManager.disconnect();
        }
    }

    public void pauseDock() {
        if (dockManager != null) {
            dockManager.disconnect();
            dockManager.closeGatt();
        }
    }

    public void pauseRemote() {
        if (remoteManager != null) {
            remoteManager.disconnect();
            remoteManager.closeGatt();
        }
    }

    /**
     * This method and requestRemoteReset write only while the client counts as connected; the
     * other request methods write whenever the client exists.
     */
    public void requestDockSync() {
        if (dockManager != null && dockManager.connected) {
            dockManager.writeCommand(CommandBytes.commandSlot17);
        }
    }

    public void requestDockData() {
        if (dockManager != null) {
            dockManager.writeCommand(CommandBytes.commandSlot10);
        }
    }

    public void requestDockMode() {
        if (dockManager != null) {
            dockManager.writeCommand(CommandBytes.commandSlot11);
        }
    }

    public void requestDockStatus() {
        if (dockManager != null) {
            dockManager.writeCommand(CommandBytes.commandSlot12);
        }
    }

    public void requestRemoteSync() {
        if (remoteManager != null) {
            remoteManager.writeCommand(CommandBytes.commandSlot48);
        }
    }

    public void requestDockVersion() {
        if (dockManager != null) {
            dockManager.writeCommand(CommandBytes.commandSlot06);
        }
    }

    public void requestRemoteData() {
        if (remoteManager != null) {
            remoteManager.writeCommand(CommandBytes.commandSlot51);
        }
    }

    public void requestRemoteReset() {
        if (remoteManager != null && remoteManager.connected) {
            remoteManager.writeCommand(CommandBytes.commandSlot52);
        }
    }

    /**
     * Removes only the named taskHandler tasks; anonymous runnables posted on taskHandler for
     * frame replies, and everything on delayHandler, stay queued.
     */
    public void cancelPendingTasks() {
        taskHandler.removeCallbacks(scanStartTask);
        taskHandler.removeCallbacks(scanStopTask);
        taskHandler.removeCallbacks(scanCheckTask);
        taskHandler.removeCallbacks(remoteRetryTask);
        taskHandler.removeCallbacks(dockRetryTask);
        taskHandler.removeCallbacks(scanRestartTask);
        taskHandler.removeCallbacks(idleTask);
    }

    private static SharedPreferences getNameCache(Context context) {
        if (nameCache == null) {
            nameCache = context.getSharedPreferences("bleNameAddress", Context.MODE_PRIVATE);
        }
        return nameCache;
    }

    /**
     * commit writes synchronously, so the name is stored when this returns; getDeviceName falls
     * back to it for devices that report no name.
     */
    public static void saveDeviceName(Context context, String name, String address) {
        SharedPreferences prefs = getNameCache(context);
        prefs.edit().putString(address, name).commit();
    }

    private static String loadDeviceName(Context context, String address) {
        SharedPreferences prefs = getNameCache(context);
        return prefs.getString(address, "");
    }

    /**
     * Prefers the name the device reports; only when that is null or empty does it use the cached
     * name for the address, returning an empty string when none was saved.
     */
    public static String getDeviceName(Context context, BluetoothDevice device) {
        String name = device.getName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return loadDeviceName(context, device.getAddress());
    }

    /**
     * Linear search by address string; the polling thread uses it so a device appears once per
     * list.
     */
    private static boolean containsDeviceInfo(List<DeviceInfo> devices, BluetoothDevice device) {
        int count = devices.size();
        String address = device.getAddress();
        for (int i = 0; i < count; i++) {
            if (address.equals(devices.get(i).address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * slotId receives the slot id ("1" dock, "2" remote), and displayName receives the display
     * name. enabled is set only for the address seeded by startScan.
     */
    private DeviceInfo createDeviceInfo(BluetoothDevice device, String slotId) {
        // Runs on the polling thread and reads dockScanAddress and remoteScanAddress as they stand
        // when the round runs.
        DeviceInfo info = new DeviceInfo();
        info.slotId = slotId;
        info.address = device.getAddress();
        info.displayName = getDeviceName(activity, device);
        if (slotId.equals("1")) {
            if (dockScanAddress.length() > 0 && device.getAddress().equals(dockScanAddress)) {
                info.enabled = true;
            }
        } else if (remoteScanAddress.length() > 0 && device.getAddress().equals(remoteScanAddress)) {
            info.enabled = true;
        }
        return info;
    }

    /**
     * Callers must hold the bleDevices lock; scanCallback calls it inside its synchronized block
     * before adding.
     */
    private boolean containsDevice(BluetoothDevice device) {
        int count = bleDevices.size();
        String address = device.getAddress();
        for (int i = 0; i < count; i++) {
            if (address.equals(bleDevices.get(i).getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both rescan helpers post idleTask at once and scanRestartTask after 1 s; the dock and remote
     * versions behave the same.
     */
    private void rescanAfterDockError() {
        taskHandler.post(idleTask);
        taskHandler.postDelayed(scanRestartTask, 1000L);
    }

    private void rescanAfterRemoteError() {
        taskHandler.post(idleTask);
        taskHandler.postDelayed(scanRestartTask, 1000L);
    }

    // Debug log hook; intentionally empty.
    private static void debugLog() {
    }

    public interface ConnectionListener {
    }

    /**
     * Opcode values depend on which decoder delivers them: the commandSlot62 pattern, for example,
     * gives 804 through setDockCallback, 400 through setDockStateCallback and 10 through
     * setRemoteCallback. payload is the whole 6-byte frame.
     */
    public interface CommandCallback {
        void onCommand(int opcode, byte[] payload);
    }

    public interface ConnectCallback {
        void onResult(boolean connected);
    }

    /**
     * Told when the dock link drops; connected is the dock's state at that moment.
     */
    public interface DockStateCallback {
        void onDockStateChanged(boolean connected);
    }

    /**
     * onDevicesUpdated gets this controller's own dockList and remoteList, refilled every 250 ms
     * while scanning; onScanStateChanged hears each start and stop made through startScan,
     * stopScan or setLeScanEnabled.
     */
    public interface ScanListener {
        void onDevicesUpdated(List<DeviceInfo> dock, List<DeviceInfo> remote);

        void onScanStateChanged(boolean scanner);
    }

    /**
     * Answers a request of the dock (opcode 240) with a status value, carried in byte 5 of the
     * value frame.
     */
    public final void sendDockReply(int status) {
        dockManager.sendFlagCommand(status);
    }

    /**
     * Answers a request of the remote (opcode 101) the same way.
     */
    public final void sendRemoteReply(int status) {
        remoteManager.sendFlagCommand(status);
    }

    /**
     * Acknowledges the dock's shutter key (opcode 400) with the shutter frame.
     */
    public final void onShutterCommand() {
        dockManager.writeCommand(CommandBytes.SHUTTER);
    }
}
