/*
 * Runs a Bluetooth LE scan for devices that match the target strings given to it. Devices are kept
 * in two maps: main matches and secondary (remote) matches. startScan checks for BLE support and
 * the adapter's state and reports problems to the ScanListener. It then posts startScanTask,
 * delayed so that at least five seconds pass after the last stop. onLeScan fills the maps from
 * adapter callbacks. A background loop runs each second: it adds the connected dock and remote,
 * drops entries not seen for over three seconds, and posts the maps to the listener on the
 * handler's thread.
 */
package com.torrodor.analytics;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.GattClient;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.util.DeviceModels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 蓝牙扫描
 */
public final class BluetoothDeviceScanner implements BluetoothAdapter.LeScanCallback
{
    /**
     * Only the constructor adds an entry here; the checks below loop over the list.
     */
    private List<String> targetAddresses = new ArrayList<>();
    /**
     * These are concurrent maps because onLeScan, the loop thread and the task posted to the
     * handler all touch them.
     */
    private Map<String, BluetoothDevice> foundDevices = new ConcurrentHashMap<>();
    private Map<String, BluetoothDevice> secondaryDevices = new ConcurrentHashMap<>();
    /**
     * Volatile so the loop thread sees stopScan set this to false and exits within about a second.
     */
    private volatile boolean scanning = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so the five-second gap after a stop also applies across scanner instances.
     */
    private static long lastStopTime;
    private Handler handler;
    /**
     * Keeps startLeScan from being called twice; stopScan resets it.
     */
    private boolean leScanStarted = false;
    private ScanListener listener;
    private Thread scanThread;
    /**
     * Records when each address was last put into either map. The loop removes entries older than
     * 3000 ms from both maps.
     */
    private Map<String, Long> lastSeenTimes = new ConcurrentHashMap<>();
    private boolean unusedFlag = false;
    /**
     * Runs on the handler's thread. It sets scanning before it starts the loop, because the loop
     * exits at once while scanning is false.
     */
    private Runnable startScanTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (!scanning)
            {
                scanning = true;
                if (!leScanStarted)
                {
                    leScanStarted = true;
                    bluetoothAdapter.startLeScan(BluetoothDeviceScanner.this);
                }

                if (null == scanThread)
                {
                    scanThread = new Thread(scanLoopTask);
                    scanThread.start();
                }
            }
        }
    };
    /**
     * Wakes about once a second while scanning. An interrupt is only printed, and the loop carries
     * on.
     */
    private Runnable scanLoopTask = new Runnable()
    {
        @Override
        public void run()
        {
            while (scanning)
            {
                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }

                // Copied to a local because stopScan can set the field to null from another thread
                // during a pass.
                BluetoothAdapter adapter = bluetoothAdapter;
                if (scanning && adapter != null && null != listener)
                {
                    // The connected dock is added again on every pass, which keeps its
                    // lastSeenTimes entry fresh, so the three-second pruning below does not drop
                    // it while it stays connected.
                    GattClient dockClient = BluetoothHub.getInstance().getFirstClient(activity);
                    if(null != dockClient && dockClient.connected)
                    {
                        String gimbalMacAddress = PrefsHelper.getSelectDockAddress(activity);
                        if(!TextUtils.isEmpty(gimbalMacAddress))
                        {
                            BluetoothDevice device = adapter.getRemoteDevice(gimbalMacAddress);
                            for(String address : targetAddresses)
                            {
                                if(DeviceModels.isMatchingDevice(activity, address, device))
                                {
                                    //如果有正在连接的云台，就用云台连接信息填充
                                    putFoundDevice(gimbalMacAddress, device);
                                    break;
                                }
                            }
                        }
                    }

                    // The assignment sits inside the condition, so the flag ends true as soon as
                    // any target is a known model type, and the loop stops there.
                    boolean hasKnownModelTypes = false;
                    for(String address : targetAddresses)
                    {
                        if(hasKnownModelTypes = DeviceModels.isKnownModelType(address))
                        {
                            break;
                        }
                    }
                    if(hasKnownModelTypes)
                    {
                        // The connected remote is refreshed the same way, but only when some
                        // target is a known model type.
                        GattClient remoteClient = BluetoothHub.getInstance().getSecondClient(activity);
                        if(null != remoteClient && remoteClient.connected)
                        {
                            String remoteAddress = PrefsHelper.getSelectRemoteAddress(activity);
                            if(!TextUtils.isEmpty(remoteAddress))
                            {
                                BluetoothDevice device = adapter.getRemoteDevice(remoteAddress);
                                for(String address : targetAddresses)
                                {
                                    if(DeviceModels.isRemoteDevice(activity, address, device))
                                    {
                                        putSecondaryDevice(remoteAddress, device);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // For example, an address last put at t=10000 is removed on a pass where
                    // now=13001, since 3001 > 3000.
                    if(lastSeenTimes.size() > 0)
                    {
                        Iterator<Map.Entry<String, Long>> iter = lastSeenTimes.entrySet().iterator();
                        long now = System.currentTimeMillis();
                        while(iter.hasNext())
                        {
                            Map.Entry<String, Long> entry = iter.next();
                            String address = entry.getKey();
                            long lastTime = entry.getValue();
                            long scanTime = now - lastTime;
                            if(scanTime > 3000L)
                            {
                                foundDevices.remove(address);
                                secondaryDevices.remove(address);
                                iter.remove();
                            }
                        }
                    }

                    // The listener receives the live maps, not copies, so their contents can
                    // change while it reads them.
                    Handler loopHandler = handler;
                    if (scanning && null != loopHandler)
                    {
                        loopHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked again because stopScan can run between the post and its
                                // execution.
                                if (scanning)
                                {
                                    new StringBuilder("onScanResult:").append(foundDevices.size()).append(" ").append(secondaryDevices.size());
                                    for(Map.Entry<String, BluetoothDevice> entry : foundDevices.entrySet())
                                    {
                                        new StringBuilder("onScanDevice:").append(entry.getKey()).append("->").append(entry.getValue().getName()).append("->").append(entry.getValue().getAddress());
                                    }
                                    listener.onScanUpdated(foundDevices, secondaryDevices);
                                }
                            }
                        });
                    }
                }
            }
            // Cleared when the loop ends, also when scanning was stopped before the first pass,
            // so the next start makes a new thread.
            scanThread = null;
        }
    };
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Activity activity;
    /**
     * Addresses from callbacks that matched no target. onLeScan skips a nameless device early if
     * its address is in this list.
     */
    private ArrayList<String> ignoredAddresses = new ArrayList<>();

    /**
     * The Activity is the Context used for system services and for the DeviceModels, PrefsHelper
     * and BluetoothHub lookups.
     */
    public BluetoothDeviceScanner(Activity activity, String targetAddress)
    {
        this.activity = activity;
        targetAddresses.add(targetAddress);
    }

    public final void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    /**
     * Also clears lastSeenTimes, which removeDeviceByAddress leaves untouched.
     */
    public final void clearDevices()
    {
        foundDevices.clear();
        secondaryDevices.clear();
        lastSeenTimes.clear();
    }

    public final void removeDevice(BluetoothDevice device)
    {
        removeDeviceByAddress(device.getAddress());
    }

    public final void removeDeviceByAddress(String deviceAddress)
    {
        foundDevices.remove(deviceAddress);
        secondaryDevices.remove(deviceAddress);
    }

    /**
     * Discards any earlier handler and its pending tasks, then creates a Handler on the calling
     * thread. That thread must have a Looper, and every listener callback arrives on it. Exactly
     * one of onScanUnavailable or onBluetoothReady is posted per call.
     */
    public final void startScan()
    {
        // Setting this to false lets a running loop end, and lets the check further down post
        // startScanTask.
        scanning = false;
        if (null != handler)
        {
            handler.removeCallbacks(startScanTask);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        handler = new Handler();
        handler.removeCallbacks(startScanTask);
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(null != listener)
                    {
                        listener.onScanUnavailable(false, false);
                    }
                }
            });
            return;
        }

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        if (null == bluetoothAdapter)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(null != listener)
                    {
                        listener.onScanUnavailable(true, true);
                    }
                }
            });
            return;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(null != listener)
                    {
                        listener.onScanUnavailable(true, true);
                    }
                }
            });
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != listener)
                {
                    listener.onBluetoothReady();
                }
            }
        });
        if (!scanning)
        {
            // Enforces a 5000 ms gap after the last stopScan. If the stop was 2000 ms ago, the
            // delay is 3000 ms. A stop long ago, or none at all, gives a negative delay, which is
            // raised to 1 ms.
            long delay = 5000L - System.currentTimeMillis() + lastStopTime;
            if (delay <= 0L)
            {
                delay = 1L;
            }

            handler.removeCallbacks(startScanTask);
            handler.postDelayed(startScanTask, delay);
        }
    }

    /**
     * Records lastStopTime only when an adapter was in use. It then drops the adapter reference,
     * so the next startScan fetches it again.
     */
    public final void stopScan()
    {
        scanning = false;
        if (null != handler)
        {
            handler.removeCallbacks(startScanTask);
        }

        if (bluetoothAdapter != null)
        {
            lastStopTime = System.currentTimeMillis();
            leScanStarted = false;
            bluetoothAdapter.stopLeScan(this);
            bluetoothAdapter = null;
        }

        if (null != handler)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Tests the device against each target. A main match goes into foundDevices. Otherwise, when
     * the target is a known model type, a remote match goes into secondaryDevices. The first match
     * ends the loop.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
    {
        if (!scanning || null == device)
        {
            return;
        }

        // Only nameless devices that were already rejected are skipped here; a device with a name
        // is checked again on every callback.
        if(TextUtils.isEmpty(device.getName()) && ignoredAddresses.contains(device.getAddress()))
        {
            return;
        }

        boolean shouldRecord = false;
        for(String address : targetAddresses)
        {
            if(DeviceModels.isMatchingDevice(activity, address, device))
            {
                putFoundDevice(device.getAddress(), device);
                shouldRecord = true;
                break;
            }

            if(DeviceModels.isKnownModelType(address) && DeviceModels.isRemoteDevice(activity, address, device))
            {
                putSecondaryDevice(device.getAddress(), device);
                shouldRecord = true;
                break;
            }
        }

        // Rejected addresses are remembered, and a later match takes the address back out of the
        // list.
        if(!shouldRecord)
        {
            ignoredAddresses.add(device.getAddress());
        }
        else
        {
            ignoredAddresses.remove(device.getAddress());
        }
    }

    /**
     * Both put methods also stamp lastSeenTimes, which is what keeps an entry from being pruned.
     */
    private void putFoundDevice(String deviceAddress, BluetoothDevice device)
    {
        foundDevices.put(deviceAddress, device);
        lastSeenTimes.put(deviceAddress, System.currentTimeMillis());
    }

    private void putSecondaryDevice(String deviceAddress, BluetoothDevice device)
    {
        secondaryDevices.put(deviceAddress, device);
        lastSeenTimes.put(deviceAddress, System.currentTimeMillis());
    }

    /**
     * While scanning, onScanUpdated is posted about once a second.
     */
    public static interface ScanListener
    {
        void onScanUpdated(final Map<String, BluetoothDevice> foundDevices, final Map<String, BluetoothDevice> secondaryDevices);

        /**
         * Called with (false, false) when the device lacks BLE support, and with (true, true) when
         * there is no adapter or the adapter is off.
         */
        void onScanUnavailable(boolean bleSupported, boolean bluetoothUnavailable);

        void onBluetoothReady();
    }
}
