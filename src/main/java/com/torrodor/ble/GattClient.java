/*
 * Runs one Bluetooth LE GATT connection at a time and turns app actions into short byte commands
 * written to a single characteristic. connect opens the link, and the callback then runs service
 * discovery and enables notifications. Only after that does it set connected and the
 * characteristic that writeCommand needs, so writeCommand and the methods built on it return false
 * before discovery has finished. Incoming notifications go to one of two listeners, chosen by the
 * mode string passed to connect. initialize must run before connect, because the Activity used for
 * connecting, toasts and preferences is a static field shared by every instance.
 */
package com.torrodor.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.galnovio.wonderfie.util.ConfigManager;

import java.util.List;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class GattClient {

    /**
     * Set true only at the end of successful service discovery, and cleared on disconnect or on a
     * connect to a new device; BluetoothHub reads it directly.
     */
    public boolean connected;
    /**
     * Static, so the last initialize call on any GattClient replaces it for all of them.
     */
    private static Activity activity;
    /**
     * Read from the "Gatt" configuration group when the class loads; UUID.fromString throws
     * IllegalArgumentException if the text is not a UUID, which makes class initialization fail.
     */
    private static final UUID serviceUuid = UUID.fromString(ConfigManager.getInstance().getString("Gatt", "serviceUuid"));
    private static final UUID primaryCharUuid = UUID.fromString(ConfigManager.getInstance().getString("Gatt", "primaryCharUuid"));
    private static final UUID secondaryCharUuid = UUID.fromString(ConfigManager.getInstance().getString("Gatt", "secondaryCharUuid"));
    private SharedPreferences prefs;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic primaryCharacteristic;
    private BluetoothGattCharacteristic secondaryCharacteristic;
    private List<BluetoothGattDescriptor> descriptors;
    private BluetoothGattDescriptor descriptor;

    /**
     * With "1", discovery uses the dock preference keys and notifications go to primaryListener.
     * With "2", notifications go to secondaryListener. Any other value takes the remote branch on
     * discovery and drops notifications.
     */
    private String mode;
    private int connectionState;
    Handler handler;
    Handler retryHandler;
    /**
     * Only the value 180 changes anything: it swaps the preset arrays used by the flip/rest pair
     * and the power on/off pair.
     */
    private int orientation;
    private CompletionListener completionListener;
    private PrimaryDataListener primaryListener;
    private SecondaryDataListener secondaryListener;
    private StateListener stateListener;
    /**
     * Address of the device being connected or already connected; disconnect and closeGatt clear
     * it, so a later connect to that same device is not skipped.
     */
    private String currentAddress;
    /**
     * Caller-set text that BluetoothHub.getFirstAddress returns in place of an address.
     */
    private String label;

    /**
     * Called from onCharacteristicChanged with the notified value when mode is "1".
     */
    public interface PrimaryDataListener {
        void onData(byte[] bytes);
    }

    /**
     * Called from onCharacteristicChanged with the notified value when mode is "2".
     */
    public interface SecondaryDataListener {
        void onData(byte[] bytes);
    }

    /**
     * Receives the GATT status code, not the new connection state, when the link drops or the
     * service lookup fails.
     */
    public interface StateListener {
        void onStateChanged(int newState);
    }

    /**
     * Called after successful discovery, on the GATT callback thread rather than the UI thread.
     */
    public interface CompletionListener {
        void onComplete();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the client must be created on a
     * thread that has one, such as the main thread.
     */
    public GattClient() {
        this.connected = false;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        handler = new Handler();
        retryHandler = new Handler();
        orientation = 0;
        completionListener = null;
        currentAddress = "";
        label = "";
    }

    /**
     * Must run before connect: it sets the shared static activity and opens the "TorroDor" private
     * preferences that onServicesDiscovered reads.
     */
    public final void initialize(Activity activity) {
        GattClient.activity = activity;
        prefs= activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when the device address equals currentAddress, so repeat calls while connecting
     * or connected are ignored. Otherwise the outcome arrives later through gattCallback;
     * autoConnect false asks for a direct connection attempt.
     */
    public final void connect(BluetoothDevice device, String mode) {
        new StringBuilder("Connect:").append(this.currentAddress).append("->").append(device.getAddress());
        if (!currentAddress.equals(device.getAddress())) {
            // the earlier device's connection is closed first; this client holds one at a time
            connected = false;
            closeGatt();
            // Must come after closeGatt, which clears this field.
            currentAddress = device.getAddress();
            this.device = device;
            this.mode = mode;
            gatt = device.connectGatt(activity, false, gattCallback);
        }
    }

    public final String getCurrentAddress() {
        return currentAddress;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final void setPrimaryListener(PrimaryDataListener primaryListener) {
        this.primaryListener = primaryListener;
    }

    public final void setSecondaryListener(SecondaryDataListener secondaryListener) {
        this.secondaryListener = secondaryListener;
    }

    public final void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public final void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Writes the CommandBytes.a array to the primary characteristic; unlike writeCommand, it takes
     * no lock and reports nothing back.
     */
    public final void sendHandshake() {

        if (gatt == null) {
            return;
        }
        byte[] address = CommandBytes.a;
        primaryCharacteristic.setValue(address);
        gatt.writeCharacteristic(primaryCharacteristic);
    }

    /**
     * Shared write path for every send method below. Returns false until discovery has stored
     * primaryCharacteristic or after closeGatt has nulled gatt; otherwise it returns the boolean
     * from writeCharacteristic, which only says the write was started. The lock keeps setValue and
     * its write paired when several threads send at once.
     */
    public final boolean writeCommand(byte[] cmd){
        boolean result = false;
        synchronized (this) {
            if (primaryCharacteristic == null || gatt == null) {
                return false;
            }
            primaryCharacteristic.setValue(cmd);
            result = gatt.writeCharacteristic(primaryCharacteristic);

            StringBuilder hex = new StringBuilder(cmd.length);
            for (byte b : cmd) {
                hex.append(String.format("", b));
            }
            new StringBuilder("leonWriteCmd:").append(hex).append(" result:").append(result);
        }
        return result;
    }

    /**
     * Overwrites bytes 3 to 5 of the CommandBytes.q array in place with 1, 0, 2, then sends the
     * whole array.
     */
    public final boolean sendStartCommand() {
        byte[] cmd = CommandBytes.q;
        cmd[3] = 1;
        cmd[4] = 0;
        cmd[5] = 2;
        return writeCommand(cmd);
    }

    /**
     * Uses CommandBytes.t when orientation is 180 and CommandBytes.r otherwise; sendRestCommand
     * makes the opposite choice, so the two mirror each other. Bytes 3 to 5 become 0, 2, 2.
     */
    public final boolean sendFlipCommand() {
        byte[] cmd;
        if (orientation == 180) {
            cmd = CommandBytes.t;
        } else {
            cmd = CommandBytes.r;
        }
        cmd[3] = 0;
        cmd[4] = 2;
        cmd[5] = 2;
        return writeCommand(cmd);
    }

    /**
     * Same 1, 0, 2 fill as sendStartCommand, applied to CommandBytes.s.
     */
    public final boolean sendModeCommand() {
        byte[] cmd = CommandBytes.s;
        cmd[3] = 1;
        cmd[4] = 0;
        cmd[5] = 2;
        return writeCommand(cmd);
    }

    /**
     * Reverse choice of sendFlipCommand: CommandBytes.r for orientation 180, CommandBytes.t
     * otherwise.
     */
    public final boolean sendRestCommand() {
        byte[] cmd;
        if (orientation == 180) {
            cmd = CommandBytes.r;
        } else {
            cmd = CommandBytes.t;
        }
        cmd[3] = 0;
        cmd[4] = 2;
        cmd[5] = 2;
        return writeCommand(cmd);
    }

    /**
     * The casts keep only the low 8 bits, so a cmd of 300 is sent as 44; byte 4 is always 0.
     */
    public final boolean sendLevelCommand(int cmd, int sub) {
        byte[] bytes = CommandBytes.u;
        bytes[3] = (byte)cmd;
        bytes[4] = 0;
        bytes[5] = (byte)sub;
        return writeCommand(bytes);
    }

    /**
     * Uses CommandBytes.x when orientation is 180 and CommandBytes.v otherwise;
     * sendPowerOffCommand swaps them. Bytes 3 to 5 become 0, 2, 1.
     */
    public final boolean sendPowerOnCommand() {
        byte[] cmd;
        if (orientation == 180) {
            cmd = CommandBytes.x;
        } else {
            cmd = CommandBytes.v;
        }
        cmd[3] = 0;
        cmd[4] = 2;
        cmd[5] = 1;
        return writeCommand(cmd);
    }

    /**
     * Same byte layout as sendLevelCommand, applied to CommandBytes.w.
     */
    public final boolean sendLevelAltCommand(int first, int second) {
        byte[] cmd = CommandBytes.w;
        cmd[3] = (byte)first;
        cmd[4] = 0;
        cmd[5] = (byte)second;
        return writeCommand(cmd);
    }

    public final boolean sendPowerOffCommand() {
        byte[] cmd;
        if (orientation == 180) {
            cmd = CommandBytes.v;
        } else {
            cmd = CommandBytes.x;
        }
        cmd[3] = 0;
        cmd[4] = 2;
        cmd[5] = 1;
        return writeCommand(cmd);
    }

    /**
     * Builds a new six-byte frame that starts 5, 0xAF. hi, address and sub fill bytes 2 to 4, and
     * the last byte is 1 here and 2 in sendAckPacket; for example, hi 3, address 10, sub 0 gives
     * 05 AF 03 0A 00 01.
     */
    public final boolean sendPacket(byte hi, int address, int sub) {
        return writeCommand(new byte[]{5, (byte) 0xaf, hi, (byte)address, (byte)sub, 1});
    }

    public final boolean sendAckPacket(byte hi, int address, int sub) {
        return writeCommand(new byte[]{5, (byte)0xaf, hi, (byte)address, (byte)sub, 2});
    }

    /**
     * Frame 5, 0xAF, b, 0x0A, 0, 0; sendByteValue builds the same frame with v in the last byte.
     */
    public final boolean sendBareCommand(byte b) {
        return writeCommand(new byte[]{5, (byte)0xaf, b, 0xa, 0, 0});
    }

    public final boolean sendByteValue(byte b, int v) {
        return writeCommand(new byte[]{5, (byte)0xaf, b, 0xa, 0 , (byte)v});
    }

    /**
     * Splits the low 16 bits of s big-endian into bytes 3 and 4: 0x1234 gives 0x12 then 0x34, and
     * 70000 (0x11170) gives 0x11 then 0x70, because the higher bits are masked off.
     */
    public final boolean sendSettingU(int s) {
        byte[] cmd = CommandBytes.U;
        cmd[3] = (byte)((s & 0xff00) >> 8);
        cmd[4] = (byte)(s & 0xff);
        return writeCommand(cmd);
    }

    public final boolean sendSettingV(int s) {
        byte[] cmd = CommandBytes.V;
        cmd[3] = (byte)((s & 0xff00) >> 8);
        cmd[4] = (byte)(s & 0xff);
        return writeCommand(cmd);
    }

    /**
     * Encodes nomintor/denominator as two bytes through toRatioBytes and places them in bytes 3
     * and 4 of CommandBytes.W; the X, Y and Z variants differ only in the preset array.
     */
    public final boolean sendRatioW(int nomintor, int denominator) {
        byte[] bytes = CommandBytes.W;
        byte[] ratio = toRatioBytes(nomintor, denominator);
        bytes[3] = ratio[0];
        bytes[4] = ratio[1];
        return writeCommand(bytes);
    }

    public final boolean sendRatioX(int nomintor, int denominator) {
        byte[] bytes = CommandBytes.X;
        byte[] ratio = toRatioBytes(nomintor, denominator);
        bytes[3] = ratio[0];
        bytes[4] = ratio[1];
        return writeCommand(bytes);
    }

    public final boolean sendRatioY(int nomintor, int denominator) {
        byte[] bytes = CommandBytes.Y;
        byte[] ratio = toRatioBytes(nomintor, denominator);
        bytes[3] = ratio[0];
        bytes[4] = ratio[1];
        return writeCommand(bytes);
    }

    public final boolean sendRatioZ(int nomintor, int denominator) {
        byte[] bytes = CommandBytes.Z;
        byte[] ratio = toRatioBytes(nomintor, denominator);
        bytes[3] = ratio[0];
        bytes[4] = ratio[1];
        return writeCommand(bytes);
    }

    // When a value does not fit in a byte, searches the closest ratio of two bytes (1..254).
    private static byte[] toRatioBytes(int nomintor, int denominator) {
        byte[] result = new byte[2];
        int magnitude = Math.abs(nomintor);
        // Small pairs pass through unchanged, so (20, 3) gives 20, 3. A zero numerator also
        // returns here, with the denominator cast to a byte. The numerator's sign is dropped by
        // Math.abs.
        if ((magnitude == 0) || (denominator < 256 && magnitude < 256)) {
            result[0] = (byte)magnitude;
            result[1] = (byte)denominator;
            return result;
        }
        // Otherwise the target is the quotient. For example, (300, 2) gives 150.0, matched exactly
        // by 150/1, and (3, 1000) gives 0.003, whose nearest pair is 1/254; any target above 254
        // ends at 254/1.
        float value = (float)magnitude/denominator;
        float bias = Float.MAX_VALUE;
        // Brute-force search over 254 × 254 pairs. The strict < keeps the first pair found on
        // ties, so the smaller numerator wins, and an exact match returns at once.
        for (int first = 1; first < 255; first++) {
            for (int second = 1; second < 255; second++) {
                float ratio = Math.abs((float)first/second - value);
                if (ratio < bias) {
                    result[0] = (byte)first;
                    result[1] = (byte)second;
                    if (ratio == 0.0f) {
                        return result;
                    }
                    bias = ratio;
                }
            }
        }
        return result;
    }

    /**
     * Sends only the first size bytes of b. A size of 0 sends an empty value, and a size larger
     * than b.length throws ArrayIndexOutOfBoundsException before anything is written.
     */
    public final boolean writeCommandPrefix(byte[] b, int size) {
        byte[] buffer = new byte[size];
        for (int index =0; index  < buffer.length; index++) {
            buffer[index] = b[index];
        }
        return writeCommand(buffer);
    }

    /**
     * Sends a zero-length value through writeCommand, whatever size holds.
     */
    public final boolean sendPingAlt(byte size) {
        return writeCommand(new byte[0]);
    }

    /**
     * Replaces only byte 5 of CommandBytes.bm, with the low 8 bits of on.
     */
    public final boolean sendFlagCommand(int on) {
        byte[] cmd = CommandBytes.bm;
        cmd[5] = (byte)on;
        return writeCommand(cmd);
    }

    /**
     * Asks the stack to drop the link but keeps the BluetoothGatt object, so the disconnected
     * callback can still arrive and close it.
     */
    public final void disconnect() {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        connected = false;
        currentAddress = "";
    }

    /**
     * Releases the BluetoothGatt so it gets no more callbacks; writeCommand then returns false
     * until connect creates a new one.
     */
    public final void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
        currentAddress = "";
    }

    /**
     * Its methods run on a Binder thread chosen by the Bluetooth stack, not on the UI thread,
     * which is why toasts are posted through runOnUiThread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            new StringBuilder("onConnectionStateChange:").append(status).append(":").append(newState);
            // Reaching the connected state does not set connected; that waits for
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                new StringBuilder("Attempting to start service discovery:").append(GattClient.this.gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                connected = false;
                disconnect();
                closeGatt();
                if (stateListener != null) {
                    stateListener.onStateChanged(status);
                }
            } else {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                disconnect();
                closeGatt();
                if (stateListener != null) {
                    stateListener.onStateChanged(status);
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery changes nothing: connected stays false and no listener is called.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = GattClient.this.gatt.getService(serviceUuid);
                // The expected service is absent, so the client tears down and the listener
                // receives GATT_SUCCESS as its status.
                if (service == null) {
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    disconnect();
                    closeGatt();
                    if (stateListener != null) {
                        stateListener.onStateChanged(status);
                    }
                    return;
                }
                primaryCharacteristic = service.getCharacteristic(primaryCharUuid);
                // setCharacteristicNotification only enables local delivery; the peer is told
                // separately by writing ENABLE_NOTIFICATION_VALUE into the first descriptor of the
                // secondary characteristic.
                GattClient.this.gatt.setCharacteristicNotification(primaryCharacteristic, true);
                secondaryCharacteristic = service.getCharacteristic(secondaryCharUuid);
                GattClient.this.gatt.setCharacteristicNotification(secondaryCharacteristic, true);
                descriptors = secondaryCharacteristic.getDescriptors();
                descriptor = descriptors.get(0);

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                GattClient.this.gatt.writeDescriptor(descriptor);

                // connected becomes true only here, after notifications are set up;
                // BluetoothHub.getFirstAddress depends on it.
                connectionState = BluetoothProfile.STATE_CONNECTED;
                new StringBuilder("mConnectionState ").append(GattClient.this.connectionState);
                connected = true;

                // Mode "1" uses the dock preference keys and any other mode uses the remote keys;
                // both branches then call completionListener and show a connected toast.
                if(mode.equals("1")) {
                    String dockAddr = prefs.getString("Select_Dock_Address","");
                    "address_dock:".concat(String.valueOf(dockAddr));
                    // The flag key is the prefix plus the saved address, so each device has its
                    // own flag; when it is set, a toast asks to restart the dock's power.
                    if (prefs.getBoolean("dockISPisUpdate".concat(String.valueOf(dockAddr)),false)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"Dock restart power！",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // completionListener runs directly on the callback thread, while the toasts
                    // are posted to the UI thread.
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,"Dock Connected！",Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    String remoteAddr = prefs.getString("Select_Remote_Address","");
                    "address_remote:".concat(String.valueOf(remoteAddr));
                    if (prefs.getBoolean("remoteISPisUpdate".concat(String.valueOf(remoteAddr)),false)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,"Remote restart power！",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (completionListener != null) {
                        completionListener.onComplete();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,"Remote Connected！",Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        // Write completions are not tracked, so writeCommand's result only shows that a write was
        // started.
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Routing depends on mode, not on which characteristic changed: mode "1" sends every
            // notification to primaryListener, "2" sends them to secondaryListener, and other
            // modes drop them. The chosen listener must be set before notifications start.
            if(mode.equals("1")) {
                byte[] value = characteristic.getValue();
                primaryListener.onData(value);
            } else if (mode.equals("2")) {
                byte[] value = characteristic.getValue();
                secondaryListener.onData(value);
            }
        }

    };

}
