/*
 * Runs the pairing screen that finds a dock and an optional remote over BLE, connects to them and
 * then hands off to a main screen. initViews wires the views, takes two GattClient instances from
 * BluetoothHub and builds a BluetoothDeviceScanner. The scanner's listener picks a device,
 * preferring the address saved in the TorroDor preferences, and posts dockConnectRunnable or
 * remoteConnectRunnable on the shared handler. The data and state listeners are installed, and
 * startScan(false) is called, only once location permission is granted and a location provider is
 * on. A six-byte acknowledgment packet then starts the connection monitor, whose callback or the
 * once-a-second countdown opens the next screen when isReadyToProceed holds. connectState (0
 * waiting, 1 scanning), dockDevice, remoteDevice, monitoring and paused are the state these
 * callbacks share, and bluetoothScanner must exist from initViews before onResume, onPause or any
 * scan call uses it.
 */
package com.torrodor.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.integration.Main;
import com.torrodor.lib.BaseDeviceActivity;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.monitor.PluginLoader;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.VersionChecker;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.Arrays;
import java.util.Map;

/**
 * Screen that scans for the dock and its remote over Bluetooth and connects to them.
 */

public class Connect extends BaseDeviceActivity
{
    // --------------------------------------------------------------------------------------------
    // UI components
    // --------------------------------------------------------------------------------------------

    /** The dock device image. */
    ImageView deviceIcon;

    /** The remote control image. */
    ImageView remoteIcon;

    /** Opens the device list; shown when several devices were found. */
    TextView dockAddressButton;

    /** Proceeds to the next screen. */
    private TextView statusText;

    /** Disconnects both devices. */
    private TextView cancelText;

    /** The "scan for device" button. */
    View waitView;

    /** Disconnects the devices and returns to the waiting state. */
    private View retryView;

    /** Proceeds to the next screen while waiting. */
    private View remoteRetryView;

    /** The status text views. */
    private TextView dockAddressView, statusView;

    /** The connection to the dock. */
    GattClient dockConnection;

    /** The connection to the remote control. */
    GattClient remoteConnection;

    /** Enabled while the dock is connected or while waiting. */
    private View connectButton;

    /** The text showing the countdown while connecting. */
    private TextView countdownText;
    /** UI handler used to update countdown seconds or retry. */
    Handler handler = new Handler();
    
    /**
     * The "From" extra of the intent that opened this screen; null when not given.
     */
    String fromScreen = null;

    // --------------------------------------------------------------------------------------------
    // State variables
    // --------------------------------------------------------------------------------------------
    /** The type of device that will be connected to. */
    String deviceType = null;

    /** 
     * The state of the device connection screen.
     * 0: "Waiting" state before any scans were started.
     * 1: "Scanning" state while actively searching for devices.
     */
    int connectState = 0;
    
    /** The system timestamp at which time the countdown started. This is a value from System.currentTimeMillis(). */
    private long connectStartTime;
    
    /** The shared preferences used to save various options. */
    SharedPreferences preferences;

    // --------------------------------------------------------------------------------------------
    // Bluetooth connection and scanning state
    // --------------------------------------------------------------------------------------------

    /** The Bluetooth device scanner. */
    BluetoothDeviceScanner bluetoothScanner;

    /** The dock device chosen from the scan results. */
    BluetoothDevice dockDevice;

    /** The remote device chosen from the scan results. */
    BluetoothDevice remoteDevice;

    /** A Runnable to connect to the dock device once it is retrieved from the Bluetooth scan. */
    Runnable dockConnectRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Each of the three guards returns quietly. With no client, with the dock already
            // connected, or before the scan listener has picked a dockDevice there is nothing to
            // do; a later click on the device icon or a later scan update posts this runnable
            // again.
            if (dockConnection == null)
            {
                return;
            }
            
            if (dockConnection.connected)
            {
                return;
            }

            if (dockDevice == null)
            {
                return;
            }

            BluetoothDevice device = dockDevice;

            // A picked device that DeviceModels does not accept for deviceType is skipped, but
            // dockDevice stays set. The scan listener only picks a new device while dockDevice is
            // null, so later updates keep posting this runnable for the same device.
            if (!DeviceModels.isMatchingDevice(Connect.this, deviceType, device))
            {
                return;
            }
            // The connection result is not returned here. It arrives later through the primary
            // data listener (the ack packet) and the state listener, both installed in the
            // location-granted path.
            dockConnection.connect(device, "1");
            // The label set here is what updateStatusText shows under the dock and what the
            // analytics event sends when the dock ack arrives.
            dockConnection.setLabel(BleDeviceController.getDeviceName(Connect.this, device));

            // The animated images follow the same product checks, in the same order, as the static
            // images in initViews. The first matching check wins, so a type that passes several
            // checks gets the earliest image.
            if (deviceIcon != null)
            {
                if (ProductPrefs.isSelfieStickProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_anim_device);
                }
                else if (ProductPrefs.isFieBotProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_anim_dock);
                }
                else if (ProductPrefs.isGimbalD1Product(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_anim_gimbal_biaxial);
                }
                else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_anim_gimbal);
                }
                else
                {
                    deviceIcon.setImageResource(R.drawable.allproj_anim_genie);
                }

                // The cast requires every image picked above to be an AnimationDrawable; any other
                // drawable would throw ClassCastException here.
                AnimationDrawable frameAnimation = (AnimationDrawable) Connect.this.deviceIcon.getDrawable();
                if (frameAnimation.isRunning())
                {
                    frameAnimation.stop();
                }
                else
                {
                    frameAnimation.start();
                }
            }

            // Saved under the same "TorroDor" preferences and key that the scan listener reads
            // back, so the next scan prefers this dock.
            PrefsHelper.putPreference(Connect.this, "TorroDor", "Select_Dock_Address", device.getAddress());
            // The label is stored against the device address through BleDeviceController,
            // alongside the address preference written just above.
            BleDeviceController.saveDeviceName(Connect.this, dockConnection.getLabel(), device.getAddress());

            // Any pending retry and any queued scan are dropped, then exactly one retry is armed
            // 6000 ms out. If neither the dock ack nor a dock state change removes it by then,
            // dockRetryRunnable starts tearing the attempt down.
            handler.removeCallbacks(dockRetryRunnable);
            handler.removeCallbacks(scanRunnable);
            handler.postDelayed(dockRetryRunnable, 6000);
        }
    };

    /**
     * Disconnects the dock and closes its GATT, then repeats every three seconds until the dock reports that it is
     * connected.
     */
    Runnable dockRetryRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (isFinishing())
            {
                // Connect screen closed.

                return;
            }

            if (dockConnection == null)
            {
                // Device was disconnected.

                return;
            }

            // This drops the attempt that produced no ack. If the dock's state listener fires for
            // it, that listener removes this runnable, restarts the scan and forgets dockDevice,
            // so the next scan update can pick the dock again.
            dockConnection.disconnect();
            dockConnection.closeGatt();

            // The runnable re-posts itself every 3000 ms. The loop ends when something removes
            // dockRetryRunnable (the dock ack, a dock state change, or removeAllCallbacks in
            // onStop or onNewIntent), or when the guards above see a finishing screen or a null
            // client after disconnectAll.
            handler.removeCallbacks(scanRunnable);
            handler.postDelayed(dockRetryRunnable, 3000);
        }
    };

    /** A Runnable for starting a scan for nearby devices. */
    Runnable scanRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Passing false means that on a layout with a wait view, in state 0, this only
            // refreshes the views and starts no scan; see startScan.
            startScan(false);
        }
    };

    /** A Runnable to connect to the remote device once it is retrieved from the Bluetooth scan. */
    Runnable remoteConnectRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // These guards mirror dockConnectRunnable: no client, already connected, or no remote
            // picked yet all return, and a later click or scan update posts the runnable again.
            if (remoteConnection == null)
            {
                return;
            }

            if (remoteConnection.connected)
            {
                return;
            }

            if (remoteDevice == null)
            {
                return;
            }

            BluetoothDevice device = remoteDevice;

            // The device must pass DeviceModels.isRemoteDevice for the chosen deviceType;
            // otherwise remoteDevice stays set and this returns without connecting.
            if (!DeviceModels.isRemoteDevice(Connect.this, deviceType, device))
            {
                return;
            }

            // The outcome arrives through the remote's secondary data listener and state listener,
            // not as a return value.
            remoteConnection.connect(device, "2");
            remoteConnection.setLabel(BleDeviceController.getDeviceName(Connect.this, device));

            new StringBuilder("connnect remote :").append(device.getAddress());
            dismissProgress();

            if (remoteIcon != null)
            {
                remoteIcon.setImageResource(R.drawable.allproj_anim_remote);

                // As with the dock image, allproj_anim_remote must be an AnimationDrawable or this
                // cast throws.
                AnimationDrawable frameAnimation = (AnimationDrawable) remoteIcon.getDrawable();

                if (frameAnimation.isRunning())
                {
                    frameAnimation.stop();
                }
                else
                {
                    frameAnimation.start();
                }
            }

            // This key must match the one read through preferences in onScanUpdated, which opens
            // the same "TorroDor" file.
            PrefsHelper.putPreference(Connect.this, "TorroDor", "Select_Remote_Address", device.getAddress());
            // The label is stored against the remote's address, next to the Select_Remote_Address
            // preference that onScanUpdated reads back on the next pick.
            BleDeviceController.saveDeviceName(Connect.this, remoteConnection.getLabel(), device.getAddress());
        }
    };

    // --------------------------------------------------------------------------------------------
    // Countdown logic
    // --------------------------------------------------------------------------------------------

    /** A Runnable that opens the next screen once the countdown is over and the devices are connected. */
    private Runnable countdownRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Both conditions must hold: either the five-second window is over or no countdown is
            // shown, and every required device is connected. Otherwise updateCountdownText redraws
            // the text and posts this runnable again 1000 ms later, so it ticks each second until
            // the screen moves on or the handler is cleared.
            if (isConnectTimedOut() && isReadyToProceed())
            {
                // Proceed to the next screen.

                openNextScreen();
                
                return;
            }

            updateCountdownText();
        }
    };

    // --------------------------------------------------------------------------------------------
    // BLE connection monitoring
    // --------------------------------------------------------------------------------------------
    /** The connection monitor. */
    PluginLoader connectionMonitor;

    /** True while the connection monitor is running. */ 
    boolean monitoring = false;

    /**
     * Called by the connection monitor. Refreshes the views and either opens the next screen or scans again.
     */
    PluginLoader.MissingHandler monitorListener = new PluginLoader.MissingHandler()
    {
        @Override
        public final void onMissing()
        {
            // The flag is cleared first so that a later dock or remote ack can register the
            // monitor again through the !monitoring checks in the data listeners.
            monitoring = false;

            updateConnectionViews();
            // Before the countdown window ends nothing more happens here. The countdownRunnable
            // ticks, started by updateCountdownText inside updateConnectionViews, then decide when
            // to open the next screen.
            if (isConnectTimedOut())
            {
                if (isReadyToProceed())
                {
                    // All required devices are connected.

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            openNextScreen();
                        }
                    }, 100);
                }
                else
                {
                    // Auto retry.

                    bluetoothScanner.startScan();
                }
            }
        }
    };

    // --------------------------------------------------------------------------------------------
    // Permission request
    // --------------------------------------------------------------------------------------------
    /** Keeps onResume from requesting the location permission again. */
    boolean permissionPending = false;

    // --------------------------------------------------------------------------------------------
    // State saved
    // --------------------------------------------------------------------------------------------
    /** True while this activity is paused; the next screen is not opened then. */
    private boolean paused = false;

    // --------------------------------------------------------------------------------------------
    // Implementation
    // --------------------------------------------------------------------------------------------

    @Override
    protected final void initViews()
    {
        // requestWindowFeature must run before setContentView, or Android throws, so the window
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.connect);
        // Only the remote address is read through this field; the dock address is read through
        // PrefsHelper.getSelectDockAddress.
        preferences = getSharedPreferences("TorroDor", MODE_PRIVATE);
        // fromScreen is null when no From extra was given. In that case back press disconnects
        // both devices and the device list button never appears.
        fromScreen = getIntent().getStringExtra("From");
        // deviceType is later compared with equals() in openNextScreen and isReadyToProceed
        // without a null check, so a null product choice would throw there.
        deviceType = ProductPrefs.getChoiceProduct(this);

        deviceIcon = (ImageView) findViewById(R.id.device_icon);

        remoteIcon = (ImageView) findViewById(R.id.remote_icon);

        dockAddressButton = (TextView) findViewById(R.id.dock_address_button);

        statusText = (TextView) findViewById(R.id.status_text);

        cancelText = (TextView) findViewById(R.id.cancel_text);
        waitView = findViewById(R.id.wait_view);
        retryView = findViewById(R.id.retry_view);
        remoteRetryView = findViewById(R.id.remote_retry_view);

        // --------------------------------------------------------------------------------------------
        // Hide the remote unless both the device type and the configuration support it.
        // --------------------------------------------------------------------------------------------
        if (!(DeviceModels.isPlainModelType(deviceType) && AppConfig.getInstance().isConnectRemote()))
        {
            // The remote icon stays visible only when DeviceModels calls the type plain and
            // AppConfig enables the remote. When it is gone its clicks never reach the listener,
            // though the remote can still be connected through the scan listener if the config
            // allows.
            if (remoteIcon != null)
            {
                remoteIcon.setVisibility(View.GONE);
            }
        }

        // --------------------------------------------------------------------------------------------
        // The device list button is shown by the scan listener when several devices are found.
        // --------------------------------------------------------------------------------------------
        if (dockAddressButton != null)
        {
            // The button starts hidden. onScanUpdated shows it only when a From extra was given
            // and more than one dock or remote was found.
            dockAddressButton.setVisibility(View.GONE);
        }
        
        if (statusText != null)
        {
            statusText.setVisibility(View.VISIBLE);
        }

        // Every view lookup may return null for layouts without that id, which is why each use
        // below is null-checked, apart from deviceIcon at setOnClickListener.
        dockAddressView = (TextView) findViewById(R.id.dock_address);

        statusView = (TextView) findViewById(R.id.connect_status);
        connectButton = findViewById(R.id.connect_button);
        
        // --------------------------------------------------------------------------------------------
        // Set up the device image
        // --------------------------------------------------------------------------------------------
        if (deviceIcon != null)
        {
            // These are the idle images. updateConnectionViews later swaps in the wait, scanning
            // or connected variants using the same first-match order of product checks.
            if (ProductPrefs.isSelfieStickProduct(deviceType))
            {
                deviceIcon.setImageResource(R.drawable.allproj_magicwand_device);
            }
            else if (ProductPrefs.isFieBotProduct(deviceType))
            {
                deviceIcon.setImageResource(R.drawable.allproj_device_dock);
            }
            else if (ProductPrefs.isGimbalD1Product(deviceType))
            {
                deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
            }
            else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
            {
                deviceIcon.setImageResource(R.drawable.allproj_device_gimbal);
            }
            else
            {
                deviceIcon.setImageResource(R.drawable.allproj_device_genie);
            }
        }

        // The initial status is drawn before any scan. With connectState 0 and a wait view it
        // shows the wait text; with no wait view it shows the connecting text.
        updateStatusText();

        // --------------------------------------------------------------------------------------------
        // One click listener for all buttons
        // --------------------------------------------------------------------------------------------
        View.OnClickListener clickListener =
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // One listener serves every button and dispatches on the clicked view's
                        // id, so a new button needs both an id branch here and a
                        // setOnClickListener call below.
                        int id = v.getId();

                        if (id == R.id.device_icon)
                        {
                            // When the dock is already connected the next screen opens, yet
                            // dockConnectRunnable is still posted; it then returns at its
                            // connected guard.
                            if (dockConnection != null && dockConnection.connected) 
                            {
                                // If the dock is already connected, skip pairing process
                                
                                openNextScreen();
                            }
                            
                            // Otherwise this re-attempts the connection to the dock the scan
                            // already picked; if none is picked yet the runnable does nothing.
                            handler.postDelayed(dockConnectRunnable, 100);
                        }
                        else if (id == R.id.remote_icon) // Remote control
                        {
                            if (remoteConnection != null && remoteConnection.connected)
                            {
                                openNextScreen();
                            }
                            
                            // The same pattern applies to the remote: open the next screen if it
                            // is connected, and in any case post the connect runnable, which
                            // returns early if there is nothing to do.
                            handler.postDelayed(remoteConnectRunnable, 100);
                        }
                        else if (id == R.id.dock_address_button)
                        {
                            Intent intent = new Intent(Connect.this, ScanList.class);
                            // Request code 100 is the one onActivityResult checks; only RESULT_OK
                            // from ScanList opens the next screen.
                            startActivityForResult(intent, 100);
                        }
                        else if (id == R.id.status_text || id == R.id.remote_retry_view)
                        {
                            openNextScreen();
                        }
                        else if (id == R.id.cancel_text)
                        {
                            // disconnectAll nulls both client references, so afterwards the
                            // connect and retry runnables, the scan listener and isReadyToProceed
                            // treat both devices as absent for as long as this screen stays open.
                            disconnectAll();
                        }
                        else if (id == R.id.wait_view)
                        {
                            // State 1 is set before startScan. The true argument starts the scan
                            // in any state and clears previously found devices first.
                            connectState = 1;
                            startScan(true);
                        }
                        else if (id == R.id.retry_view)
                        {
                            // Only connected clients are disconnected, and neither GATT is closed
                            // nor the reference dropped, unlike disconnectAll, so the same clients
                            // can connect again.
                            if (dockConnection != null)
                            {
                                if (dockConnection.connected)
                                {
                                    dockConnection.disconnect();
                                }
                            }

                            if (remoteConnection != null)
                            {
                                if (remoteConnection.connected)
                                {
                                    remoteConnection.disconnect();
                                }
                            }

                            // The screen returns to the waiting state only when the layout has a
                            // wait view. Without one, connectState stays 1 and the scanner keeps
                            // running.
                            if (waitView != null)
                            {
                                connectState = 0;
                                bluetoothScanner.stopScan();
                            }

                            updateConnectionViews();
                        }
                    }
                };

        // Unlike the other views, deviceIcon is not null-checked here, so the layout must contain
        // device_icon.
        deviceIcon.setOnClickListener(clickListener);

        // --------------------------------------------------------------------------------------------
        // Remote button
        // --------------------------------------------------------------------------------------------
        if (remoteIcon != null)
        {
            // Each optional button is wired only if its id exists in the layout.
            remoteIcon.setOnClickListener(clickListener);
        }

        if (dockAddressButton != null)
        {
            dockAddressButton.setOnClickListener(clickListener);
        }

        if (statusText != null)
        {
            statusText.setOnClickListener(clickListener);
        }

        if (cancelText != null)
        {
            cancelText.setOnClickListener(clickListener);
        }

        if (waitView != null)
        {
            waitView.setOnClickListener(clickListener);
        }

        if (retryView != null)
        {
            retryView.setOnClickListener(clickListener);
        }

        if (remoteRetryView != null)
        {
            remoteRetryView.setOnClickListener(clickListener);
        }

        countdownText = (TextView) findViewById(R.id.countdown_text);
        if (countdownText != null)
        {
        	// The countdown is visible only when ads are enabled. isConnectTimedOut and
        	// updateCountdownText check the same flag and the same view, so hiding the view
        	// removes the five-second wait.
        	countdownText.setVisibility(AppConfig.getInstance().isAdOpen() ? View.VISIBLE : View.GONE);
        }
        // Both clients come from the BluetoothHub singleton rather than being created here.
        // disconnectAll closes them and then drops only this screen's references.
        BluetoothHub bluetoothHub = BluetoothHub.getInstance();
        dockConnection = bluetoothHub.getFirstClient(this);
        remoteConnection = bluetoothHub.getSecondClient(this);
        // The command tables are loaded from the Blecommand properties before any data listener
        // compares packets with CommandBytes.dockConnectAck, remoteConnectAck or dockStatusPrefix.
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        // If a scanner already exists, it is stopped before being replaced, so a second run of
        // initViews leaves only the new scanner active, built for the current deviceType.
        if (bluetoothScanner != null)
        {
        	bluetoothScanner.stopScan();
        }
        bluetoothScanner = new BluetoothDeviceScanner(this, deviceType);
        bluetoothScanner.setListener(new BluetoothDeviceScanner.ScanListener()
        {
            @Override
            public final void onScanUpdated(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices)
            {
                if (dockAddressButton != null)
                {
                    // Example: with a From extra and two docks in range the button shows; with one
                    // dock and one remote, or with no From extra, it stays hidden.
                    if (fromScreen != null && (dockDevices.size()>1 || remoteDevices.size()>1))
                    {
                        dockAddressButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        dockAddressButton.setVisibility(View.GONE);
                    }
                }

                // --------------------------------------------------------------------------------------------
                // Connect to the dock if found
                // --------------------------------------------------------------------------------------------
                if (dockDevices.size() > 0 && dockConnection != null && !dockConnection.connected)
                {
                    // A dock is chosen only while dockDevice is null. After that, later updates
                    // keep the same choice until the dock state listener clears it on a
                    // disconnect.
                    if (dockDevice == null)
                    {
                        String address = PrefsHelper.getSelectDockAddress(Connect.this);
                        // The saved address wins only if it is non-empty and present in this
                        // update's map. Otherwise the first entry is taken.
                        if (!TextUtils.isEmpty(address) && dockDevices.containsKey(address))
                        {
                            // Found the last connected device

                            dockDevice = dockDevices.get(address);
                        }
                        else
                        {
                            // Otherwise take the first device found.
                            
                            for (Map.Entry<String, BluetoothDevice> entry : dockDevices.entrySet())
                            {
                                // This takes the first non-null value in the map's iteration
                                // order. If every value is null, dockDevice ends null and the code
                                // falls through to the remote branch.
                                dockDevice = entry.getValue();
                                
                                if (dockDevice != null)
                                {
                                    break;
                                }
                            }
                        }
                    }

                    if (dockDevice != null)
                    {
                        // The icon stops blinking and the scan is stopped before the connect is
                        // posted. Returning here means one update never starts both a dock and a
                        // remote connection; the remote is handled on a later update after the
                        // dock is connected.
                        stopBlinking(deviceIcon);

                        bluetoothScanner.stopScan();

                        handler.postDelayed(dockConnectRunnable, 100);

                        return;
                    }
                }

                // Remote handling is skipped entirely when the config disables it, as well as when
                // no remote was found or the remote client is missing or already connected.
                if (!AppConfig.getInstance().isConnectRemote())
                {
                    return;
                }

                if (remoteDevices.size() <= 0)
                {
                    return;
                }

                if (remoteConnection == null)
                {
                    return;
                }

                if (remoteConnection.connected)
                {
                    return;
                }

                // --------------------------------------------------------------------------------------------
                // Connect to remote control if found
                // --------------------------------------------------------------------------------------------
                if (remoteDevice == null)
                {
                    // Read from the same "TorroDor" file that remoteConnectRunnable writes
                    // through PrefsHelper.
                    String address = preferences.getString("Select_Remote_Address", null);

                    // As for the dock, the saved address wins only when it is non-empty and
                    // present among the found remotes; otherwise the first non-null remote is
                    // taken.
                    if (!TextUtils.isEmpty(address) && remoteDevices.containsKey(address))
                    {
                        // Found the last connected device
                        
                        remoteDevice = remoteDevices.get(address);
                    }
                    else
                    {
                        for (Map.Entry<String, BluetoothDevice> entry : remoteDevices.entrySet())
                        {
                            remoteDevice = entry.getValue();

                            if (remoteDevice != null)
                            {
                                break;
                            }
                        }
                    }
                }

                // This point is reached when every found remote value was null.
                if (remoteDevice == null)
                {
                    return;
                }

                // A remote device has been discovered.
                stopBlinking(remoteIcon);

                // The scan stops before the remote connect is posted 100 ms later, mirroring the
                // dock branch.
                bluetoothScanner.stopScan();

                handler.postDelayed(remoteConnectRunnable, 100);
            }

            @Override
            public final void onScanUnavailable(boolean hasBle, boolean hasBluetooth)
            {
                // Three outcomes are possible. Without BLE a toast shows and the screen stays.
                // With BLE but no Bluetooth a toast shows and the screen finishes. Otherwise a
                // non-cancelable dialog asks the user to turn Bluetooth on, and its button only
                // dismisses it.
                if (!hasBle)
                {
                    Toast.makeText(Connect.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
                }
                else if (!hasBluetooth)
                {
                    Toast.makeText(Connect.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                {
                    Connect context = Connect.this;
                    DialogInterface.OnClickListener bTListener =
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                            };

                    AlertDialog.Builder bTdialog = new AlertDialog.Builder(context);
                    bTdialog.setTitle(context.getString(R.string.BlueTooth));
                    bTdialog.setMessage(context.getString(R.string.BlueToothOPEN));
                    bTdialog.setPositiveButton(context.getString(R.string.OK), bTListener);
                    bTdialog.setCancelable(false);
                    // The dialog is shown only while the activity is not finishing, since showing
                    // a dialog on a finishing activity can fail.
                    if (!context.isFinishing())
                    {
                        bTdialog.show();
                    }
                }
            }

            @Override
            public final void onBluetoothReady()
            {
                // The scanner reports Bluetooth as ready here, and only the views are refreshed;
                // scanning itself is started elsewhere.
                updateConnectionViews();
            }
        });

        // --------------------------------------------------------------------------------------------
        // Version checking
        // --------------------------------------------------------------------------------------------
        VersionChecker.getInstance();
        // The update check runs only when VersionChecker allows it and the Gw connectCheckVersion
        // setting is exactly the string "true".
        if (VersionChecker.isVersionCheckOpen())
        {
            String checkVersion = ConfigManager.getInstance().getString("Gw", "connectCheckVersion");
            if ("true".equals(checkVersion))
            {
                VersionChecker.getInstance().checkForUpdate(Connect.this);
            }
        }

        // The monitor is created last. The ack handlers register monitorListener on it, and
        // onDestroy drops the reference.
        connectionMonitor = new PluginLoader();
    }

    final void updateConnectionViews()
    {
        // There are three visual states. If the dock is connected, it shows the connected image
        // with the retry view. If it is not connected and connectState is 0, it shows the wait
        // image with the wait view. If it is not connected and connectState is 1, it shows the
        // idle image blinking and disabled.
        if ((dockConnection != null) && (dockConnection.connected))
        {
            if (deviceIcon != null)
            {
                if (ProductPrefs.isSelfieStickProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_connect);
                }
                else if (ProductPrefs.isFieBotProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_device_dock_connect);
                }
                else if (ProductPrefs.isGimbalD1Product(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                }
                else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                {
                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_connect);
                }
                else
                {
                    deviceIcon.setImageResource(R.drawable.allproj_device_genie_connect);
                }
            }

            // A connected dock hides both the wait and remote-retry views and shows retry, which
            // lets the user drop the connections and go back to waiting.
            stopBlinking(deviceIcon);
            if (waitView != null)
            {
                waitView.setVisibility(View.GONE);
            }

            if (remoteRetryView != null)
            {
                remoteRetryView.setVisibility(View.GONE);
            }

            if (retryView != null)
            {
                retryView.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            if (deviceIcon != null)
            {
                if (connectState == 0)
                {
                    if (ProductPrefs.isSelfieStickProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_wait);
                    }
                    else if (ProductPrefs.isFieBotProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_dock_wait);
                    }
                    else if (ProductPrefs.isGimbalD1Product(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_wait);
                    }
                    else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_wait);
                    }
                    else
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_genie_wait);
                    }

                    stopBlinking(deviceIcon);
                    if (waitView != null)
                    {
                        waitView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (ProductPrefs.isSelfieStickProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_magicwand_device);
                    }
                    else if (ProductPrefs.isFieBotProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_dock);
                    }
                    else if (ProductPrefs.isGimbalD1Product(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial);
                    }
                    else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_gimbal);
                    }
                    else
                    {
                        deviceIcon.setImageResource(R.drawable.allproj_device_genie);
                    }

                    // startBlinking also disables the icon, so device icon clicks are ignored
                    // while a scan is running.
                    startBlinking(deviceIcon);
                    
                    if (waitView != null)
                    {
                        waitView.setVisibility(View.GONE);
                    }
                }
            }

            if (retryView != null)
            {
                // Example: in state 0 the retry view is hidden and remote_retry_view, which opens
                // the next screen, is shown; in state 1 it is the other way round.
                retryView.setVisibility(connectState == 0 ? View.GONE : View.VISIBLE);
            }

            if (remoteRetryView != null)
            {
                remoteRetryView.setVisibility(connectState == 0 ? View.VISIBLE : View.GONE);
            }
        }

        // The remote icon shows its connected image when the remote is connected. Otherwise it
        // blinks only while scanning (state 1) and is still in state 0.
        if ((remoteConnection != null) && (remoteConnection.connected))
        {
            if (remoteIcon != null)
            {
                remoteIcon.setImageResource(R.drawable.allproj_device_remote_connect);
            }
            
            stopBlinking(remoteIcon);
        }
        else
        {
            if (remoteIcon != null)
            {
                remoteIcon.setImageResource(R.drawable.allproj_device_remote);
            }
            
            if (connectState == 1)
            {
                startBlinking(remoteIcon);
            }
            else
            {
                stopBlinking(remoteIcon);
            }
        }

        updateStatusText();
        // updateCountdownText also sets connectStartTime on its first call, so the five-second
        // window starts at the first view refresh after ads are enabled.
        updateCountdownText();
    }

    private static void startBlinking(View button)
    {
        if (button != null)
        {
            // The animation fades the view from transparent to opaque over 2000 ms after a 100 ms
            // offset and repeats without end. fillAfter keeps the last frame while it runs.
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
            animation.setDuration(2000);
            animation.setStartOffset(100);
            animation.setRepeatCount(Animation.INFINITE);
            animationSet.addAnimation(animation);
            animationSet.setFillBefore(false);
            animationSet.setFillAfter(true);
            button.startAnimation(animationSet);
            // While blinking the view is disabled. stopBlinking is the only call that re-enables
            // it, together with clearing the animation.
            button.setEnabled(false);
        }
    }

    static void stopBlinking(View button)
    {
        if (button == null)
        {
            return;
        }

        // Both clearAnimation and setEnabled(true) are needed to undo startBlinking; a null view
        // is skipped.
        button.clearAnimation();
        button.setEnabled(true);
    }

    /**
     * True if no countdown is shown or it has run for five seconds.
     */
    private boolean isConnectTimedOut()
    {
    	// Example: with ads on and a countdown view, a start time t gives false at t+4999 ms and
    	// true at t+5000 ms. A start time of 0 (the countdown has not started) stays false. With
    	// ads off or no view, this is true at once.
    	return (!AppConfig.getInstance().isAdOpen() || 
        		(countdownText == null || (connectStartTime > 0 && (System.currentTimeMillis()-connectStartTime) >= 5*1000)));
    }

    /**
     * Updates the countdown text and schedules the next update. Does nothing if no countdown is shown.
     */
    private void updateCountdownText()
    {
    	if (!AppConfig.getInstance().isAdOpen() || countdownText == null)
    	{
    		return;
    	}
    	
        // The start time is set once, on the first call, and is not reset anywhere in this class,
        // so later calls measure from that first moment.
        if (connectStartTime == 0)
        {
            connectStartTime = System.currentTimeMillis(); 
        }
        
        // Integer division truncates to whole seconds, so 2999 ms counts as 2.
        int elapsedDuration = (int) ((System.currentTimeMillis() - connectStartTime) / 1000);
        
        // Counts down for 3 seconds, then the suffix rotates between 3 positions.
        StringBuilder sb = new StringBuilder(getString(R.string.gw_ad_connecting));
        // Traced from the start: second 0 appends (3), second 1 appends (2), second 2 appends (1).
        // Then 3 % 3 = 0 gives ".. ", 4 gives "...", 5 gives ".  ", and 6 wraps to ".. " again.
        // Each suffix is three characters wide.
        if (elapsedDuration < 3)
        {
            sb.append("(").append(3-elapsedDuration).append(")");
        }
        else
        {
            elapsedDuration = elapsedDuration % 3;
            if (elapsedDuration == 0)
            {
                sb.append(".. ");
            }
            else if (elapsedDuration == 1)
            {
                sb.append("...");
            }
            else if (elapsedDuration == 2)
            {
                sb.append(".  ");
            }
        }
        countdownText.setText(sb);

        // Every call posts another countdownRunnable tick one second out, and that tick calls back
        // into this method unless it opens the next screen.
        handler.postDelayed(countdownRunnable, 1000);
    }

    final void updateStatusText()
    {
        if (dockAddressView != null)
        {
            // The dock name shows only when the dock is connected and has a label; every other
            // case clears the text to empty.
            if ((dockConnection != null) && (dockConnection.connected) && (dockConnection.getLabel() != null))
            {
                dockAddressView.setText(dockConnection.getLabel());
            }
            else
            {
                dockAddressView.setText("");
            }
        }

        if (statusView != null)
        {
            // The checks run in priority order. A connected dock shows connected; otherwise a wait
            // view in state 0 shows wait; anything else, including layouts without a wait view,
            // shows connecting.
            if ((dockConnection != null) && (dockConnection.connected))
            {
                statusView.setText(R.string.gw_connect_stat_connected);
                statusView.setTextColor(getResources().getColor(R.color.connect_connected));
            }
            else if ((waitView != null) && (connectState == 0))
            {
                statusView.setText(R.string.gw_connect_stat_wait);
                statusView.setTextColor(getResources().getColor(R.color.connect_wait));

            }
            else
            {
                statusView.setText(R.string.gw_connect_stat_connecting);
                statusView.setTextColor(getResources().getColor(R.color.connect_connecting));
            }
        }

        if (connectButton != null)
        {
            // The connect button is enabled when the dock is connected or the screen is waiting,
            // and disabled only while scanning without a connected dock.
            if (((dockConnection != null) && (dockConnection.connected)) || (connectState == 0))
            {
                connectButton.setEnabled(true);
            }
            else
            {
                connectButton.setEnabled(false);
            }
        }
    }

    /**
     * Disconnects and closes the dock and remote connections. Either may be null.
     */
    final void disconnectAll()
    {
        // Each client is disconnected, its GATT closed and the reference nulled. Later code
        // therefore sees null rather than a closed client, and the null guards in the runnables
        // and the scan listener take over.
        if (dockConnection != null)
        {
            dockConnection.disconnect();
            dockConnection.closeGatt();
            dockConnection = null;
        }
        if (remoteConnection != null)
        {
            remoteConnection.disconnect();
            remoteConnection.closeGatt();
            remoteConnection = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Android delivers onActivityResult before onResume, so paused must be cleared here or
        // openNextScreen would refuse to run.
        paused = false;
        
        if ((requestCode == 100) && (resultCode == RESULT_OK))
        {
            openNextScreen();
        }
    }

    /**
     * Moves onto the next screen.
     */
    final void openNextScreen()
    {
        // Nothing happens while paused. A connection that completes in the background therefore
        // does not move the screen on; the countdown tick or the monitor callback has to call this
        // again later.
        if (paused)
        {
            return;
        }
        
        stopBlinking(deviceIcon);
        stopBlinking(remoteIcon);

        // The switch happens 50 ms later on the handler. If this is called twice, the second
        // posted runnable sees isFinishing after the first one called finish and does nothing.
        handler.postDelayed(new Runnable()
        {
            @Override
            public final void run()
            {
                if (!isFinishing())
                {
                    Intent intent;
                    // The last clause is true for every type other than Selfie-Stick and
                    // Stick-Agan, so those two open com.torrodor.stick.Main and every other type
                    // opens Main. For example, Gimbal goes to Main and Stick-Agan goes to the
                    // stick screen.
                    String deviceModel = deviceType;
                    // Only the stick models that are not in the list open the stick screen.
                    if (deviceModel.equals("Fiebot")
                            || deviceModel.equals("Fiebot2L")
                            || deviceModel.equals("Gimbal")
                            || deviceModel.equals("Gimbal_NoRemote")
                            || deviceModel.equals("Gimbal-D1")
                            || deviceModel.equals("Genie_Ading")
                            || deviceModel.equals("Genie_QinAiPai")
                            || deviceModel.equals("Genie_FollowMe")
                            || deviceModel.equals("GenieIR")
                            || deviceModel.equals("GenieRF")
                            || deviceModel.equals("SR04")
                            || deviceModel.equals("Genie_Hv")
                            || deviceModel.equals("A-Fu")
                            || deviceModel.equals("A-Fu")
                            || !(deviceModel.equals("Selfie-Stick") || deviceModel.equals("Stick-Agan"))
                    ) 
                    {
                    	AppConfig.getInstance();
                    	intent = new Intent(Connect.this, Main.class);
                    }
                    else
					{
                    	AppConfig.getInstance();
                    	intent = new Intent(Connect.this, com.torrodor.stick.Main.class);
					}

                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // The Task extra from the intent that opened this screen is passed on only
                    // when it is non-empty.
                    String task = getIntent().getStringExtra("Task");
                    if (!TextUtils.isEmpty(task))
                    {
                        intent.putExtra("Task", task);
                    }

                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }, 50);
    }
    
    /**
     * Starts scanning for BLE devices when forced, when there is no wait view or while already scanning, then
     * updates the views.
     */
    final void startScan(boolean forceStart)
    {
        // Cases: a true argument always scans. With no wait view the screen always scans. With a
        // wait view it scans only once connectState is already 1. When it scans, found devices are
        // cleared first so old results are not picked again.
        if ((forceStart) || (waitView == null) || (connectState == 1))
        {
            connectState = 1;
            
            bluetoothScanner.clearDevices();
            bluetoothScanner.startScan();
        }

        // The views are refreshed even when no scan starts, for example on the wait-view screen in
        // state 0.
        updateConnectionViews();
    }

    /**
     * True if all devices required to proceed are connected.
     */
    private boolean isReadyToProceed()
    {
        // With the remote enabled, the two stick types, A-Fu, GenieIR, GenieRF, Gimbal_NoRemote
        // and Fiebot2L need only the dock; every other type needs both dock and remote. With the
        // remote disabled, only the dock is ever required.
        if (AppConfig.getInstance().isConnectRemote())
        {
            String type = deviceType;
            GattClient dockClient = dockConnection;
            GattClient remote = remoteConnection;
            
            if (type.equals("Selfie-Stick") || type.equals("Stick-Agan"))
            {
                return (dockClient != null && dockClient.connected); 
            }
            if (type.equals("A-Fu") || type.equals("A-Fu"))     
            {
            	return (dockClient != null && dockClient.connected); 
            }     
            if (type.equals("GenieIR") 
                    || type.equals("GenieRF")
                    || type.equals("Gimbal_NoRemote"))
            {
            	return (dockClient != null && dockClient.connected); 
            }
            if (type.equals("Fiebot2L"))
            {
                return (dockClient != null && dockClient.connected); 
            }
            
            return (dockClient != null && dockClient.connected) && (remote != null && remote.connected);
        }
        else
        {
            GattClient dockClient = dockConnection;
            return (dockClient != null && dockClient.connected); 
        }
    }
    
    @Override
    protected void onResume()
    {
        // paused is cleared before anything else so openNextScreen works again once the screen is
        // visible.
        paused = false;
        
        super.onResume();
        Analytics.getInstance().trackScreen(this, getString(R.string.ga_fiebot_connect));

        // If either client is still connected, for example when returning to this screen, the
        // state is forced to scanning so the views do not fall back to the waiting layout.
        if ((dockConnection != null && dockConnection.connected)
                || (remoteConnection != null && remoteConnection.connected))
        {
            connectState = 1;
        }

        // The permission flow starts only when none is pending, so the resume that follows a
        // system permission dialog does not trigger a second request.
        if (!permissionPending)
        {
            requestLocationPermission();
        }
    }
    
    /*
     * 请求定位权限
     * */
    final void requestLocationPermission()
    {
        // The flag is set before asking. The granted callback clears it, as does the path to app
        // settings, so the next onResume can ask again.
        permissionPending = true;
        // Request code 1000 is the code onRequestPermissionsResult matches. When the answer comes
        // from the system dialog, that method repeats the granted steps below.
        PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, 1000,
       	 new PermissionUtils.GrantedCallback()
       	 {
				@Override
				public void onGranted()
				{
					// Clearing the flag lets the next onResume run this flow again, which also
					// reinstalls the listeners.
					permissionPending = false;
					LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					// If both the GPS and network location providers are off, the listeners are
					// not installed and the scan does not start. The dialog offers location
					// settings or leaving the screen.
					if (!gps && !network)
					{
                        DialogInterface.OnClickListener listener =
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();
                                        
                                        Intent gpsIntent = new Intent();
                                        gpsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try
                                        {
                                            startActivity(gpsIntent);
                                        }
                                        catch (ActivityNotFoundException tte)
                                        {
                                            // Some devices have no location-settings screen, so
                                            // the general settings screen is tried next, and a
                                            // failure there is only printed.
                                            gpsIntent.setAction(Settings.ACTION_SETTINGS);
                                            try
                                            {
                                                startActivity(gpsIntent);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };

                        DialogInterface.OnClickListener cancelListener =
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface d, int which)
                                    {
                                        d.dismiss();
                                        // Cancelling drops both connections before the screen
                                        // finishes, whatever the From extra.
                                        disconnectAll();
                                        Connect.this.finish();
                                    }
                                };
						
						new AlertDialog.Builder(Connect.this)
							.setTitle(R.string.wf_service_location_title)
							.setMessage(R.string.wf_service_location_message)
							.setPositiveButton(R.string.wf_setting, listener)
							.setNegativeButton(R.string.wf_basic_cancel, cancelListener)
							.show();
						// Returning here leaves the listeners uninstalled and no scan running.
						// Because permissionPending is already false, coming back from settings
						// runs this check again in onResume.
						return;
					}
                    if (dockConnection != null)
                    {
                        dockConnection.setPrimaryListener(new GattClient.PrimaryDataListener()
                        {
                            @Override
                            public final void onData(final byte[] data)
                            {
                                // Packets that arrive after the screen started finishing are
                                // dropped. The rest are moved onto the main thread with
                                // runOnUiThread, where the views and the shared state are touched.
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Only packets of exactly six bytes are considered; any
                                        // other length, including an empty array, is ignored.
                                        if (data == null || data.length <= 0 || !(data.length == 6))
                                        {
                                            return;
                                        }
                                        // The first three bytes are copied so they can be compared
                                        // with dockStatusPrefix below.
                                        byte[] idBytes = Arrays.copyOf(data, 3);

                                        // The dock connect acknowledgment is recognised by its
                                        // CommandBytes prefix. It is the point where the dock
                                        // counts as really connected for this screen.
                                        if (CommandBytes.startsWith(data, CommandBytes.dockConnectAck))
                                        {
                                            dismissProgress();
                                            if (dockConnection != null)
                                            {
                                                Analytics.getInstance().trackEvent(
                                                        R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        dockConnection.getLabel());
                                            }

                                            if (deviceIcon != null)
                                            {
                                            	// The status text is refreshed only when the device
                                            	// icon exists, together with the connected image.
                                            	updateStatusText();

                                                if (ProductPrefs.isSelfieStickProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_connect);
                                                }
                                                else if (ProductPrefs.isFieBotProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_dock_connect);
                                                }
                                                else if (ProductPrefs.isGimbalD1Product(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                                                }
                                                else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_connect);
                                                }
                                                else
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_genie_connect);
                                                }
                                            }

                                            // With the ack in hand, the six-second and
                                            // three-second teardown loop and any queued scan are
                                            // cancelled.
                                            handler.removeCallbacks(dockRetryRunnable);
                                            handler.removeCallbacks(scanRunnable);
                                            
                                            if (dockConnection.connected)
                                            {
                                                // monitoring makes sure the monitor is registered
                                                // only once, until its onMissing callback clears the
                                                // flag. The scan is stopped at the same time, so the
                                                // monitor callback decides the next step.
                                                if (!monitoring)
                                                {
                                                    monitoring = true;
                                                    bluetoothScanner.stopScan();
                                                    connectionMonitor.whenUnavailable(monitorListener);
                                                }
                                            }

                                            return;
                                        }

                                        // A status packet with the matching three-byte prefix only
                                        // dismisses the progress indicator.
                                        if (Arrays.equals(idBytes, CommandBytes.dockStatusPrefix))
                                        {
                                            dismissProgress();
                                        }
                                    }
                                });
                            }
                        });

                        dockConnection.setStateListener(new GattClient.StateListener()
                        {
                            @Override
                            public final void onStateChanged(int status)
                            {
                                // onDestroy nulls the handler, so a late state change after
                                // destruction stops here.
                                if (handler == null)
                                {
                                    return;
                                }
                                // Any state change, connect or disconnect, cancels the teardown
                                // loop and any queued scan before the finishing check.
                                handler.removeCallbacks(dockRetryRunnable);
                                handler.removeCallbacks(scanRunnable);
                                
                                if (isFinishing())
                                {
                                    return;
                                }
                                
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // Scanning restarts on every state change. On a disconnect
                                        // the picked dock is also removed from the scanner and
                                        // forgotten, so the next update picks a device afresh.
                                        bluetoothScanner.startScan();
                                        if ((dockConnection != null) && (!dockConnection.connected))
                                        {
                                            if (dockDevice != null)
                                            {
                                                bluetoothScanner.removeDevice(dockDevice);
                                                dockDevice = null;
                                            }
                                            updateConnectionViews();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    if (remoteConnection != null)
                    {
                        // The remote reports through the secondary listener with the same six-byte
                        // rule and its own acknowledgment prefix.
                        remoteConnection.setSecondaryListener(new GattClient.SecondaryDataListener()
                        {
                            @Override
                            public final void onData(final byte[] data)
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        if (data == null || data.length <= 0 || !(data.length == 6))
                                        {
                                            return;
                                        }

                                        if (CommandBytes.startsWith(data, CommandBytes.remoteConnectAck))
                                        {
                                            dismissProgress();
                                            
                                            if (remoteConnection != null)
                                            {
                                                Analytics.getInstance().trackEvent(
                                                        R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        remoteConnection.getLabel());
                                            }

                                            if (remoteIcon != null)
                                            {
                                                remoteIcon.setImageResource(R.drawable.allproj_device_remote_connect);
                                            }

                                            // The monitor starts from a remote ack only when the
                                            // dock is already connected, so the dock is always
                                            // connected when the monitor is started.
                                            if (dockConnection.connected)
                                            {
                                                if (!monitoring)
                                                {
                                                    monitoring = true;
                                                    bluetoothScanner.stopScan();
                                                    connectionMonitor.whenUnavailable(monitorListener);
                                                }
                                            }

                                            return;
                                        }
                                    }
                                });
                            }
                        });

                        remoteConnection.setStateListener(new GattClient.StateListener()
                        {
                            @Override
                            public final void onStateChanged(int status)
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // As for the dock, scanning restarts on any change. A
                                        // remote that disconnected is removed from the scanner and
                                        // remoteDevice is cleared.
                                        bluetoothScanner.startScan();
                                        if ((remoteConnection != null) && (!remoteConnection.connected))
                                        {
                                            if (remoteDevice != null)
                                            {
                                                bluetoothScanner.removeDevice(remoteDevice);
                                                remoteDevice = null;
                                            }
                                            updateConnectionViews();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // With a wait view and connectState 0 this only refreshes the views. The
                    // user's tap on the wait view starts the real scan.
                    startScan(false);
				}
			});
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if(requestCode==1000)
		{
			// The permission counts as granted only if the first result is PERMISSION_GRANTED. An
			// empty result array, as when the request was interrupted, counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			PermissionUtils.PermissionListener listener = new PermissionUtils.PermissionListener()
			{
				@Override
				public void onGranted()
				{
					permissionPending = true;
					LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					// As in requestLocationPermission, both location providers being off stops the
					// flow at a dialog.
					if (!gps && !network)
					{
                        DialogInterface.OnClickListener listener =
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();
                                        
                                        Intent gpsIntent = new Intent();
                                        gpsIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try
                                        {
                                            startActivity(gpsIntent);
                                        }
                                        catch (ActivityNotFoundException tte)
                                        {
                                            gpsIntent.setAction(Settings.ACTION_SETTINGS);
                                            try
                                            {
                                                startActivity(gpsIntent);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };

                        DialogInterface.OnClickListener cancelListener =
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface d, int which)
                                    {
                                        d.dismiss();
                                        disconnectAll();
                                        Connect.this.finish();
                                    }
                                };
						
						new AlertDialog.Builder(Connect.this)
							.setTitle(R.string.wf_service_location_title)
							.setMessage(R.string.wf_service_location_message)
							.setPositiveButton(R.string.wf_setting, listener)
							.setNegativeButton(R.string.wf_basic_cancel, cancelListener)
							.show();
						return;
					}

                    // These listeners follow the same steps as the ones installed in
                    // requestLocationPermission's granted callback.
                    if (dockConnection != null)
                    {
                        dockConnection.setPrimaryListener(new GattClient.PrimaryDataListener()
                        {
                            @Override
                            public final void onData(final byte[] data)
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        if (data == null || data.length <= 0 || !(data.length == 6))
                                        {
                                            return;
                                        }
                                        byte[] idBytes = Arrays.copyOf(data, 3);

                                        if (CommandBytes.startsWith(data, CommandBytes.dockConnectAck))
                                        {
                                            dismissProgress();
                                            if (dockConnection != null)
                                            {
                                                Analytics.getInstance().trackEvent(
                                                        R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        dockConnection.getLabel());
                                            }

                                            if (deviceIcon != null)
                                            {
                                            	updateStatusText();

                                                if (ProductPrefs.isSelfieStickProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_magicwand_device_connect);
                                                }
                                                else if (ProductPrefs.isFieBotProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_dock_connect);
                                                }
                                                else if (ProductPrefs.isGimbalD1Product(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_biaxial_connect);
                                                }
                                                else if (ProductPrefs.isGimbalFamilyProduct(deviceType))
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_gimbal_connect);
                                                }
                                                else
                                                {
                                                    deviceIcon.setImageResource(R.drawable.allproj_device_genie_connect);
                                                }
                                            }

                                            handler.removeCallbacks(dockRetryRunnable);
                                            handler.removeCallbacks(scanRunnable);
                                            
                                            if (dockConnection.connected)
                                            {
                                                if (!monitoring)
                                                {
                                                    monitoring = true;
                                                    bluetoothScanner.stopScan();
                                                    connectionMonitor.whenUnavailable(monitorListener);
                                                }
                                            }

                                            return;
                                        }

                                        if (Arrays.equals(idBytes, CommandBytes.dockStatusPrefix))
                                        {
                                            dismissProgress();
                                        }
                                    }
                                });
                            }
                        });

                        dockConnection.setStateListener(new GattClient.StateListener()
                        {
                            @Override
                            public final void onStateChanged(int status)
                            {
                                if (handler == null)
                                {
                                    return;
                                }
                                handler.removeCallbacks(dockRetryRunnable);
                                handler.removeCallbacks(scanRunnable);
                                
                                if (isFinishing())
                                {
                                    return;
                                }
                                
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        bluetoothScanner.startScan();
                                        if ((dockConnection != null) && (!dockConnection.connected))
                                        {
                                            if (dockDevice != null)
                                            {
                                                bluetoothScanner.removeDevice(dockDevice);
                                                dockDevice = null;
                                            }
                                            updateConnectionViews();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    if (remoteConnection != null)
                    {
                        remoteConnection.setSecondaryListener(new GattClient.SecondaryDataListener()
                        {
                            @Override
                            public final void onData(final byte[] data)
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        if (data == null || data.length <= 0 || !(data.length == 6))
                                        {
                                            return;
                                        }

                                        if (CommandBytes.startsWith(data, CommandBytes.remoteConnectAck))
                                        {
                                            dismissProgress();
                                            
                                            if (remoteConnection != null)
                                            {
                                                Analytics.getInstance().trackEvent(
                                                        R.string.ga_gw_category_connect,
                                                        R.string.ga_gw_action_connect_dock,
                                                        remoteConnection.getLabel());
                                            }

                                            if (remoteIcon != null)
                                            {
                                                remoteIcon.setImageResource(R.drawable.allproj_device_remote_connect);
                                            }

                                            if (dockConnection.connected)
                                            {
                                                if (!monitoring)
                                                {
                                                    monitoring = true;
                                                    bluetoothScanner.stopScan();
                                                    connectionMonitor.whenUnavailable(monitorListener);
                                                }
                                            }

                                            return;
                                        }
                                    }
                                });
                            }
                        });

                        remoteConnection.setStateListener(new GattClient.StateListener()
                        {
                            @Override
                            public final void onStateChanged(int status)
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        bluetoothScanner.startScan();
                                        if ((remoteConnection != null) && (!remoteConnection.connected))
                                        {
                                            if (remoteDevice != null)
                                            {
                                                bluetoothScanner.removeDevice(remoteDevice);
                                                remoteDevice = null;
                                            }
                                            updateConnectionViews();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // As in the other granted path, this ends by refreshing the views or starting
                    // the scan, depending on state and layout.
                    startScan(false);
				}

				@Override
				public void onDenied()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Connect.this);
			        builder.setTitle(R.string.wf_perm_location_title);
			        builder.setMessage(R.string.wf_perm_location_message);
			        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialogInterface, int which) {
			                // If the system would no longer show a rationale, the flow clears the
			                // pending flag and opens app settings; otherwise it asks again. Cancel
			                // only dismisses and leaves permissionPending set, so onResume will
			                // not ask again on its own.
			                if(!PermissionUtils.shouldShowRationale(Connect.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			                    permissionPending = false;
			                    PermissionUtils.openAppSettings(Connect.this);
			                } else {
			                    requestLocationPermission();
			                }
			                dialogInterface.dismiss();
			                
			            }
			        };
			        builder.setPositiveButton(R.string.wf_setting, onClickListener);
			        builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			                
			            }
			        });
			        builder.setCancelable(false);
			        builder.show();						
				}

				@Override
				public void onRationale()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Connect.this);
			        builder.setTitle(R.string.wf_perm_location_title);
			        builder.setMessage(R.string.wf_perm_location_message);
			        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			            @Override
			            public void onClick(DialogInterface dialogInterface, int which) {
			                // This is the same choice as in the denied dialog: app settings when
			                // no rationale is due, otherwise a fresh request.
			                if(!PermissionUtils.shouldShowRationale(Connect.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			                    permissionPending = false;
			                    PermissionUtils.openAppSettings(Connect.this);
			                } else {
			                    requestLocationPermission();
			                }
			                dialogInterface.dismiss();
			                
			            }
			        };
			        builder.setPositiveButton(R.string.wf_setting, onClickListener);
			        builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            	
			            }
			        });
			        builder.setCancelable(false);
			        builder.show();						
				}
			};
			// A denial goes to the rationale dialog while the system still advises explaining, and
			// to the denied dialog otherwise. Both dialogs show the same title, message and
			// buttons.
			if(granted)
			{
				 listener.onGranted();
			}
			else
			{
			    if(PermissionUtils.shouldShowRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
			    {
			        listener.onRationale();
			    }
			    else
			    {
			        listener.onDenied();
			    }
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Setting paused blocks openNextScreen, and the scan stops. The scan does not resume until
		// the granted path's startScan, reached through onResume's permission request.
		paused = true;
        super.onPause();
        dismissProgress();
        bluetoothScanner.stopScan();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        dismissProgress();
        // This removes every pending post: the countdown ticks, connect runnables, retry loop and
        // delayed screen switches.
        removeAllCallbacks();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissProgress();

        deviceIcon = null;
        remoteIcon = null;
        statusText = null;
        dockAddressButton = null;
        cancelText = null;

        // The handler reference is nulled here. The dock state listeners check for null before
        // using it.
        handler = null;
        connectionMonitor = null;

        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }

    private void removeAllCallbacks()
    {
        // A null token makes the handler drop every queued callback and message, not only the
        // named runnables.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed()
    {
        // Without a From extra, back disconnects both devices. With one, the connections are left
        // open for the screen that started this one.
        if (fromScreen == null)
        {
            disconnectAll();
        }
        stopBlinking(deviceIcon);
        stopBlinking(remoteIcon);
        // Finishing is delayed 50 ms and skipped if the activity is already finishing.
        handler.postDelayed(new Runnable()
        {
            @Override
            public final void run()
            {
                if (!isFinishing())
                {
                    Connect.this.finish();
                }
            }
        }, 50);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        dismissProgress();
        // A new intent clears all pending handler work, but the fields, including fromScreen and
        // deviceType, keep their earlier values.
        removeAllCallbacks();
    }
}
