package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubdevice.PhoneCamera;
import stubdevice.StandInDevice;

/**
 * The gimbal camera, started as device.Connect starts it once the dock has acked: the stand-in
 * dock is connected through the app's own BleDeviceController first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The tracker's and the video encoder's native libraries (HvTracker, HVVideo) do not run on the JVM:
// Robolectric's instrumentation of their packages stands in, each native call answering 0.
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
public class MainTest {
    private final GimbalScreen s = new GimbalScreen();
    private final Host host = s.host;
    private StandInDevice dock;
    private Main main;
    private CameraView cameraView;

    @Before
    public void device() {
        s.device();
    }

    /** The dock connected as Connect does it, then Connect's intent for this screen. */
    private void open(String task) throws Exception {
        s.open(task);
        dock = s.dock;
        main = s.main;
        cameraView = s.cameraView;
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
        host.tap(main.getWindow().getDecorView(), id);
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
        Bitmap scene = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(40, 90, 200));
        PhoneCamera.setScene(scene);
        assertEquals(0, main.cameraMode);
        dock.push("commandSlot63", 0, 0, 0);
        host.settle();
        assertEquals(1, main.cameraMode);
        host.save(main);
        // back leaves video-ready too, without closing the screen
        main.onBackPressed();
        assertEquals(0, main.cameraMode);
        assertFalse(main.isFinishing());
        dock.push("commandSlot63", 0, 0, 0);
        host.settle();
        assertEquals(1, main.cameraMode);
        // the screen's button leaves video-ready, and the key comes back to it
        click(R.id.capture_button);
        assertEquals(0, main.cameraMode);
        dock.push("commandSlot63", 0, 0, 0);
        host.settle();
        assertEquals(1, main.cameraMode);
        click(R.id.delete_icon);
        assertTrue(cameraView.recording);
        assertEquals(3, main.cameraMode);
        host.save(main);
        // the dock's face key turns tracking on and off again, and the recording goes on
        dock.push("commandSlot104", 0, 0, 0);
        host.settle();
        dock.push("commandSlot104", 0, 0, 0);
        host.settle();
        assertTrue(cameraView.recording);
        assertEquals(3, main.cameraMode);
        Thread.sleep(2100);
        click(R.id.mode_toggle);
        host.settle();
        assertFalse(cameraView.recording);
        // the recording saved with the app's videos, the camera's frames in it, and listed in the photo browser
        File[] videos = new File(com.galnovio.wonderfie.util.FileStorage.getAppVideoDirPath()).listFiles();
        assertEquals(1, videos.length);
        int first = BitmapFactory.decodeFile(videos[0].getPath()).getPixel(4, 4);
        assertTrue(Integer.toHexString(first), Color.blue(first) > 150 && Color.red(first) < 90);
        Activity browser = host.launch(PhotoActivity.class, new Intent());
        View shown = Host.find(browser.getWindow().getDecorView(), v -> v.getId() == com.galnovio.pictureselector.R.c.j && v.isShown());
        assertNotNull(shown);
        host.save(browser);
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
        // opened again over the face menu: one copy of the fun menu, whose 180 button works
        click(R.c.am);
        click(R.c.ax);
        click(R.c.ax);
        click(R.c.ax);
        assertEquals("Fun", container.getTag());
        assertEquals(1, Host.count(container, v -> v.getId() == R.c.aR));
        assertEquals(0, Host.count(container, v -> v.getId() == R.c.aQ));
        host.save(main);
        click(R.c.aR);
        // the dock turns for the 180 panorama
        assertEquals(10, main.panoramaController.getAngle());
        assertEquals(1, dock.getReceived("PANORAMA_START").size());
    }

    @Test
    public void trackToggleInPhotoModeShowsAndHidesTheObjectBox() throws Exception {
        open(null);
        click(R.id.track_toggle);
        assertTrue(main.findViewById(R.id.track_toggle).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.object_track_view).getVisibility());
        host.save(main);
        click(R.id.track_toggle);
        assertEquals(View.GONE, main.findViewById(R.id.object_track_view).getVisibility());
    }

    @Test
    public void videoMenuStartsFastVideo() throws Exception {
        open(null);
        click(R.c.aB);
        assertEquals("Video", main.findViewById(R.id.container_layout).getTag());
        click(R.id.video_option_two);
        assertEquals(3, main.cameraSubMode);
        assertTrue(cameraView.recording);
        Thread.sleep(2100);
        click(R.id.mode_toggle);
        assertFalse(cameraView.recording);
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
    public void settingsOpenTheSettingScreenItsFaceFrameSwitchAndItsDetail() throws Exception {
        // the camera's own settings screen, for a FieBot (the gimbals have theirs)
        s.item = "FieBot";
        s.dockName = "FieBot-Dock";
        java.util.Properties gw = com.galnovio.wonderfie.util.ConfigManager.getInstance().getProperties("Gw");
        gw.setProperty("isSettingFaceFrame", "true");
        // a product with the headset setting, a paired hands-free headset
        gw.setProperty("isSupportBlueHeadset", "true");
        com.torrodor.lib.Flags.supportBlueHeadset = true;
        android.os.Parcel handsFree = android.os.Parcel.obtain();
        handsFree.writeInt(android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        handsFree.setDataPosition(0);
        android.bluetooth.BluetoothDevice headset = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:EE");
        shadowOf(headset).setBluetoothClass(android.bluetooth.BluetoothClass.CREATOR.createFromParcel(handsFree));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(headset));
        open(null);
        click(R.c.aq);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity setting = host.launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        gw.remove("isSettingFaceFrame");
        gw.remove("isSupportBlueHeadset");
        // the headset switch, on by default: turned off, calls leave the headset; on again, they take it
        android.media.AudioManager audio = (android.media.AudioManager) setting.getSystemService(android.content.Context.AUDIO_SERVICE);
        host.tap(setting.getWindow().getDecorView(), R.id.bluetooth_headset_switch);
        boolean offRoute = audio.isBluetoothScoOn();
        host.tap(setting.getWindow().getDecorView(), R.id.bluetooth_headset_switch);
        boolean onRoute = audio.isBluetoothScoOn();
        com.torrodor.lib.Flags.supportBlueHeadset = false;
        assertFalse(offRoute);
        assertTrue(onRoute);
        assertTrue(setting instanceof Setting);
        // the face frame row, on by config, names what its switch sets
        assertTrue(Host.visibleText(setting.getWindow().getDecorView()).contains(setting.getString(R.string.gw_settings_face_frame)));
        boolean frame = com.torrodor.lib.PreferenceStore.isFaceFrame(setting);
        host.tap(setting.getWindow().getDecorView(), R.id.face_frame_switch);
        assertEquals(!frame, com.torrodor.lib.PreferenceStore.isFaceFrame(setting));
        host.save(setting);
        host.tap(setting.getWindow().getDecorView(), R.id.video_count_down_layout);
        Activity detail = host.follow(setting);
        assertTrue(detail instanceof SettingDetail);
        assertEquals(2, detail.getIntent().getIntExtra("Type", -1));
        host.save(detail);
        setting.finish();
        host.deliverResult(setting, main, intent);
        assertFalse(main.isFinishing());
    }

    private static int remotes;

    /** The screen opened with a remote connected beside the dock, as Connect connects both. */
    private StandInDevice openWithRemote() throws Exception {
        s.remote = StandInDevice.remote("Gimbal-Remote", String.format("11:22:33:44:66:%02X", ++remotes + 0x40));
        open(null);
        assertTrue(s.remote.isConnected());
        return s.remote;
    }

    @Test
    public void remoteKeysTakeAPhotoAndPrepareVideo() throws Exception {
        StandInDevice remote = openWithRemote();
        int before = photos().length;
        remote.push("commandSlot62", 0, 0, 0);
        host.settle();
        assertEquals(before + 1, photos().length);
        remote.push("commandSlot63", 0, 0, 0);
        host.settle();
        assertEquals(1, main.cameraMode);
        // the shutter key in video-ready goes back to the mode before it
        remote.push("commandSlot62", 0, 0, 0);
        host.settle();
        assertEquals(0, main.cameraMode);
        assertEquals(before + 1, photos().length);
    }

    @Test
    public void remoteArrowKeysStoreAndRecallAPreset() throws Exception {
        StandInDevice remote = openWithRemote();
        // long left (74) stores preset 1 at zoom 0; zoomed in, left (70) goes back to it
        remote.push("commandSlot57", 0, 0, 0);
        host.settle();
        remote.push("commandSlot65", 0, 0, 0);
        host.settle();
        Thread.sleep(600);
        remote.push("commandSlot65", 0, 0, 0);
        host.settle();
        assertTrue(cameraView.getZoom() > 0);
        remote.push("commandSlot53", 0, 0, 0);
        host.settle();
        assertEquals(0, cameraView.getZoom());
    }

    /** A point added as the user does it: the gimbal turned by hand, the add button, a preview frame. */
    private void addPoint(int pan, int tilt) {
        dock.setAngles(pan, tilt);
        main.addPointButton.performClick();
        host.settle();
        shadowOf(cameraView.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        host.settle();
    }

    @Test
    public void moveFastPointsPlayThroughTheDock() throws Exception {
        // a FieBot dock on the Gimbal pick: the video menu's third option opens the move-fast popup
        s.dockName = "FieBot-Dock";
        open(null);
        click(R.c.aB);
        click(R.id.video_option_three);
        // its close button opens the points list
        main.modePopup.getContentView().findViewById(R.id.move_fast_close).performClick();
        host.settle();
        addPoint(100, 20);
        addPoint(160, 30);
        assertEquals(2, main.segments.size());
        assertEquals(160, main.segments.get(1).startValue);
        assertEquals(30, main.segments.get(1).endValue);
        main.filterPopup.getContentView().findViewById(R.c.di).performClick();
        host.settle();
        main.modePopup.getContentView().findViewById(R.id.move_fast_start).performClick();
        for (int i = 0; i < 20 && !cameraView.recording; i++) {
            Thread.sleep(100);
            host.settle();
        }
        // the dock turned to the first point, recording started, then the turn to the second
        assertEquals(100, dock.getAngles()[0]);
        assertEquals(20, dock.getAngles()[1]);
        assertTrue(cameraView.recording);
        Thread.sleep(200);
        host.settle();
        assertEquals(1, dock.getReceived("W").size());
        assertEquals(1, dock.getReceived("Y").size());
        // the stop button ends the recording and the sweep
        Thread.sleep(2000);
        click(R.id.mode_toggle);
        assertFalse(cameraView.recording);
    }

    @Test
    public void firmwarePromptUpdatesTheDock() throws Exception {
        open(null);
        // opcode 220 of the dock's version check
        Main.showIspUpdateDialog(main, false);
        host.settle();
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && dock.getChunkCount() < 2; i++) {
            Thread.sleep(100);
            host.settle();
        }
        assertTrue(dock.getChunkCount() >= 2);
    }

    @Test
    public void screenOffWhileRecordingEndsTheRecordingAndGoesHome() throws Exception {
        open(null);
        dock.push("commandSlot63", 0, 0, 0);
        host.settle();
        click(R.id.delete_icon);
        assertTrue(cameraView.recording);
        shadowOf(main).setIsTaskRoot(true);
        boolean exited = Host.callsExit(() -> {
            main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            host.settle();
        });
        assertTrue(exited);
        assertFalse(cameraView.recording);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
