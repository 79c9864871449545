/*
 * Drives the selfie-stick camera screen Main under Robolectric, with a stick connected over
 * Bluetooth LE. device() sets the product prefs from the dock list's "stick" item. open() connects
 * a stick through BleDeviceController from a bare activity, launches Main with REORDER_TO_FRONT
 * and calls the camera surface callbacks. The tests then tap views through Host.tap, push key
 * frames from the stick by command table name, and check the camera view, Main's fields and the
 * photo count. A static counter gives every stick in the run its own address.
 */
package com.torrodor.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.integration.GimbalScreen;
import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubdevice.StandInDevice;

/**
 * The selfie-stick camera, started as device.Connect starts it for the dock list's stick: the
 * stand-in stick is connected through the app's own BleDeviceController first, and its keys come
 * in as frames over Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.tracker", "com.galnovio.media.record"})
public class StickTest {
    private final Host host = new Host();
    // Static, so it keeps counting across test instances in one JVM. Because it is
    // pre-incremented, the first stick ends in :01, the tenth in :0A, and %02X widens past two
    // digits above 255.
    private static int sticks;
    private StandInDevice stick;
    private Main main;
    private CameraView cameraView;

    @Before
    public void device() {
        // The shared device setup runs first, and the product prefs are written afterwards.
        GimbalScreen.device();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // the product as the dock list's stick pick leaves it
        DockItem item = DockManager.getInstance().getItem("stick");
        // Both prefs come from the same dock item, so the product and its dock list match.
        ProductPrefs.setChoiceProduct(app, item.getSdkRef());
        ProductPrefs.setDeviceList(item.getSupportDocks());
    }

    /** The stick found and connected as Connect does it, then Connect's intent for this screen. */
    private void open() throws Exception {
        // A bare activity, built and set up, is the context the controller is made with, in the
        // place of Connect.
        Activity connect = Robolectric.buildActivity(Activity.class).setup().get();
        // The command tables are loaded before the controller is made, so they are in place when
        // the connection starts.
        CommandBytes.loadCommandTables(ConfigManager.getInstance().getProperties("Blecommand"));
        BleDeviceController controller = new BleDeviceController(connect);
        // Bluetooth must come up, or every later step would be testing nothing.
        assertTrue(controller.initBluetooth());
        // An empty callback is registered, so the controller has one to call.
        controller.setDockStateCallback((op, data) -> { });
        // The GATT clients are process-wide (BluetoothHub), so each test's stick has its own address.
        stick = StandInDevice.dock("Stick-Robot", String.format("11:22:33:44:57:%02X", ++sticks));
        controller.connectDock(GimbalScreen.found(host, controller, stick, false), null);
        host.settle();
        assertTrue(controller.isDockConnected());
        // The scan is stopped once the stick is connected, as Connect leaves it before starting
        // the camera.
        controller.stopScan();

        Intent intent = new Intent(connect, Main.class);
        // The same flag Connect uses when it starts this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        main = (Main) host.launch(Main.class, intent);
        cameraView = main.findViewById(R.id.camera_view);
        // Calls the surface callbacks by hand with the view's holder, so the camera opens and the
        // preview starts.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        GimbalScreen.heldInLandscape(main);
        host.settle();
    }

    private void click(int id) {
        // Host.tap finds the view by id under the decor view and taps it.
        host.tap(main.getWindow().getDecorView(), id);
    }

    private void key(String table, int p1) {
        // The stick sends a frame from the named table with p1 as its first parameter, and the
        // settle lets Main handle it.
        stick.push(table, p1, 0, 0);
        host.settle();
    }

    private static int count(String dir, String ext) {
        // Any file with the extension counts, whatever its prefix; a folder that does not exist
        // yet counts as 0.
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(ext));
        return files == null ? 0 : files.length;
    }

    private static int photos() {
        return count(com.galnovio.wonderfie.util.FileStorage.getAppImageDirPath(), ".jpg");
    }

    @Test
    public void startsWithThePreviewAndAsksTheStickForItsVersion() throws Exception {
        open();
        assertNotNull(cameraView.camera);
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
        // Exactly one frame from this table, no more, must reach the stick after start.
        assertEquals(1, stick.getReceived("commandSlot05").size());
        assertTrue(main.currentStick.connected);
        host.save(main);
    }

    @Test
    public void shutterTakesAPhotoAndTheSoundButtonMutesIt() throws Exception {
        open();
        int before = photos();
        click(R.id.shutter_button);
        assertEquals(before + 1, photos());
        boolean muted = main.muted;
        click(R.id.sound_button);
        // The tap flips muted, and the button shows the opposite: if muted was false, it becomes
        // true and the button is not selected.
        assertEquals(!muted, main.muted);
        assertEquals(muted, main.soundButton.isSelected());
    }

    @Test
    public void videoModeRecordsTheShownShutterStopsThenTakesAPhoto() throws Exception {
        open();
        click(R.id.video_mode_button);
        // shootMode is 2 in video mode and 1 in photo mode.
        assertEquals(2, main.shootMode);
        assertTrue(main.videoModeButton.isSelected());
        // leaving the screen at once stops a recording just started
        Host.find(main.getWindow().getDecorView(), v -> v.getId() == R.id.shutter_button && v.isShown()).performClick();
        assertTrue(cameraView.recording);
        // Pausing through the instrumentation must end the recording; resuming then lets the
        // shutter start a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertFalse(cameraView.recording);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        host.settle();
        click(R.id.shutter_button);
        assertTrue(cameraView.recording);
        host.save(main);
        // Sleeps real time past the two-second guard before the stopping tap.
        Thread.sleep(2100);
        // the shutter, showing its stop image, stays on the screen while recording
        click(R.id.shutter_button);
        assertFalse(cameraView.recording);
        click(R.id.photo_mode_button);
        assertEquals(1, main.shootMode);
        int before = photos();
        click(R.id.shutter_button);
        assertEquals(before + 1, photos());
    }

    @Test
    public void timerButtonStepsThroughTheConfiguredListAndDelaysThePhoto() throws Exception {
        open();
        List<Integer> list = com.torrodor.analytics.AppConfig.getStickTimerSecList();
        int index = list.indexOf(main.stickTimerSec);
        click(R.id.timer_button);
        // The next entry wraps around: in a three-entry list at index 2, (2+1)%3 is 0, so the
        // first entry follows. If the current value is not in the list, indexOf gives -1 and entry
        // 0 is expected.
        assertEquals(list.get((index + 1) % list.size()).intValue(), main.stickTimerSec);
        // Taps on until the timer is not zero, so that the shot is really delayed.
        while (main.stickTimerSec == 0) {
            click(R.id.timer_button);
        }
        int before = photos();
        click(R.id.shutter_button);
        host.save(main);
        // Advances the main looper by the timer plus one second, so a 3 s timer waits 4000 ms
        // before the count is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(main.stickTimerSec * 1000L + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.settle();
        assertEquals(before + 1, photos());
    }

    @Test
    public void flashButtonShowsOnTheBackCameraAndCyclesItsModes() throws Exception {
        open();
        // the selfie (front) camera has no flash button; the stick's switch key turns to the back one
        assertFalse(main.flashButton.isShown());
        key("commandSlot104", 1);
        int mode = main.flashMode;
        click(R.id.flash_button);
        // The mode steps by one and wraps from 3 back to 1.
        assertEquals(mode == 3 ? 1 : mode + 1, main.flashMode);
    }

    @Test
    public void stickKeysTakePhotoRecordZoomAndSwitchCamera() throws Exception {
        open();
        // 804: photo
        int before = photos();
        key("commandSlot62", 0);
        assertEquals(before + 1, photos());
        // 806 / 808: zoom one step each way
        key("commandSlot66", 0);
        int zoomed = cameraView.getZoom();
        assertTrue(String.valueOf(zoomed), zoomed > 0);
        Thread.sleep(600);
        key("commandSlot65", 0);
        assertTrue(cameraView.getZoom() < zoomed);
        // 807 ... 810: held, the zoom runs on until the key is let go
        zoomed = cameraView.getZoom();
        // Start and end frames 300 ms apart must leave the zoom higher than it was before.
        key("commandSlot70", 0);
        Thread.sleep(300);
        key("commandSlot71", 0);
        assertTrue(cameraView.getZoom() > zoomed);
        // 813: switch camera
        int camera = cameraView.getCameraId();
        // With p1 1 this table switches the camera; with p1 0, as in the face test, it toggles the
        // face menu.
        key("commandSlot104", 1);
        assertTrue(camera != cameraView.getCameraId());
        // 805: video, started and stopped again after 2 s
        key("commandSlot63", 0);
        assertTrue(cameraView.recording);
        Thread.sleep(2100);
        key("commandSlot63", 0);
        assertFalse(cameraView.recording);
    }

    @Test
    public void faceKeyAndButtonOpenTheFaceModes() throws Exception {
        open();
        // with the stick connected the face menu opens by itself 1.5 s after the start
        assertTrue(main.faceTrackButton.isSelected());
        assertEquals(View.VISIBLE, main.faceMenuLayout.getVisibility());
        // 812: closes and opens it, as the on-screen button
        key("commandSlot104", 0);
        assertFalse(main.faceTrackButton.isSelected());
        key("commandSlot104", 0);
        assertTrue(main.faceTrackButton.isSelected());
        host.save(main);
        click(R.id.face_mode_single);
        assertTrue(main.findViewById(R.id.face_mode_single).isSelected());
        click(R.id.face_track_button);
        assertFalse(main.faceTrackButton.isSelected());
        // 811: the stick's capture key goes to the face tracker
        key("commandSlot19", 0);
    }

    @Test
    public void lostStickIsFoundAgainByTheLeScan() throws Exception {
        open();
        // 800: the stick says it is going; the screen reads its state again
        key("commandSlot02", 0);
        assertTrue(main.currentStick.connected);
        // After power-off, the screen's view of the stick must show it disconnected.
        stick.powerOff();
        host.settle();
        assertFalse(main.currentStick.connected);
        stick.startAdvertising();
        // Polls for up to 20 s of real time, each turn idling the looper by 100 ms and sleeping 20
        // ms so the app's own threads can run.
        long end = System.currentTimeMillis() + 20000;
        while (!main.stickManager.isDockConnected()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        stick.stopAdvertising();
        // The stick side must see the connection as well, not only the screen.
        assertTrue(stick.isConnected());
    }

    @Test
    public void buttonsOpenConnectSettingsAndTheGallery() throws Exception {
        open();
        click(R.id.stick_button);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(com.torrodor.device.Connect.class.getName(), next.getComponent().getClassName());
        // Connect is told it was opened from this screen through the "From" extra.
        assertEquals("Main", next.getStringExtra("From"));

        click(R.id.setting_button);
        // The settings screen is started for a result, is launched from that intent's class name,
        // finishes, and its result goes back to main, which must stay open.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity setting = host.launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        host.save(setting);
        setting.finish();
        host.deliverResult(setting, main, intent);
        assertFalse(main.isFinishing());

        click(R.id.gallery_button);
        next = shadowOf(main).getNextStartedActivity();
        // The gallery button opens the photo browser.
        assertEquals(com.galnovio.wonderfie.photo.gui.PhotoActivity.class.getName(), next.getComponent().getClassName());
    }
}
