/*
 * Routes camera audio through a paired Bluetooth headset over SCO, as one shared instance. init
 * must run first, because the other methods use the stored context and audio manager.
 * enableScoAudio checks for a headset and the user preference, then registers a receiver for SCO
 * state updates. It then starts SCO directly, or, on one device model, requests the headset
 * profile proxy, whose listener starts SCO and voice recognition. disableScoAudio stops SCO and
 * closes that proxy; a separate receiver for adapter, bonding and headset broadcasts is registered
 * and unregistered on its own.
 */
package com.torrodor.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Flags;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.receiver.BlueScoOpenReceiver;
import com.torrodor.receiver.BluetoothReceiver;

import java.util.Set;

public final class BluetoothScoController {

    /**
     * Stays null until init runs; only enableScoAudio checks it, while serviceListener and
     * disableScoAudio call it directly.
     */
    private AudioManager audioManager = null;
    private Context appContext = null;
    private BluetoothReceiver bluetoothReceiver;
    private BlueScoOpenReceiver blueScoReceiver;
    /**
     * First connected device reported by the headset proxy; onServiceDisconnected uses it to stop
     * voice recognition.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Set by onServiceConnected and cleared on disconnect or by disableScoAudio, which also closes
     * the proxy.
     */
    private BluetoothHeadset headset;
    private CameraView cameraView;

    /**
     * Bill Pugh Singleton pattern. Creates thread safe singleton.
     */
    public static BluetoothScoController getInstance() {
        // The holder class, and so the instance, is initialized on the first call; the JVM
        // serializes class initialization.
        return BluetoothScoController.InstanceHolder.instance;
    }

    /**
     * Stores the context and camera view and looks up the audio manager.
     */
    public void init(Context appContext, CameraView cameraView) {
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.appContext = appContext;
        this.cameraView = cameraView;
    }

    public static boolean isOppoCph1707() {
        // True only for this manufacturer and model pair; that case sends enableScoAudio down the
        // profile-proxy path.
        return Build.MANUFACTURER.equalsIgnoreCase("OPPO") && DeviceInfo.model.equalsIgnoreCase("CPH1707");
    }

    /**
     * Turns Bluetooth SCO on if a headset is paired and enabled.
     */
    public boolean enableScoAudio() {
        // check if a bluetooth headset is paired and enabled in the preferences.
        if (hasBluetoothHeadset() && PreferenceStore.getBluetoothHeadset(appContext)) {
            // create intent filters and register our sco broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // Registered before SCO is started so the state broadcasts caused by the start are
            // received.
            blueScoReceiver = new BlueScoOpenReceiver(audioManager, cameraView);
            appContext.registerReceiver(blueScoReceiver, filter);
            // turn on bluetooth sco...
            if (isOppoCph1707()) {
                if (audioManager != null) {
                    // Only the mode is set here; on this path SCO is started later, in
                    // serviceListener.onServiceConnected.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                BluetoothManager bluetoothManager
                        = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter ba = bluetoothManager.getAdapter();
                // The proxy arrives asynchronously through serviceListener, so SCO is not yet on
                // when enableScoAudio returns.
                ba.getProfileProxy(appContext, serviceListener, BluetoothProfile.HEADSET);
            } else {
                if (audioManager != null) {
                    try {
                        // A NullPointerException from either call is printed and swallowed, and
                        // the method still returns true.
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            // True means the receiver is registered and a start was requested, not that SCO is
            // connected; the receiver sees the real state.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callbacks for the headset proxy requested in enableScoAudio.
     */
    BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothHeadset.HEADSET) {
                if (headset != null) {
                    headset.stopVoiceRecognition(connectedDevice);
                }
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                headset = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothHeadset.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                // If SCO is already reported on, it is reset first so the start below begins from
                // the off state.
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                // Only the first connected device is used; with none, SCO is still started but
                // voice recognition is not.
                if (headset.getConnectedDevices().size() > 0) {
                    connectedDevice = headset.getConnectedDevices().get(0);
                    boolean value = headset.startVoiceRecognition(connectedDevice);
                    new StringBuilder().append(value);
                }
            }
        }
    };

    /**
     * Turns Bluetooth SCO off
     */
    public void disableScoAudio() {
        // SCO teardown, including the microphone unmute below, runs only if SCO is reported on.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();
            audioManager.stopBluetoothSco();

            audioManager.setBluetoothScoOn(false);
            audioManager.setMicrophoneMute(false);
        }
        if (headset != null) {
            // Clearing the field after closing keeps a later call from closing the same proxy
            // again.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
    }

    /**
     * Checks whether a Bluetooth headset is paired
     */
    public static boolean hasBluetoothHeadset() {
        // When the flag is off, the method returns false without looking at the adapter.
        if (Flags.supportBlueHeadset) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                // One bonded device of either hands-free or wearable-headset class is enough; it
                // need not be connected.
                if (pairedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                        pairedDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * registers receivers
     */
    public void registerBluetoothReceiver() {
        // The receiver gets this controller so it can call back into it.
        bluetoothReceiver = new BluetoothReceiver(audioManager, this);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothDevice.ACTION_FOUND);
        filter1.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter1.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter1.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Each call builds a new receiver and overwrites the field, so only the latest is tracked.
        appContext.registerReceiver(bluetoothReceiver, filter1);
    }

    /**
     * unregister receivers
     */
    public void unregisterBluetoothReceiver() {
        try {
            // Only the receiver in the field is unregistered; the exception Android throws for one
            // not registered is caught and printed.
            appContext.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder of the singleton instance
     */
    static final class InstanceHolder {
        static BluetoothScoController instance = new BluetoothScoController();
    }
}
