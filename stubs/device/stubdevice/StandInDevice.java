// Stand-in: the Bluetooth LE dock or remote the app connects to, played through Robolectric's Bluetooth shadows.
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One device with one name and address. It speaks the frame set of config.ini [Blecommand]
 * (05 AF op p1 p2 p3) over the service of [Gatt]: the app writes to the primary characteristic,
 * the device notifies on the secondary one. It answers:
 * connected and notifications on -> connect ack (dock: dockConnectAck, remote: remoteConnectAck),
 * then its version (dock: commandSlot73 fid ver 00, remote: commandSlot76 fid ver 00);
 * dock: commandSlot05 or 06 -> version, commandSlot12 -> dockStatusPrefix status 00 00,
 * commandSlot20 -> commandSlot22 00 00 param, commandSlot108 -> commandSlot109;
 * remote: commandSlot47 -> remoteConnectAck;
 * any other non-empty write is a firmware chunk, acked with 05 AF 91 counter 00 xor.
 * Callbacks reach the app on the main looper, as a real stack posts them from its own thread.
 */
public final class StandInDevice {
    private static Map<String, Map<String, String>> config;

    private final boolean remote;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = new ArrayList<>();
    private final Map<String, byte[]> tables = new HashMap<>();
    private final UUID serviceUuid;
    private final UUID primaryUuid;
    private final UUID secondaryUuid;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private boolean answering = true;
    private boolean advertising;
    private int fid = 0xFD;
    private int version = 0x20;
    private int status = 0;
    private int param = 3;
    private int chunks = 0;

    public static StandInDevice dock(String name, String address) {
        return new StandInDevice(name, address, false);
    }

    public static StandInDevice remote(String name, String address) {
        return new StandInDevice(name, address, true);
    }

    private StandInDevice(String name, String address, boolean remote) {
        this.remote = remote;
        for (Map.Entry<String, String> e : section("Blecommand").entrySet()) {
            String[] hex = e.getValue().split(",");
            byte[] v = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                v[i] = (byte) Integer.parseInt(hex[i].trim(), 16);
            }
            tables.put(e.getKey(), v);
        }
        serviceUuid = UUID.fromString(section("Gatt").get("serviceUuid"));
        primaryUuid = UUID.fromString(section("Gatt").get("primaryCharUuid"));
        secondaryUuid = UUID.fromString(section("Gatt").get("secondaryCharUuid"));
        // The adapter caches devices by address, so the app's getRemoteDevice gets this same object.
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Reports the device once to every LE scan the app runs. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, -50, record);
        }
    }

    /** Advertises every 500 ms on the main looper until stopAdvertising. */
    public void startAdvertising() {
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (advertising) {
                    advertise();
                    main.postDelayed(this, 500);
                }
            }
        });
    }

    public void stopAdvertising() {
        advertising = false;
    }

    /** false: connects but never answers (for the no-ack path). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public void setVersion(int fid, int version) {
        this.fid = fid;
        this.version = version;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** byte 5 of the commandSlot22 reply. */
    public void setParam(int param) {
        this.param = param;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Every value the app wrote, in order (frames and firmware chunks). */
    public synchronized List<byte[]> getReceived() {
        return new ArrayList<>(received);
    }

    /** The frames the app wrote whose header is that of the named table. */
    public synchronized List<byte[]> getReceived(String table) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] v : received) {
            if (table.equals(tableOf(v))) {
                out.add(v);
            }
        }
        return out;
    }

    public synchronized int getChunkCount() {
        return chunks;
    }

    /** Sends the named table's header with three parameter bytes (a remote key, a dock status...). */
    public void push(String table, int p1, int p2, int p3) {
        byte[] t = tables.get(table);
        push(new byte[]{t[0], t[1], t[2], (byte) p1, (byte) p2, (byte) p3});
    }

    /** Notifies the app with any bytes. */
    public void push(final byte[] frame) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected() && notifyChar != null) {
                    notifyChar.setValue(frame);
                    app.onCharacteristicChanged(gatt, notifyChar);
                }
            }
        });
    }

    /** The device drops the link, as when it is switched off. */
    public void powerOff() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                }
            }
        });
    }

    // connectGatt: offer the service and come up once the app's call has returned.
    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic primary = new BluetoothGattCharacteristic(primaryUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic secondary = new BluetoothGattCharacteristic(secondaryUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        secondary.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(primary);
        service.addCharacteristic(secondary);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(primary);
        shadow.allowCharacteristicNotification(secondary);
        gatt = newGatt;
        notifyChar = secondary;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(newGatt, app));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadow.isClosed()) {
                    shadow.notifyConnection(device.getAddress());
                }
            }
        });
    }

    // Called on the writer's thread (the firmware reader writes from its own); answers go out later.
    private void onWrite(byte[] value) {
        String table = tableOf(value);
        int counter = 0;
        synchronized (this) {
            received.add(value);
            if (table == null) {
                counter = chunks++ % 256;
            }
        }
        if (!answering) {
            return;
        }
        if (table == null) {
            // A short last chunk xors the same as the zero-padded 20 bytes the app sums.
            byte xor = 0;
            for (byte b : value) {
                xor ^= b;
            }
            push(new byte[]{5, (byte) 0xAF, (byte) 0x91, (byte) counter, 0, xor});
        } else if (remote) {
            if (table.equals("commandSlot47")) {
                push("remoteConnectAck", 0, 0, 0);
            }
        } else if (table.equals("commandSlot05") || table.equals("commandSlot06")) {
            push("commandSlot73", fid, version, 0);
        } else if (table.equals("commandSlot12")) {
            push("dockStatusPrefix", status, 0, 0);
        } else if (table.equals("commandSlot20")) {
            push("commandSlot22", 0, 0, param);
        } else if (table.equals("commandSlot108")) {
            push("commandSlot109", 0, 0, 0);
        }
    }

    private void onNotificationsOn() {
        if (!answering) {
            return;
        }
        push(remote ? "remoteConnectAck" : "dockConnectAck", 0, 0, 0);
        push(remote ? "commandSlot76" : "commandSlot73", fid, version, 0);
    }

    // A frame is 3 or 6 bytes from 05 AF, named by the table with its header (a commandSlot name
    // before an ack that shares it); "" for a header no table has or an empty write (the app's
    // pings), null for a firmware chunk.
    private String tableOf(byte[] v) {
        if (v.length == 0) {
            return "";
        }
        if ((v.length != 3 && v.length != 6) || v[0] != 5 || v[1] != (byte) 0xAF) {
            return null;
        }
        String found = null;
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            if (e.getValue().length >= 3 && Arrays.equals(Arrays.copyOf(v, 3), Arrays.copyOf(e.getValue(), 3))
                    && (found == null || e.getKey().startsWith("commandSlot"))) {
                found = e.getKey();
            }
        }
        return found == null ? "" : found;
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // The app's own settings file, read the way the app reads it: [section] then key=value lines.
    private static synchronized Map<String, String> section(String name) {
        if (config == null) {
            config = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    RuntimeEnvironment.getApplication().getAssets().open("config.ini")))) {
                Map<String, String> current = null;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("\\[.*\\]")) {
                        current = new HashMap<>();
                        config.put(line.substring(1, line.length() - 1), current);
                    } else if (current != null && line.contains("=")) {
                        current.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, String> s = config.get(name);
        return s == null ? new HashMap<String, String>() : s;
    }

    // Sits between the shadow and the app: sees what the app writes, and hands every callback on
    // later on the main looper; a closed client gets nothing more.
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGatt owner;
        private final BluetoothGattCallback to;

        Relay(BluetoothGatt owner, BluetoothGattCallback to) {
            this.owner = owner;
            this.to = to;
        }

        private void later(final Runnable r) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadowOf(owner).isClosed()) {
                        r.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            later(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            later(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue().clone();
            onWrite(value);
            later(() -> to.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                main.post(StandInDevice.this::onNotificationsOn);
            }
            later(() -> to.onDescriptorWrite(g, d, status));
        }
    }
}
