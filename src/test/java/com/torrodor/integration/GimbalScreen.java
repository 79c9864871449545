package com.torrodor.integration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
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

    /** The camera, storage, Bluetooth and sensors of the phone, as in MainTest. */
    public static void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // the accelerometer that the screen's orientation listener needs
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // the recording profiles the camera offers (low, 480p, 720p, 1080p)
        for (int camera = 0; camera < 2; camera++) {
            for (int[] q : new int[][]{{0, 320, 240}, {4, 640, 480}, {5, 1280, 720}, {6, 1920, 1080}}) {
                ShadowCamcorderProfile.addProfile(camera, q[0], ShadowCamcorderProfile.createProfile(
                        0, q[0], 2, 2, 4000000, 30, q[1], q[2], 3, 96000, 44100, 2));
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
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
        View picked = Host.find(list.getWindow().getDecorView(), v -> v instanceof TextView && item.contentEquals(((TextView) v).getText()));
        while (!picked.isClickable()) {
            picked = (View) picked.getParent();
        }
        picked.performClick();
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
        main = (Main) host.launch(Main.class, intent);
        cameraView = main.findViewById(R.id.camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        host.settle();
    }

}
