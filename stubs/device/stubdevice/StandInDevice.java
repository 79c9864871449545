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
 * commandSlot20 -> commandSlot22 00 00 param, commandSlot108 -> commandSlot109,
 * a panorama step (05 AF 21|23 0A ..) -> commandSlot18 once it has turned;
 * commandSlot37/38 -> the same header with its pan/tilt angle (high byte first), U/V (a turn to a
 * pan/tilt angle) -> the dock turns there and acks with commandSlot39/40;
 * remote: commandSlot47 -> remoteConnectAck;
 * any other non-empty write is a firmware chunk, acked with 05 AF 91 counter 00 xor.
 * After commandSlot108 (until the link drops) it is the gimbal in transparent mode: every write is
 * a piece of a gimbal frame (AA 55 lenLo lenHi mode cmd params sum FF), answered by Gimbal.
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
    private int pan;
    private int tilt;
    private boolean transparent;
    private final Gimbal gimbal = new Gimbal();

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

    /** The gimbal turned by hand: the angles the dock reports next. */
    public synchronized void setAngles(int pan, int tilt) {
        this.pan = pan;
        this.tilt = tilt;
    }

    public synchronized int[] getAngles() {
        return new int[]{pan, tilt};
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

    /** The gimbal this device plays in transparent mode. */
    public Gimbal gimbal() {
        return gimbal;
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
        transparent = false;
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
        if (transparent) {
            synchronized (this) {
                received.add(value);
            }
            if (answering) {
                gimbal.take(value);
            }
            return;
        }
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
        } else if (table.equals("commandSlot37") || table.equals("commandSlot38")) {
            int angle = getAngles()[table.equals("commandSlot37") ? 0 : 1];
            push(table, angle >> 8, angle & 0xff, 0);
        } else if ((table.equals("U") || table.equals("V")) && value.length == 6) {
            int angle = ((value[3] & 0xff) << 8) | (value[4] & 0xff);
            synchronized (this) {
                if (table.equals("U")) {
                    pan = angle;
                } else {
                    tilt = angle;
                }
            }
            push(table.equals("U") ? "commandSlot39" : "commandSlot40", 0, 0, 0);
        } else if (table.equals("commandSlot108")) {
            transparent = true;
            push("commandSlot109", 0, 0, 0);
        } else if (value.length == 6 && (value[2] == 33 || value[2] == 35) && value[3] == 10) {
            // a panorama step (mode 33 or 35, then the count): the dock turns for half a second,
            // then asks for the next
            main.postDelayed(() -> push("commandSlot18", 0, 0, 0), 500);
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

    /**
     * The gimbal behind transparent mode. Its state: per axis a value, speed and offset, a joystick
     * direction code, pitch and roll trims, a motor target and mode per axis, the IMU (still drift
     * and the gravity vector of the side it lies on), serial number, firmware version and the
     * calibration and upgrade progress. Settings written take effect at once; save (F1) keeps a
     * copy, restore (4C) puts the factory values back. Every frame is answered with frames built
     * from that state, one notification per frame.
     */
    public final class Gimbal {
        private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
        private final List<byte[]> frames = new ArrayList<>();
        private int[][] axes;          // [axis][value, speed, offset]
        private int direction;
        private int[] trims;
        private int[] targets;
        private int[] modes;
        private int[][] savedAxes;
        private int[] drift = {2, -1, 3};
        private int[] gravity = {0, 0, 1000};
        private String serial = "GB22A0000001";
        private int versionMajor = 1;
        private int versionMinor = 9;
        private boolean calibrated;
        private boolean restarted;
        private int saves;
        // upgrade: 0 idle, 1 receiving, 2 done, 3 failed
        private int upgrade;
        private int[] partFrames = new int[3];
        private long expectedSum;
        private long sum;
        private int bytes;
        private boolean corrupt;

        Gimbal() {
            factory();
        }

        private void factory() {
            axes = new int[][]{{50, 40, 10}, {50, 40, 10}, {60, 40, 10}};
            direction = 0x15;
            trims = new int[]{0, 0};
            targets = new int[]{50, 50, 50};
            modes = new int[]{0, 0, 0};
        }

        /** Lays the gimbal on a side: gravity of 1000 on one axis (x, y, z) with a sign. */
        public synchronized void lay(int axis, int sign) {
            gravity = new int[3];
            gravity[axis] = 1000 * sign;
        }

        /** The next upgrade's data is damaged on the way: the check of the last part fails. */
        public synchronized void damageNextUpgrade() {
            corrupt = true;
        }

        public synchronized List<byte[]> getFrames() {
            return new ArrayList<>(frames);
        }

        public synchronized int[] axis(int axis) {
            return axes[axis].clone();
        }

        public synchronized int[] savedAxis(int axis) {
            return savedAxes == null ? null : savedAxes[axis].clone();
        }

        public synchronized int direction() {
            return direction;
        }

        public synchronized int trim(int which) {
            return trims[which];
        }

        public synchronized int target(int axis) {
            return targets[axis];
        }

        public synchronized int mode(int axis) {
            return modes[axis];
        }

        public synchronized int saves() {
            return saves;
        }

        public synchronized boolean isCalibrated() {
            return calibrated;
        }

        public synchronized boolean isRestarted() {
            return restarted;
        }

        public synchronized boolean isUpgraded() {
            return upgrade == 2;
        }

        public synchronized boolean isUpgradeFailed() {
            return upgrade == 3;
        }

        /** Firmware bytes taken in by the last upgrade. */
        public synchronized int firmwareBytes() {
            return bytes;
        }

        public synchronized void setSerial(String serial) {
            this.serial = serial;
        }

        public synchronized void setVersion(int major, int minor) {
            versionMajor = major;
            versionMinor = minor;
        }

        // The app writes a frame in 18-byte pieces: they are joined until the length says it is whole.
        // The app's threads write side by side (the upgrade header's timer while a data packet goes
        // out), so a piece that is a whole frame by itself is taken alone, not joined.
        synchronized void take(byte[] piece) {
            if (pending.size() > 0 && whole(piece)) {
                frames.add(piece);
                answer(piece[4] & 0xFF, piece[5] & 0xFF, Arrays.copyOfRange(piece, 6, piece.length - 2));
                return;
            }
            pending.write(piece, 0, piece.length);
            byte[] b = pending.toByteArray();
            int start = 0;
            while (b.length - start >= 4) {
                if (b[start] != (byte) 0xAA || b[start + 1] != 0x55) {
                    start++;
                    continue;
                }
                int total = (b[start + 2] & 0xFF) + ((b[start + 3] & 0xFF) << 8) + 2;
                if (b.length - start < total) {
                    break;
                }
                byte[] frame = Arrays.copyOfRange(b, start, start + total);
                start += total;
                byte s = 0;
                for (int i = 2; i < total - 2; i++) {
                    s += frame[i];
                }
                if (total >= 8 && frame[total - 2] == s && frame[total - 1] == (byte) 0xFF) {
                    frames.add(frame);
                    answer(frame[4] & 0xFF, frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, total - 2));
                }
            }
            pending.reset();
            pending.write(b, start, b.length - start);
        }

        private boolean whole(byte[] f) {
            if (f.length < 8 || f[0] != (byte) 0xAA || f[1] != 0x55
                    || (f[2] & 0xFF) + ((f[3] & 0xFF) << 8) + 2 != f.length || f[f.length - 1] != (byte) 0xFF) {
                return false;
            }
            byte s = 0;
            for (int i = 2; i < f.length - 2; i++) {
                s += f[i];
            }
            return f[f.length - 2] == s;
        }

        private int p(byte[] params, int i) {
            return i < params.length ? params[i] & 0xFF : 0;
        }

        private void answer(int mode, int cmd, byte[] params) {
            int axis = (mode & 0x7F) - 1;
            switch (cmd) {
                case 0x85:
                    reply(1, 0x85, axes[0][0], axes[0][1], axes[0][2]);
                    reply(2, 0x85, axes[1][0], axes[1][1], axes[1][2]);
                    reply(3, 0x85, axes[2][0], axes[2][1], axes[2][2], direction);
                    break;
                case 0x30:
                case 0x80:
                case 0x82:
                    if (cmd == 0x80 && mode == 0x80) {
                        break;
                    }
                    if (axis >= 0 && axis < 3) {
                        axes[axis][cmd == 0x30 ? 0 : cmd == 0x80 ? 1 : 2] = p(params, 0);
                        reply(mode, cmd);
                    }
                    break;
                case 0x45:
                    direction = p(params, 0);
                    reply(mode, 0x45, direction);
                    break;
                case 0x91:
                    reply(0x81, 0x91, trims[0], trims[1]);
                    break;
                case 0x92:
                    if (mode == 0x81 || mode == 0x82) {
                        trims[mode - 0x81] = params.length > 0 ? params[0] : 0;
                        reply(mode, 0x92);
                    }
                    break;
                case 0xF1:
                    savedAxes = new int[][]{axes[0].clone(), axes[1].clone(), axes[2].clone()};
                    saves++;
                    reply(0, 0xF1);
                    break;
                case 0x4C:
                    factory();
                    reply(0, 0x4C);
                    break;
                case 0x83:
                    for (int i = 0; i < 3; i++) {
                        reply(i + 1, 0x83, targets[i], modes[i]);
                    }
                    break;
                case 0x81:
                    if (axis >= 0 && axis < 3) {
                        targets[axis] = p(params, 0);
                        modes[axis] = p(params, 1);
                        reply(mode, 0x81);
                    }
                    break;
                case 0x01:
                    reply(1, 0x01);
                    break;
                case 0x40:
                    reply(1, 0x40, le(drift[0]), le(drift[0]) >> 8, le(drift[1]), le(drift[1]) >> 8, le(drift[2]), le(drift[2]) >> 8);
                    break;
                case 0x41:
                    reply(1, 0x41, le(gravity[0]), le(gravity[0]) >> 8, le(gravity[1]), le(gravity[1]) >> 8, le(gravity[2]), le(gravity[2]) >> 8);
                    break;
                case 0xF3:
                    calibrated = true;
                    reply(1, 0xF3);
                    break;
                case 0x02:
                    restarted = true;
                    reply(0x80, 0x02);
                    break;
                case 0x9C: {
                    int[] sn = new int[16];
                    for (int i = 0; i < 16; i++) {
                        sn[i] = i < serial.length() ? serial.charAt(i) : ' ';
                    }
                    reply(0, 0x9C, sn);
                    break;
                }
                case 0x34:
                    reply(0, 0x34, 0, 0, versionMinor, versionMajor);
                    break;
                case 0xE0:
                    upgradeHeader(params);
                    break;
                case 0xE3:
                    upgradeData(mode - 0x80, params);
                    break;
                default:
                    break;
            }
        }

        private int le(int v) {
            return v & 0xFFFF;
        }

        // Header 93 sum(4, big-endian) n1 n2 n3, sent again every 2 s: a new upgrade starts only when
        // none is running and the last one did not take this same firmware.
        private void upgradeHeader(byte[] params) {
            if (params.length < 8 || (params[0] & 0xFF) != 0x93) {
                return;
            }
            long s = ((long) p(params, 1) << 24) | (p(params, 2) << 16) | (p(params, 3) << 8) | p(params, 4);
            if (upgrade == 1 || (upgrade == 2 && s == expectedSum)) {
                return;
            }
            partFrames = new int[]{p(params, 5), p(params, 6), p(params, 7)};
            if (partFrames[0] == 0 || partFrames[1] == 0 || partFrames[2] == 0) {
                upgrade = 3;
                reply(0x80, 0xE0, 0xFF);
                return;
            }
            expectedSum = s;
            sum = 0;
            bytes = 0;
            upgrade = 1;
            reply(1, 0xE3, 0);
        }

        // Data seq lenLo lenHi bytes: the next packet is asked for; a part ends with an empty packet;
        // before the last part's end the sum of all bytes must match the header's.
        private void upgradeData(int part, byte[] params) {
            if (upgrade != 1 || part < 1 || part > 3 || params.length < 3) {
                return;
            }
            int seq = p(params, 0);
            int len = p(params, 1) | (p(params, 2) << 8);
            if (len == 0) {
                if (part < 3) {
                    reply(part + 1, 0xE3, 0);
                } else {
                    upgrade = 2;
                }
                return;
            }
            for (int i = 3; i < 3 + len && i < params.length; i++) {
                sum += params[i] & 0xFF;
                bytes++;
            }
            if (seq + 1 < partFrames[part - 1]) {
                reply(part, 0xE3, seq + 1);
            } else if (part < 3) {
                reply(part, 0xE3, partFrames[part - 1]);
            } else {
                if (corrupt) {
                    corrupt = false;
                    sum++;
                }
                if ((sum & 0xFFFFFFFFL) == expectedSum) {
                    reply(3, 0xE3, partFrames[2]);
                } else {
                    upgrade = 3;
                    reply(0x80, 0xE0, 0xFF);
                }
            }
        }

        private void reply(int mode, int cmd, int... params) {
            byte[] f = new byte[8 + params.length];
            f[0] = (byte) 0xAA;
            f[1] = 0x55;
            f[2] = (byte) ((f.length - 2) & 0xFF);
            f[3] = (byte) ((f.length - 2) >> 8);
            f[4] = (byte) mode;
            f[5] = (byte) cmd;
            for (int i = 0; i < params.length; i++) {
                f[6 + i] = (byte) params[i];
            }
            byte s = 0;
            for (int i = 2; i < f.length - 2; i++) {
                s += f[i];
            }
            f[f.length - 2] = s;
            f[f.length - 1] = (byte) 0xFF;
            push(f);
        }
    }
}
