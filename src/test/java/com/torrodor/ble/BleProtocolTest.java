/*
 * Drives BleDeviceController and its GattClient under Robolectric against StandInDevice docks and
 * remotes. It checks that the Blecommand tables in CommandBytes match the config, and that each
 * frame header belongs to one table. It also checks which opcodes reach the dock and remote
 * callbacks, in order, for given frames. Every test sets up the Activity with Bluetooth LE
 * enabled, loads the tables, builds the controller and records callback opcodes in dockOps and
 * remoteOps. The helpers scanFor and then connectDock must run before frames are pushed. idle and
 * waitFor drain the main looper so queued callbacks and delayed posts run.
 */
package com.torrodor.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galnovio.wonderfie.util.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubdevice.StandInDevice;

/**
 * The BLE frame protocol of config.ini [Blecommand] between BleDeviceController/GattClient and the
 * stand-in dock and remote. The no-ack drop (6 s, then every 3 s) lives in device.Connect only and
 * is not tested here.
 */
@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
    private Activity activity;
    private BleDeviceController controller;
    /**
     * Opcodes from the dock-state callback in arrival order; tests clear it before the part they
     * check so the connect opcodes don't count.
     */
    private final List<Integer> dockOps = new ArrayList<>();
    private final List<Integer> remoteOps = new ArrayList<>();

    @Before
    public void setUp() {
        // Declaring the LE feature and enabling the shadow adapter lets initBluetooth succeed,
        // which the assertion below requires.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // As device.Connect does before any listener compares frames.
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        controller = new BleDeviceController(activity);
        assertTrue(controller.initBluetooth());
        // Only the opcode is kept and the data argument is dropped, so tests read payload results
        // from controller fields such as dockFid or dockMode instead.
        controller.setDockStateCallback((op, data) -> dockOps.add(op));
        controller.setRemoteCallback((op, data) -> remoteOps.add(op));
    }

    @After
    public void tearDown() {
        // Stops scanning and pauses both links so no scan or connection outlives the test.
        controller.stopScan();
        controller.pauseDock();
        controller.pauseRemote();
    }

    @Test
    public void tablesLoadFromConfig() throws Exception {
        Properties p = ConfigManager.getInstance().getProperties("Blecommand");
        // The size floor catches a section that failed to load, since the loop alone would pass on
        // an empty one.
        assertTrue(p.size() > 100);
        for (String name : p.stringPropertyNames()) {
            // Every key must name a static field of CommandBytes: getDeclaredField throws
            // NoSuchFieldException for a key without one, failing the test, and f.get(null) reads
            // the static value.
            Field f = CommandBytes.class.getDeclaredField(name);
            assertArrayEquals(name, hex(p.getProperty(name)), (byte[]) f.get(null));
        }
        // Three-byte tables hold only the 5, 0xAF header plus opcode; six-byte ones add three
        // parameter bytes, zero in these cases.
        assertArrayEquals(new byte[]{5, (byte) 0xAF, 0x73}, CommandBytes.commandSlot73);
        assertArrayEquals(new byte[]{5, (byte) 0xAF, (byte) 0x91}, CommandBytes.commandSlot81);
        assertArrayEquals(new byte[]{5, (byte) 0xAF, (byte) 0xA8, 0, 0, 0}, CommandBytes.commandSlot108);
        // a letter table, written by GattClient.sendHandshake
        assertArrayEquals(new byte[]{5, (byte) 0xAF, (byte) 0xC0, 0, 0, 0}, CommandBytes.a);
    }

    @Test
    public void eachHeaderBelongsToOneTable() {
        // An empty table matches every frame, so unloaded tables send all to the first branch.
        assertTrue(CommandBytes.startsWith(frame(0x73, 0, 0, 0), new byte[0]));
        Properties p = ConfigManager.getInstance().getProperties("Blecommand");
        Map<String, String> byHeader = new HashMap<>();
        for (String name : p.stringPropertyNames()) {
            byte[] t = hex(p.getProperty(name));
            // Each entry is a bare header or a full six-byte frame; any other length fails with
            // the key name as the message.
            assertTrue(name, t.length == 3 || t.length == 6);
            // Keyed by the first three bytes, so a header-only table and a full frame with the
            // same opcode collide; put returns the earlier name, or null on first sight.
            String header = Arrays.toString(Arrays.copyOf(t, 3));
            String other = byHeader.put(header, name);
            // the acks are the frames the controller knows as commandSlot02 and commandSlot47
            assertTrue(name + " / " + other, other == null
                    || (name + other).matches("dockConnectAckcommandSlot02|commandSlot02dockConnectAck"
                    + "|remoteConnectAckcommandSlot47|commandSlot47remoteConnectAck"));
        }
        // Frames match their own table in either form the chains use, and no other.
        byte[] version = frame(0x73, 0xFD, 0x20, 0);
        // The version frame 5, AF, 73, FD, 20, 0 cut to its header matches commandSlot73, while
        // the whole frame must not match commandSlot72.
        assertTrue(CommandBytes.startsWith(Arrays.copyOf(version, 3), CommandBytes.commandSlot73));
        assertFalse(CommandBytes.startsWith(version, CommandBytes.commandSlot72));
        // Some chains compare the three-byte header by equality rather than startsWith, so both
        // forms are checked.
        assertTrue(Arrays.equals(Arrays.copyOf(frame(0x37, 0, 0, 0), 3), CommandBytes.commandSlot37));
        // Both names of the shared remote-ack header must match the same frame, the one collision
        // allowed above.
        assertTrue(CommandBytes.startsWith(frame(0x47, 0, 0, 0), CommandBytes.commandSlot47));
        assertTrue(CommandBytes.startsWith(frame(0x47, 0, 0, 0), CommandBytes.remoteConnectAck));
    }

    @Test
    public void dockIsFoundConnectsAndGetsTheAck() throws Exception {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:01");
        DeviceInfo info = scanFor(dock, true);
        assertEquals("Gimbal-Dock", info.getDisplayName());
        // The scan gives docks slot "1"; the remote test expects "2".
        assertEquals("1", info.getSlotId());

        final List<byte[]> frames = new ArrayList<>();
        connectDock(info);
        assertTrue(controller.isDockConnected());
        assertTrue(dock.isConnected());
        // the ack goes to the dock-connected opcode, the version frame to 260
        assertEquals(Arrays.asList(301, 260), dockOps);
        // Parsed from the dock's version reply: the fid as hex text and the version as an int.
        assertEquals("FD", controller.dockFid);
        assertEquals(0x20, controller.dockVersion);
        // a gimbal's label: no commandSlot20
        assertTrue(dock.getReceived("commandSlot20").isEmpty());

        // Connect's own check of the raw frames
        controller.getDockManager().setPrimaryListener(frames::add);
        // Two requests give exactly two raw frames, the status reply with the dockStatusPrefix
        // header first and then the version reply with commandSlot73's header.
        controller.requestDockStatus();
        controller.requestDockVersion();
        idle();
        assertEquals(2, frames.size());
        assertArrayEquals(CommandBytes.dockStatusPrefix, Arrays.copyOf(frames.get(0), 3));
        assertTrue(CommandBytes.startsWith(Arrays.copyOf(frames.get(1), 3), CommandBytes.commandSlot73));

        // switched off: the link drops
        dock.powerOff();
        // The disconnect arrives as a queued callback, so the looper must run before the link
        // reads as down.
        idle();
        assertFalse(controller.isDockConnected());
        assertFalse(dock.isConnected());
    }

    @Test
    public void silentDockConnectsWithoutAck() {
        // What Connect's no-ack rule acts on (that rule lives in Connect, not tested here).
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:08");
        // With answering off the dock sends nothing, so neither the ack opcode 301 nor the version
        // opcode 260 is reported, yet the link itself is up.
        dock.setAnswering(false);
        connectDock(scanFor(dock, true));
        assertTrue(controller.isDockConnected());
        assertTrue(dockOps.isEmpty());
    }

    @Test
    public void dockVersionAskedForTheParam() {
        StandInDevice dock = StandInDevice.dock("FieBot-Dock", "11:22:33:44:55:02");
        // The parameter the dock will give back when asked with commandSlot20; it comes back
        // through getDockParam after opcode 267.
        dock.setParam(7);
        connectDock(scanFor(dock, true));
        // FD from version 0x20 on, not a gimbal: the app asks with commandSlot20, slot22 answers
        assertEquals(1, dock.getReceived("commandSlot20").size());
        assertEquals(Arrays.asList(301, 260, 267), dockOps);
        assertEquals(7, controller.getDockParam());
    }

    @Test
    public void framesRouteToTheirOpcodes() {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:03");
        connectDock(scanFor(dock, true));
        dockOps.clear();
        dock.push("commandSlot104", 2, 0, 0);
        dock.push("commandSlot104", 9, 0, 0);
        dock.push("commandSlot88", 0, 0, 0);
        dock.push("commandSlot88", 1, 0, 0);
        dock.push("commandSlot62", 0, 0, 0);
        dock.push("commandSlot72", 1, 0, 0);
        dock.push("commandSlot37", 0, 0, 0);
        dock.push("commandSlot38", 0, 0, 0);
        dock.push("commandSlot109", 0, 0, 0);
        dock.push("commandSlot04", 0, 0, 0);
        dock.push("commandSlot24", 0, 0, 0);
        // A frame one byte short of the six-byte form, pushed among the valid ones.
        dock.push(new byte[]{5, (byte) 0xAF, 0x62, 0, 0});
        dock.push("dockStatusPrefix", 0, 0, 0);
        idle();
        // commandSlot04 is answered at once with commandSlot05, which the dock answers with its
        // version (260); 300 would follow after 1 s, but only with the remote connected too.
        assertEquals(Arrays.asList(273, 1030, 1035, 400, 410, 261, 262, 900, 260), dockOps);
        // dockMode ends at 1 after the pushes above.
        assertEquals(1, controller.dockMode);
        assertEquals(1, dock.getReceived("commandSlot05").size());
        // A further second of looper time adds nothing, because the 300 report needs the remote
        // connected as well and none is here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(9, dockOps.size());
    }

    @Test
    public void remoteConnectsAndForwardsToTheDock() {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:04");
        StandInDevice remote = StandInDevice.remote("Gimbal-Remote", "11:22:33:44:55:05");
        connectDock(scanFor(dock, true));
        DeviceInfo info = scanFor(remote, false);
        assertEquals("2", info.getSlotId());
        // No connect callback is passed; the result is read from isRemoteConnected after idling.
        controller.connectRemote(info, null);
        idle();
        assertTrue(controller.isRemoteConnected());
        // the remote's ack: commandSlot52 back now, 92; 100 after 1 s; 92 and commandSlot46 after 3 s
        assertEquals(Arrays.asList(92), remoteOps);
        assertEquals(1, remote.getReceived("commandSlot52").size());
        // The field is a signed byte holding -3, so masking with 0xFF gives 253, which equals
        // 0xFD.
        assertEquals(0xFD, controller.remoteFidByte & 0xFF);
        // Three seconds cover both delayed steps, the 100 report at 1 s and the second 92 with
        // commandSlot46 at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList(92, 100, 92), remoteOps);
        assertEquals(1, remote.getReceived("commandSlot46").size());

        remoteOps.clear();
        // Three frames give two opcodes, 70 and 10. commandSlot100 also goes on to the dock as
        // commandSlot99, keeping its last parameter 2 in byte 5, the third parameter of the
        // six-byte frame.
        remote.push("commandSlot53", 0, 0, 0);
        remote.push("commandSlot62", 0, 0, 0);
        remote.push("commandSlot100", 0, 0, 2);
        idle();
        assertEquals(Arrays.asList(70, 10), remoteOps);
        List<byte[]> forwarded = dock.getReceived("commandSlot99");
        assertEquals(1, forwarded.size());
        assertEquals(2, forwarded.get(0)[5]);
    }

    @Test
    public void transparentModeIsAnswered() {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:06");
        connectDock(scanFor(dock, true));
        dockOps.clear();
        // The frame is written straight through the GattClient, skipping any controller request
        // method; the dock's reply surfaces as 900.
        controller.getDockManager().writeCommand(CommandBytes.commandSlot108);
        idle();
        assertEquals(Arrays.asList(900), dockOps);
    }

    @Test
    public void firmwareChunksAreAckedOneByOne() throws Exception {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:55:07");
        connectDock(scanFor(dock, true));
        GattClient client = controller.getDockManager();
        // The controller feeds PTR360D.bin, which the tree does not hold; the same reader feeds
        // another asset here, and its acks take the controller's commandSlot81 route.
        final AssetFeedReader reader = new AssetFeedReader(activity, client, "dock");
        final List<String> events = new ArrayList<>();
        reader.setKeys("dockISPError", "Select_Dock_Address");
        reader.setListener(new AssetFeedReader.FeedListener() {
            public void onFailure() { events.add("failure"); }
            public void onStart(int i) { events.add("start " + i); }
            public void onStop() { events.add("stop"); }
            public void onProgress(int i) { events.add("progress"); }
        });
        // Only frames whose header equals commandSlot81 go to the reader, the same route the
        // controller uses for chunk acks.
        client.setPrimaryListener(data -> {
            if (Arrays.equals(Arrays.copyOf(data, 3), CommandBytes.commandSlot81)) {
                reader.onHandshake(data);
            }
        });
        byte[] asset = readAsset("dock");
        // Ceiling division into 20-byte chunks: a 1001-byte asset gives (1001 + 19) / 20 = 51
        // chunks, the last holding one byte.
        int chunks = (asset.length + 19) / 20;
        reader.start();
        // Waits until every chunk reached the dock and the reader has written its error key, which
        // marks the end of the transfer.
        waitFor(() -> dock.getChunkCount() == chunks && activity.getSharedPreferences("TorroDor", 0).contains("dockISPError"));
        assertEquals("start " + asset.length, events.get(0));
        assertFalse(events.contains("failure"));
        // The default is true, so reading false proves the key was written as false.
        assertFalse(activity.getSharedPreferences("TorroDor", 0).getBoolean("dockISPError", true));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Command frames are three or six bytes long and everything else is a chunk, so joining
        // the rest in order must rebuild the asset byte for byte.
        for (byte[] v : dock.getReceived()) {
            if (v.length != 6 && v.length != 3) {
                sent.write(v);
            }
        }
        assertArrayEquals(asset, sent.toByteArray());

        // A wrong ack ends the transfer.
        dock.setAnswering(false);
        final AssetFeedReader second = new AssetFeedReader(activity, client, "dock");
        second.setKeys("dockISPError", "Select_Dock_Address");
        second.setListener(new AssetFeedReader.FeedListener() {
            public void onFailure() { events.add("failure"); }
            public void onStart(int i) { }
            public void onStop() { }
            public void onProgress(int i) { }
        });
        client.setPrimaryListener(data -> second.onHandshake(data));
        second.start();
        // The chunk count carries over from the first transfer, so chunks + 1 means the second
        // reader has sent its first chunk.
        waitFor(() -> dock.getChunkCount() == chunks + 1);
        // The ack has the commandSlot81 header but 0x55 in the last byte instead of 0, and the
        // reader must take it as a failed chunk.
        dock.push(new byte[]{5, (byte) 0xAF, (byte) 0x91, 0, 0, 0x55});
        waitFor(() -> events.contains("failure"));
        // The default here is false, so reading true proves the failure wrote the key.
        assertTrue(activity.getSharedPreferences("TorroDor", 0).getBoolean("dockISPError", false));

        // With an update marked, the controller reports each chunk ack as 250.
        controller.setDockStateCallback((op, data) -> dockOps.add(op));
        dockOps.clear();
        // commandSlot07 marks an update as running (240); after it, the plain ack with last byte 0
        // is reported as 250.
        dock.push("commandSlot07", 0, 0, 0);
        dock.push(new byte[]{5, (byte) 0xAF, (byte) 0x91, 0, 0, 0});
        idle();
        assertEquals(Arrays.asList(240, 250), dockOps);
    }

    // scans until the stand-in shows in the dock (or remote) list
    private DeviceInfo scanFor(StandInDevice device, boolean asDock) {
        final List<DeviceInfo> found = new ArrayList<>();
        controller.startScan(new BleDeviceController.ScanListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> docks, List<DeviceInfo> remotes) {
                for (DeviceInfo d : asDock ? docks : remotes) {
                    if (d.getAddress().equals(device.getDevice().getAddress()) && found.isEmpty()) {
                        found.add(d);
                    }
                }
            }

            @Override
            public void onScanStateChanged(boolean scanning) {
            }
        });
        // Advertising starts only after the listener is registered, so the first update that lists
        // the device is seen.
        device.advertise();
        waitFor(() -> !found.isEmpty());
        controller.stopScan();
        return found.get(0);
    }

    private void connectDock(DeviceInfo info) {
        // A one-element array lets the lambda set the result. It is checked before idle, so
        // connectDock must call back at once that the connect was issued.
        final boolean[] issued = new boolean[1];
        controller.connectDock(info, connected -> issued[0] = connected);
        assertTrue(issued[0]);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Gives the condition 20 s, idling the looper and sleeping 20 ms each round so work on
        // other threads, such as the reader's transfer, can move on.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // The timeout's AssertionError is an Error and passes through unwrapped; only
            // exceptions thrown by the condition end up here.
            throw new AssertionError(e);
        }
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            // read returns -1 at end of stream, which ends the loop, and every positive count is
            // copied whole.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] frame(int op, int p1, int p2, int p3) {
        // A six-byte frame with the 5, 0xAF header, the opcode and three parameters; int arguments
        // are cast, so 0xFD is stored as -3.
        return new byte[]{5, (byte) 0xAF, (byte) op, (byte) p1, (byte) p2, (byte) p3};
    }

    private static byte[] hex(String csv) {
        // Parses comma-separated hex such as "05,AF,73" into {5, -81, 115}; a space or empty part
        // makes Integer.parseInt throw NumberFormatException.
        String[] parts = csv.split(",");
        byte[] v = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return v;
    }
}
