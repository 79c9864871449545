package com.torrodor.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import stubdevice.StandInDevice;

/**
 * The gimbal camera screen with the stand-in dock connected, opened as MainTest opens it; used by
 * the camera, tracking and panorama tests and the gimbal menu's.
 */
public final class GimbalScreen {
    public final Host host = new Host();
    private static int docks;
    /** The name the dock advertises, by which the app tells the product. */
    public String dockName = "Gimbal-Dock";
    /** The dock list's item the user picks for it. */
    public String item = "Gimbal";
    public StandInDevice dock;
    /** A remote to connect with the dock when set before open. */
    public StandInDevice remote;
    public Main main;
    public CameraView cameraView;

    /** The storage, Bluetooth and sensors of the phone, as in MainTest. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        Host.bluetoothAndLocationOn();
        // the accelerometer that the screen's orientation listener needs
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // storage granted at the launch screen, camera and microphone at the camera's first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
    }

    /** The device as the app's scan finds it once it advertises (a remote, or a dock). */
    public static DeviceInfo found(Host host, BleDeviceController controller, StandInDevice device, final boolean remote) {
        final List<DeviceInfo> found = new ArrayList<>();
        controller.startScan(new BleDeviceController.ScanListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> docks, List<DeviceInfo> remotes) {
                List<DeviceInfo> seen = remote ? remotes : docks;
                if (found.isEmpty() && !seen.isEmpty()) {
                    found.add(seen.get(0));
                }
            }

            @Override
            public void onScanStateChanged(boolean scanning) {
            }
        });
        device.advertise();
        host.settle();
        assertFalse(found.isEmpty());
        return found.get(0);
    }

    /**
     * The item picked in the dock list (the product, its dock names, "my docks"), the dock
     * found and connected as Connect (or its scan list) does it, then Connect's intent for this screen.
     */
    public void open(String task) throws Exception {
        Activity list = host.launch(DockListActivity.class, new Intent());
        pick(list);
        // covered by the connect screen, the list stops scanning
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(list);
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        BleDeviceController controller = new BleDeviceController(connect);
        assertTrue(controller.initBluetooth());
        // Connect's own callback sees the ack; this screen sets its own once started
        controller.setDockStateCallback((op, data) -> { });
        // The app's GATT clients are process-wide (BluetoothHub), so each test's dock has its own address.
        dock = StandInDevice.dock(dockName, String.format("11:22:33:44:56:%02X", ++docks + 0x40));
        controller.connectDock(found(host, controller, dock, false), null);
        host.settle();
        assertTrue(controller.isDockConnected());
        if (remote != null) {
            controller.setRemoteCallback((op, data) -> { });
            controller.connectRemote(found(host, controller, remote, true), null);
            host.settle();
            assertTrue(controller.isRemoteConnected());
        }

        Intent intent = new Intent(connect, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (task != null) {
            intent.putExtra("Task", task);
        }
        shown(host.launch(Main.class, intent));
    }

    /** The dock list's item for this screen's product, tapped. */
    public void pick(Activity list) {
        View picked = Host.find(list.getWindow().getDecorView(), v -> v instanceof TextView && item.contentEquals(((TextView) v).getText()));
        while (!picked.isClickable()) {
            picked = (View) picked.getParent();
        }
        picked.performClick();
    }

    /** The camera screen shown: its preview's surface made, as the window system makes it. */
    public void shown(Activity screen) {
        main = (Main) screen;
        cameraView = main.findViewById(R.id.camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        host.settle();
    }

    /** The accelerometer of a phone held in landscape (its left side down), as the display is. */
    public static void heldInLandscape(Activity screen) {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{9.8f, 0f, 0f}).setTimestamp(1).build());
    }

}
