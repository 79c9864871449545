package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.ConfigManager;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.DeviceInfo;
import com.torrodor.camera.CameraView;
import com.torrodor.shutter.ShutterTest;
import com.torrodor.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import stubdevice.StandInDevice;

/**
 * The gimbal camera, started as device.Connect starts it once the dock has acked: the stand-in
 * dock is connected through the app's own BleDeviceController first. The camera, recorder and
 * microphone are those of the shutter test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The tracker's and the video encoder's native libraries (HvTracker, HVVideo) do not run on the JVM:
// Robolectric's instrumentation of their packages stands in, each native call answering 0.
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"}, shadows = {ShutterTest.DeviceCamera.class, ShutterTest.DeviceRecorder.class, ShutterTest.DeviceMicrophone.class})
public class MainTest {
    private final Host host = new Host();
    private static int docks;
    private StandInDevice dock;
    private Main main;
    private CameraView cameraView;

    @Before
    public void device() {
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

    /** The dock found and connected as Connect does it, then Connect's intent for this screen. */
    private void open(String task) throws Exception {
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        BleDeviceController controller = new BleDeviceController(connect);
        assertTrue(controller.initBluetooth());
        // Connect's own callback sees the ack; this screen sets its own once started
        controller.setDockStateCallback((op, data) -> { });
        // The app's GATT clients are process-wide (BluetoothHub), so each test's dock has its own address.
        dock = StandInDevice.dock("Gimbal-Dock", String.format("11:22:33:44:56:%02X", ++docks));
        final List<DeviceInfo> found = new ArrayList<>();
        controller.startScan(new BleDeviceController.ScanListener() {
            @Override
            public void onDevicesUpdated(List<DeviceInfo> docks, List<DeviceInfo> remotes) {
                if (found.isEmpty() && !docks.isEmpty()) {
                    found.add(docks.get(0));
                }
            }

            @Override
            public void onScanStateChanged(boolean scanning) {
            }
        });
        dock.advertise();
        host.settle();
        assertFalse(found.isEmpty());
        controller.connectDock(found.get(0), null);
        host.settle();
        assertTrue(controller.isDockConnected());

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

    @Test
    public void startsWithThePreviewAndAsksTheDockForItsVersion() throws Exception {
        open(null);
        assertNotNull(cameraView.camera);
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
        assertEquals(1, dock.getReceived("commandSlot05").size());
        host.save(main);
    }

    private void click(int id) {
        View view = main.findViewById(id);
        assertNotNull(view);
        view.performClick();
        host.settle();
    }

    private static File[] photos() {
        File dir = new File(com.galnovio.wonderfie.util.FileStorage.getCameraDirPath());
        File[] files = dir.listFiles((d, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void dockShutterKeyTakesAPhoto() throws Exception {
        open(null);
        int before = photos().length;
        dock.push("commandSlot62", 0, 0, 0);
        host.settle();
        assertEquals(before + 1, photos().length);
    }

    @Test
    public void dockVideoKeyGoesToVideoReadyThenRecordingAndBack() throws Exception {
        open(null);
        assertEquals(0, main.cameraMode);
        dock.push("commandSlot63", 0, 0, 0);
        host.settle();
        assertEquals(1, main.cameraMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rotate_layout).getVisibility());
        click(R.id.delete_icon);
        assertTrue(cameraView.recording);
        assertEquals(3, main.cameraMode);
        host.save(main);
        Thread.sleep(2100);
        click(R.id.mode_toggle);
        host.settle();
        assertFalse(cameraView.recording);
    }

    @Test
    public void dockZoomKeysZoomAndSwitchKeyChangesCamera() throws Exception {
        open(null);
        int camera = cameraView.getCameraId();
        // as on the volume keys, zoomOut (commandSlot65) raises the level and zoomIn lowers it
        dock.push("commandSlot65", 0, 0, 0);
        host.settle();
        Thread.sleep(600);
        dock.push("commandSlot65", 0, 0, 0);
        host.settle();
        assertTrue(String.valueOf(cameraView.getZoom()), cameraView.getZoom() > 0);
        int zoomed = cameraView.getZoom();
        Thread.sleep(600);
        dock.push("commandSlot66", 0, 0, 0);
        host.settle();
        assertTrue(cameraView.getZoom() < zoomed);
        dock.push("commandSlot104", 1, 0, 0);
        host.settle();
        assertTrue(camera != cameraView.getCameraId());
    }

    @Test
    public void topBarMenusOpenBesideTheirButtons() throws Exception {
        open(null);
        View container = main.findViewById(R.id.container_layout);
        click(R.c.am);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("FaceTracking", container.getTag());
        assertTrue(main.findViewById(R.c.am).isSelected());
        assertNotNull(main.findViewById(R.c.aQ));
        host.save(main);
        click(R.c.ax);
        assertEquals("Fun", container.getTag());
        assertTrue(main.findViewById(R.c.ax).isSelected());
        assertFalse(main.findViewById(R.c.am).isSelected());
        click(R.c.ax);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void flashButtonChangesTheFlashMode() throws Exception {
        open(null);
        int before = main.flashMode;
        click(R.c.aM);
        if (main.findViewById(R.id.container_layout).getVisibility() == View.VISIBLE) {
            assertEquals("FlashLight", main.findViewById(R.id.container_layout).getTag());
        } else {
            assertTrue(before != main.flashMode);
        }
    }

    @Test
    public void settingsOpenTheSettingScreenAndItsDetail() throws Exception {
        open(null);
        click(R.c.aq);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity setting = host.launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        assertTrue(setting instanceof Setting);
        host.save(setting);
        setting.findViewById(R.id.video_count_down_layout).performClick();
        Activity detail = host.follow(setting);
        assertTrue(detail instanceof SettingDetail);
        assertEquals(2, detail.getIntent().getIntExtra("Type", -1));
        host.save(detail);
        setting.finish();
        host.deliverResult(setting, main, intent);
        assertFalse(main.isFinishing());
    }
}
