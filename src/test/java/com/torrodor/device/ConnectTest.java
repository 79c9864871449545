/*
 * Robolectric tests of the connect screen (Connect), opened as a user opens it by tapping an item
 * in DockListActivity through pick, with StandInDevice docks and remotes advertising over the
 * Bluetooth shadows. setUp clears static state by reflection and turns Bluetooth LE and location
 * on, and tearDown blanks the two Gw options the tests switch on. The tests drive the screen by
 * clicking views and then pump the main looper with idle, waitFor and waitForStart until a device
 * links or the next screen starts. nextScreen reads that next screen from the activity's shadow.
 */
package com.torrodor.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.AssetFeedReader;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.util.ProductPrefs;
import com.torrodor.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import stubdevice.StandInDevice;
import stubserver.Server;

/**
 * The connect screen, reached from the dock list as a user reaches it, with stand-in docks and
 * remotes answering over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Launches activities, settles the looper and answers permission requests for the screens that
     * pick, the scan list and the guide test open.
     */
    private final Host host = new Host();
    /**
     * The tests switch Gw options on through this object and tearDown blanks them, so that one
     * test's options do not reach the next.
     */
    private final Properties gw = ConfigManager.getInstance().getProperties("Gw");

    @Before
    public void setUp() throws Exception {
        // a display's 60 frames a second (the screen blinks while it scans)
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames only advance as the looper is idled; 16 ms per
        // frame is roughly 1000 / 60.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A fresh process: no clients, scan gap or version check left from another test.
        setStatic(BluetoothHub.class, "instance", null);
        ProductPrefs.setDeviceList(null);
        ProductPrefs.setRemoteList(null);
        setStatic(BluetoothDeviceScanner.class, "lastStopTime", 0L);
        setStatic(com.galnovio.wonderfie.account.VersionChecker.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        // Bluetooth LE support, an enabled adapter and a location provider are all set here, so a
        // test that needs Bluetooth off must switch the adapter off itself.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The keys are set to empty strings rather than removed, so they stay present with a blank
        // value.
        gw.setProperty("isConnectRemote", "");
        gw.setProperty("connectCheckVersion", "");
    }

    @Test
    public void pickedDockConnectsDockAndRemoteThenOpensTheCamera() throws Exception {
        // With this option on, Connect also links the remote and waits for it before opening the
        // camera.
        gw.setProperty("isConnectRemote", "true");
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:66:01");
        StandInDevice remote = StandInDevice.remote("Gimbal-Remote", "11:22:33:44:66:02");
        dock.startAdvertising();
        remote.startAdvertising();
        // The first category's first dock in the list.
        Connect connect = pick(0, 0);
        connect.findViewById(R.id.wait_view).performClick();
        Intent camera = waitForStart(connect);
        assertEquals(com.torrodor.integration.Main.class.getName(), camera.getComponent().getClassName());
        // The flag is tested as a bit, so other flags on the intent do not matter.
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(dock.isConnected());
        assertTrue(remote.isConnected());
        assertTrue(connect.isFinishing());
        assertEquals("Gimbal-Dock", BluetoothHub.getInstance().getFirstAddress());
        assertNull(camera.getStringExtra("Task"));

        // switched off; a selfie stick needs no remote and has its own camera screen
        dock.powerOff();
        remote.powerOff();
        dock.stopAdvertising();
        remote.stopAdvertising();
        StandInDevice stick = StandInDevice.dock("Stick-Robot", "11:22:33:44:66:03");
        stick.startAdvertising();
        // The second category's first item, which here reaches the stick.
        connect = pick(1, 0);
        assertEquals(View.GONE, connect.findViewById(R.id.remote_icon).getVisibility());
        connect.findViewById(R.id.wait_view).performClick();
        camera = waitForStart(connect);
        assertEquals(com.torrodor.stick.Main.class.getName(), camera.getComponent().getClassName());
        assertTrue(stick.isConnected());
    }

    @Test
    public void bluetoothOffNothingFoundAndNoAck() throws Exception {
        // Bluetooth off: the scan asks the user to switch it on.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is switched off here, before the tap that starts the scan.
        shadowOf(adapter).setEnabled(false);
        Connect connect = pick(0, 0);
        connect.findViewById(R.id.wait_view).performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(connect.getString(R.string.BlueToothOPEN), shadowOf(dialog).getMessage().toString());
        // Confirming the prompt leaves the user on the connect screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(connect.isFinishing());

        // On, but nothing answers the scan: it keeps scanning; retry goes back to waiting.
        shadowOf(adapter).setEnabled(true);
        connect.findViewById(R.id.wait_view).performClick();
        // This moves ten seconds of looper time on with no device advertising.
        idle(10000);
        assertNull(nextScreen(connect));
        TextView status = connect.findViewById(R.id.connect_status);
        assertEquals(connect.getString(R.string.gw_connect_stat_connecting), status.getText().toString());
        connect.findViewById(R.id.retry_view).performClick();
        assertEquals(connect.getString(R.string.gw_connect_stat_wait), status.getText().toString());

        // A dock that connects but never acks is dropped 6 s after the connect, and the drop is
        // repeated every 3 s; once it answers, a tap on it connects and moves on.
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:66:04");
        // The dock takes the link but sends no ack of its own.
        dock.setAnswering(false);
        dock.startAdvertising();
        connect.findViewById(R.id.wait_view).performClick();
        waitFor(dock::isConnected);
        // only six-byte frames count: an ack cut short is no ack
        dock.push(CommandBytes.dockConnectAck);
        // At 5800 ms the dock is still linked. After 300 ms more, 6100 ms have passed, which is
        // beyond the 6 s limit, so it has been dropped.
        idle(5800);
        assertTrue(dock.isConnected());
        idle(300);
        assertFalse(dock.isConnected());
        assertFalse(connect.dockConnection.connected);
        // Three seconds after the drop, a retry is still queued on the screen's handler.
        idle(3000);
        assertTrue(connect.handler.hasCallbacks(connect.dockRetryRunnable));
        assertNull(nextScreen(connect));
        dock.setAnswering(true);
        // After the dock starts answering, a tap on its icon connects it and moves on.
        connect.findViewById(R.id.device_icon).performClick();
        Intent camera = waitForStart(connect);
        assertEquals(com.torrodor.integration.Main.class.getName(), camera.getComponent().getClassName());
        assertTrue(dock.isConnected());
    }

    @Test
    public void scanListShowsTheFoundDocksAndATapConnects() throws Exception {
        // Connect as the stick camera's device button opens it, with two docks about; the one
        // used last, which Connect takes first, does not answer.
        // the product as the gimbal's pick in the dock list left it
        DockItem gimbal = DockManager.getInstance().getItem("gimbal");
        // These lines set the product and dock names as the dock list would.
        ProductPrefs.setChoiceProduct(RuntimeEnvironment.getApplication(), gimbal.getSdkRef());
        ProductPrefs.setDeviceList(gimbal.getSupportDocks());
        // The silent dock's address is stored as the dock used last, so Connect tries it first.
        RuntimeEnvironment.getApplication().getSharedPreferences("TorroDor", 0).edit()
                .putString("Select_Dock_Address", "11:22:33:44:66:05").commit();
        StandInDevice silent = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:66:05");
        StandInDevice other = StandInDevice.dock("GIMBAL_22", "11:22:33:44:66:06");
        silent.setAnswering(false);
        silent.startAdvertising();
        other.startAdvertising();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Connect.class).putExtra("From", "Main");
        // setup runs create, start and resume. The test keeps the controller so it can later stop
        // and restart Connect.
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class, intent).setup();
        Connect connect = controller.get();
        host.answerPermissions(connect);
        connect.findViewById(R.id.wait_view).performClick();
        View devices = connect.findViewById(R.id.dock_address_button);
        // The test waits until the devices button shows and the silent dock has taken the link.
        waitFor(() -> devices.getVisibility() == View.VISIBLE && silent.isConnected());
        devices.performClick();
        ShadowActivity.IntentForResult list = shadowOf(connect).getNextStartedActivityForResult();
        // Starts without a component are permission requests, not screens, and are skipped.
        while (list.intent.getComponent() == null) {
            list = shadowOf(connect).getNextStartedActivityForResult();
        }
        // This is the request code by which Connect's result handler knows the scan list's answer.
        assertEquals(100, list.requestCode);
        assertEquals(ScanList.class.getName(), nextScreen(connect).getComponent().getClassName());
        // The activity is paused and stopped because the scan list covers it.
        controller.pause().stop();

        ScanList scanList = (ScanList) host.launch(ScanList.class, list.intent);
        ListView rows = scanList.findViewById(R.c.t);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // The row order is not fixed, so the index of the other dock is looked up.
        int pick = ((DeviceInfo) rows.getAdapter().getItem(0)).getAddress().equals(other.getDevice().getAddress()) ? 0 : 1;
        // taps within a second of opening are ignored
        idle(1000);
        Thread.sleep(1000);
        // The row's view comes from the adapter, so the click goes through the list's item
        // listener.
        rows.performItemClick(rows.getAdapter().getView(pick, null, rows), pick, pick);
        waitFor(other::isConnected);
        assertFalse(silent.isConnected());
        // back to the first dock, then, its link up but its service not yet read, the other
        // again: the first one's link is let go
        Thread.sleep(1000);
        rows.performItemClick(rows.getAdapter().getView(1 - pick, null, rows), 1 - pick, 1 - pick);
        // Tasks are run one at a time so the loop stops as soon as the link is up, before the
        // service is read. The 100 ms steps of waitFor could pass that point.
        while (!silent.isConnected()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Thread.sleep(1000);
        rows.performItemClick(rows.getAdapter().getView(pick, null, rows), pick, pick);
        waitFor(other::isConnected);
        assertFalse(silent.isConnected());
        // This click finishes the scan list. Its result is then handed to Connect by hand, and
        // Connect is restarted and resumed as on a return.
        scanList.findViewById(R.c.c).performClick();
        assertTrue(scanList.isFinishing());
        shadowOf(connect).receiveResult(list.intent, shadowOf(scanList).getResultCode(), shadowOf(scanList).getResultIntent());
        controller.restart().resume();
        Intent camera = waitForStart(connect);
        assertEquals(com.torrodor.integration.Main.class.getName(), camera.getComponent().getClassName());
    }

    @Test
    public void guidePagesOnFirstRunThenConnect() throws Exception {
        Activity guide = host.launch(Guide.class, new Intent());
        ViewPager pager = guide.findViewById(R.c.q);
        // The guide has three pages.
        assertEquals(3, pager.getAdapter().getCount());
        ImageView page = pager.findViewById(R.c.P);
        assertTrue(page.getDrawable() instanceof BitmapDrawable);
        TextView hint = guide.findViewById(R.c.cD);
        // After a page change, the hint is shown 100 ms later and hidden once two more seconds
        // have passed.
        pager.setCurrentItem(1);
        idle(100);
        assertEquals(View.VISIBLE, hint.getVisibility());
        idle(2000);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        guide.findViewById(R.c.cL).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Tapping the hint stores FirstSkip, finishes the guide and starts Connect.
        hint.performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("TorroDor", 0).getBoolean("FirstSkip", false));
        assertTrue(guide.isFinishing());
        assertEquals(Connect.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dockAndRemoteFirmwareGoOutChunkByChunk() throws Exception {
        StandInDevice dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:66:07");
        StandInDevice remote = StandInDevice.remote("Gimbal-Remote", "11:22:33:44:66:08");
        gw.setProperty("isConnectRemote", "true");
        dock.startAdvertising();
        remote.startAdvertising();
        Connect connect = pick(0, 0);
        connect.findViewById(R.id.wait_view).performClick();
        waitForStart(connect);

        // The camera screen's controller, on the links Connect left up.
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        BleDeviceController controller = new BleDeviceController(camera);
        controller.initBluetooth();
        List<Integer> ops = new ArrayList<>();
        // Dock ops are recorded as they are and remote ops negated, so one list keeps both apart;
        // a remote's 101 shows as -101.
        controller.setDockStateCallback((op, data) -> ops.add(op));
        controller.setRemoteCallback((op, data) -> ops.add(-op));
        List<String> events = new ArrayList<>();
        // the dock says it is ready for an update
        dock.push("commandSlot07", 0, 0, 0);
        waitFor(() -> ops.contains(240));
        controller.startDockUpdate(feed(events, "dock"));
        // The test waits for 100 chunks at the dock and for one op 250 callback per chunk.
        waitFor(() -> dock.getChunkCount() == 100 && Collections.frequency(ops, 250) == 100);
        // the dock ends it
        dock.push("commandSlot79", 0, 0, 0);
        idle(1500);
        // The start total is 2000, which is 100 chunks of 20 bytes each.
        assertEquals(Arrays.asList("dock start 2000", "dock stop"), trim(events));
        // The 20-byte writes, joined in order, must equal the asset file byte for byte.
        assertArrayEquals(readAsset(camera, "PTR360D.bin"), chunks(dock));
        SharedPreferences prefs = camera.getSharedPreferences("TorroDor", 0);
        // The default is true, so false shows the value was stored as false.
        assertFalse(prefs.getBoolean("dockISPError", true));
        // The key ends with the dock's address.
        assertFalse(prefs.getBoolean("dockISPisUpdate11:22:33:44:66:07", true));

        events.clear();
        remote.push("commandSlot45", 0, 0, 0);
        waitFor(() -> ops.contains(-101));
        controller.startRemoteUpdate(feed(events, "remote"));
        waitFor(() -> remote.getChunkCount() == 100 && Collections.frequency(ops, -102) == 100);
        dock.push("commandSlot80", 0, 0, 0);
        idle(1500);
        assertEquals(Arrays.asList("remote start 2000", "remote stop"), trim(events));
        assertArrayEquals(readAsset(camera, "PTR360R.bin"), chunks(remote));
        assertFalse(prefs.getBoolean("remoteISPError", true));
    }

    @Test
    public void versionIsCheckedWhenConfigured() throws Exception {
        // Host.admin publishes releases to this server.
        Server server = Host.startServer();
        Properties dockList = ConfigManager.getInstance().getProperties("WonderfieDock");
        try {
            // not in home mode, so only Connect checks
            dockList.setProperty("home", "");
            // This publishes a release with version 99 and display version 9.9.
            Host.admin("/admin/release", "version", "99", "displayVersion", "9.9", "versionInfo", "faster", "kind", "2");
            Connect connect = pick(0, 0);
            host.settle();
            // No dialog appears while connectCheckVersion is blank.
            assertNull(ShadowDialog.getLatestDialog());

            gw.setProperty("connectCheckVersion", "true");
            connect = pick(0, 0);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            String text = Host.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(text, text.contains("9.9") && text.contains("faster"));
            assertFalse(connect.isFinishing());
        } finally {
            // The finally block restores home mode and stops the server even when an assertion
            // fails.
            dockList.setProperty("home", "true");
            server.stop();
        }
    }

    /**
     * Each callback is recorded as the device name followed by the event, so events from the dock
     * and from the remote stay apart.
     */
    private static AssetFeedReader.FeedListener feed(List<String> events, String name) {
        return new AssetFeedReader.FeedListener() {
            public void onFailure() { events.add(name + " failure"); }
            public void onStart(int total) { events.add(name + " start " + total); }
            public void onStop() { events.add(name + " stop"); }
            public void onProgress(int bytes) { events.add(name + " progress " + bytes); }
        };
    }

    // start and stop, with the progress lines (each 20 bytes) checked and left out
    private static List<String> trim(List<String> events) {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (!e.endsWith(" progress 20")) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Only writes 20 bytes long are counted, so command frames of other lengths are left out of
     * the joined data.
     */
    private static byte[] chunks(StandInDevice device) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] v : device.getReceived()) {
            if (v.length == 20) {
                sent.write(v, 0, v.length);
            }
        }
        return sent.toByteArray();
    }

    /**
     * try-with-resources closes the asset stream even if reading fails.
     */
    private static byte[] readAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * This moves only the looper's clock forward, running the tasks that fall due. No wall-clock
     * time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The dock list's item (category, dock) tapped; the screen it opens.
    private Connect pick(int category, int item) throws Exception {
        Activity list = host.launch(DockListActivity.class, new Intent());
        LinearLayout categories = list.findViewById(com.galnovio.wonderfiedock.R.a.f);
        // Within the category's row, this is the layout that holds its docks.
        LinearLayout docks = ((View) categories.getChildAt(category)).findViewById(com.galnovio.wonderfiedock.R.a.h);
        docks.getChildAt(item).performClick();
        Intent started = nextScreen(list);
        // covered by the screen it opened, the list is paused and stopped, as Android does
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(list);
        // Connect is launched with the intent the list itself started, extras included.
        return (Connect) host.launch(Connect.class, started);
    }

    /**
     * A one-element array carries the intent out of the lambda, whose captured locals must be
     * effectively final.
     */
    private Intent waitForStart(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextScreen(from)) != null);
        return started[0];
    }

    // The next screen the app started; the system's permission dialog is the host's, not one.
    private static Intent nextScreen(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * The limit is 20 s of wall time. Each pass idles 100 ms of looper time and then sleeps 20 ms,
     * so other threads can deliver Bluetooth callbacks. The timeout's AssertionError is an Error,
     * not an Exception, so it passes through the catch unwrapped. Exceptions thrown by the
     * condition are wrapped.
     */
    private static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on the class itself. The null receiver works
     * because the field is static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
