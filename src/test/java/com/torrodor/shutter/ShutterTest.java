/*
 * Drives the plain camera screen end to end under Robolectric. Each test opens the dock list
 * through the shared Host, clicks its "Shutter" entry, follows the started activity to Main, and
 * then calls the camera surface's callbacks by hand. The tests then press buttons and keys, send
 * touches and broadcasts to Main, and check the camera's state, the files under the app's photo
 * and video folders, and which views are shown. Host.settle runs after each action so that work
 * posted by the action is done before the next assertion. Photo counts are taken before and after
 * a shot, so files left by earlier tests do not matter.
 */
package com.torrodor.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubdevice.PhoneCamera;

/**
 * The plain camera, opened from the dock list's "Shutter" item, with the phone's camera stand-in
 * (stubs/device): a back and a front camera filming the scene put in front of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class ShutterTest {
    /**
     * Shared by every helper, so launch, follow, settle and save all act on the same set of
     * screens.
     */
    private final Host host = new Host();
    /**
     * Set only by launchFromDockList, so every test must call it, directly or through
     * openFromDockList, before touching main.
     */
    private Main main;
    private CameraView cameraView;

    /**
     * Runs before every test, and so before any activity exists, so the camera screen sees mounted
     * external storage from its first check.
     */
    @Before
    public void device() {
        // 1 GB free on the mounted external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    /** Storage granted at the launch screen, camera and microphone on an earlier run. */
    private void granted() {
        // Granting all three before launch leaves Main nothing to ask for; the first-run test
        // skips this call so that the request path runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
    }

    /** Dock list -> "Shutter" -> the plain camera, its surface made by the window system. */
    private void openFromDockList() throws Exception {
        // Permissions must be in place before launch, because Main checks them while it starts.
        granted();
        launchFromDockList();
        // The fake surface holder's callbacks are called here with the view's own holder, as the
        // window system would call them on a device, and this is what lets CameraView open the
        // camera and start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
        // Lets the work queued by surfaceCreated, such as starting the preview, finish before the
        // test looks at the camera.
        host.settle();
    }

    private void launchFromDockList() throws Exception {
        DockListActivity list = (DockListActivity) host.launch(DockListActivity.class, new Intent());
        View item = withText(list.getWindow().getDecorView(), "Shutter");
        // On failure, the message lists the visible text of the dock list, so a renamed or missing
        // item is easy to see.
        assertNotNull(Host.visibleText(list.getWindow().getDecorView()), item);
        // The label itself does not handle the click, so the loop walks up from it to the first
        // clickable ancestor, which is the view whose performClick runs the item's action.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Host.follow returns the activity that the dock list started from the click.
        Activity next = host.follow(list);
        assertTrue(String.valueOf(next), next instanceof Main);
        main = (Main) next;
        // the dock list stays below the camera in the task, as on a device
        assertFalse(list.isFinishing());
        // Main is made to see itself as not the task root, which selects its finish-only paths;
        // the screen-off test sets this back to true.
        shadowOf(main).setIsTaskRoot(false);
        cameraView = main.findViewById(R.id.camera_view);
    }

    private static View withText(View view, String text) {
        // Host.find searches the tree for an exact text match; contentEquals also matches text
        // held in spans or other CharSequence types.
        return Host.find(view, v -> v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()));
    }

    private void click(int id) {
        // The click and the settle go together, so the results of the click's posted work are
        // visible to the caller's next assertion.
        main.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void firstRunAsksForCameraAndMicrophoneThenStartsThePreview() throws Exception {
        // This test calls neither granted() nor the surface callbacks, yet Main must still ask for
        // the camera and then the microphone, in that order, and must have the preview running.
        launchFromDockList();
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO),
                java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertNotNull(cameraView.camera);
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
    }

    @Test
    public void previewStartsOnTheFrontCameraWithoutFlash() throws Exception {
        openFromDockList();
        assertNotNull(cameraView.camera);
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
        // with two cameras the first open takes camera 1, the front one
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraView.getCameraId());
        // The front camera gets a flash button that is both disabled and invisible, so it can't be
        // tapped.
        assertFalse(main.findViewById(R.id.flash_button).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.flash_button).getVisibility());
        host.save(main);
    }

    private static File[] photos() {
        File dir = new File(com.galnovio.wonderfie.util.FileStorage.getAppImageDirPath());
        // Only names starting with "fiebot_" and ending in ".jpg" are counted. listFiles returns
        // null when the folder does not exist yet, and that case becomes an empty array.
        File[] files = dir.listFiles((d, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /** A scene in front of the camera: one colour. */
    static Bitmap scene(int color) {
        // A small 32 by 24 ARGB_8888 bitmap filled with a single colour, so every pixel of the
        // captured JPEG should be close to that colour.
        Bitmap scene = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        scene.eraseColor(color);
        return scene;
    }

    /** True when the colours differ by little in each channel. */
    static boolean near(int color, int other) {
        // Alpha is ignored and each channel may differ by at most 11. For example, rgb(200,120,40)
        // and rgb(195,125,40) differ by 5, 5 and 0, so they are near, while a difference of 12 in
        // any one channel makes them not near.
        return Math.abs(Color.red(color) - Color.red(other)) < 12 && Math.abs(Color.green(color) - Color.green(other)) < 12
                && Math.abs(Color.blue(color) - Color.blue(other)) < 12;
    }

    @Test
    public void shutterButtonTakesAPhoto() throws Exception {
        openFromDockList();
        // The scene is set before the click, so the JPEG the camera delivers is of this colour.
        PhoneCamera.setScene(scene(Color.rgb(200, 120, 40)));
        int before = photos().length;
        click(R.id.shutter_button);
        assertEquals(before + 1, photos().length);
        // the camera's JPEG of the scene, written where the app writes photos, and shown as the thumbnail
        Bitmap photo = android.graphics.BitmapFactory.decodeFile(photos()[0].getPath());
        // Pixel (10,10) lies well inside the 32 by 24 picture; the failure message gives the
        // colour actually read, in hex.
        assertTrue(Integer.toHexString(photo.getPixel(10, 10)), near(Color.rgb(200, 120, 40), photo.getPixel(10, 10)));
        ImageView thumb = main.findViewById(R.id.gallery_thumb);
        assertTrue(thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        host.save(main);
    }

    @Test
    public void remoteEnterKeyTakesAPhotoAndVolumeKeysZoom() throws Exception {
        openFromDockList();
        int before = photos().length;
        // A single ENTER key-down event is enough to take the photo; no key-up event is sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        host.settle();
        assertEquals(before + 1, photos().length);
        VerticalSeekBar bar = main.findViewById(R.id.zoom_seek_bar);
        // The bar was sized in initViews, before the camera opened (max 0). The first key press
        // sizes it, and the bar's refresh at its new maximum reports progress 0 back to the camera.
        pressAfterThrottle(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(10, bar.getMax());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // volume down raises the zoom level, volume up lowers it (CameraView.zoomOut / zoomIn)
        pressAfterThrottle(KeyEvent.KEYCODE_VOLUME_DOWN);
        pressAfterThrottle(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(2, cameraView.getZoom());
        assertEquals(2, bar.getProgress());
        assertEquals(2, cameraView.camera.getParameters().getZoom());
        pressAfterThrottle(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, cameraView.getZoom());
        assertEquals(1, cameraView.camera.getParameters().getZoom());
    }

    /** A key press, after VolumeKeyDispatcher's 500 ms between presses. */
    private void pressAfterThrottle(int keyCode) throws InterruptedException {
        // Sleeps 600 ms of real time, which leaves 100 ms of margin over the 500 ms gap between
        // presses.
        Thread.sleep(600);
        // dispatchKeyEvent returns true only when the key was handled, so a press that the screen
        // ignores fails here.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        host.settle();
    }

    @Test
    public void recordStartsAndStops() throws Exception {
        openFromDockList();
        PhoneCamera.setScene(scene(Color.rgb(40, 160, 90)));
        click(R.id.video_mode_button);
        // Video mode shows as the selected state of its button.
        assertTrue(main.findViewById(R.id.video_mode_button).isSelected());
        main.findViewById(R.id.shutter_button).performClick();
        // the recording starts 500 ms on; stopping is refused during its first two seconds, here
        // with nothing between the two taps, however slow the machine
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(cameraView.recording);
        // This second tap falls inside the two-second guard, so the recording must go on.
        main.findViewById(R.id.shutter_button).performClick();
        assertTrue(cameraView.recording);
        host.settle();
        // While recording, the rotate layout shows, and the gallery thumbnail and the photo mode
        // button are hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rotate_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gallery_thumb).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.photo_mode_button).getVisibility());
        host.save(main);
        // Real time has to pass the two-second guard, so the test sleeps 2100 ms before the
        // stopping tap.
        Thread.sleep(2100);
        click(R.id.shutter_button);
        assertFalse(cameraView.recording);
        assertEquals(View.GONE, main.findViewById(R.id.rotate_layout).getVisibility());
        // Any file starting with "fiebot_" counts here, whatever its extension, and exactly one is
        // expected.
        File dir = new File(com.galnovio.wonderfie.util.FileStorage.getAppVideoFolderPath());
        File[] videos = dir.listFiles((d, name) -> name.startsWith("fiebot_"));
        assertNotNull(videos);
        assertEquals(1, videos.length);
        // the recorder's frames of the scene
        Bitmap frame = android.graphics.BitmapFactory.decodeFile(videos[0].getPath());
        assertTrue(near(Color.rgb(40, 160, 90), frame.getPixel(5, 5)));
        // Both views come back once the recording has stopped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.gallery_thumb).getVisibility());
        assertTrue(main.findViewById(R.id.photo_mode_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void switchButtonChangesToTheBackCameraAndShowsFlash() throws Exception {
        openFromDockList();
        // The old camera is kept so the test can check that it was released after the switch.
        Camera before = cameraView.camera;
        // The view with id zoom_button switches between the front and the back camera.
        click(R.id.zoom_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, cameraView.getCameraId());
        assertNotSame(before, cameraView.camera);
        assertTrue(shadowOf(before).isReleased());
        assertTrue(shadowOf(cameraView.camera).isPreviewing());
        assertTrue(main.findViewById(R.id.flash_button).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flash_button).getVisibility());
        click(R.id.zoom_button);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraView.getCameraId());
    }

    @Test
    public void flashCyclesAutoOnOffOnTheBackCamera() throws Exception {
        openFromDockList();
        click(R.id.zoom_button);
        ImageView flash = main.findViewById(R.id.flash_button);
        // On the back camera the flash starts in mode 1.
        assertEquals(1, main.flashMode);
        String[] modes = {"on", "off", "auto"};
        for (int i = 0; i < 3; i++) {
            android.graphics.drawable.Drawable before = flash.getDrawable();
            click(R.id.flash_button);
            // Traced through the loop: i=0 gives mode 2 and "on", i=1 gives mode 3 and "off", and
            // i=2 gives 4, which is over 3, so mode 1 and "auto". The cycle is therefore 1 auto, 2
            // on, 3 off.
            assertEquals(i + 2 > 3 ? 1 : i + 2, main.flashMode);
            assertEquals(modes[i], cameraView.camera.getParameters().getFlashMode());
            // Each mode must show a different drawable object from the one before the tap.
            assertNotSame(before, flash.getDrawable());
        }
    }

    @Test
    public void zoomBarShowsOnZoomAndZoomsTheCamera() throws Exception {
        openFromDockList();
        VerticalSeekBar bar = main.findViewById(R.id.zoom_seek_bar);
        assertEquals(View.GONE, bar.getVisibility());
        // Even volume up at zoom 0 shows the bar and sizes it to the camera's maximum of 10.
        pressAfterThrottle(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getMax());
        // Moving the bar sets the zoom on the view and in the camera's parameters.
        bar.setProgress(6);
        host.settle();
        assertEquals(6, cameraView.getZoom());
        assertEquals(6, cameraView.camera.getParameters().getZoom());
        host.save(main);
    }

    private void fling(float fromY, float toY) {
        // A swipe at x=400 made of down, move and up events 20 ms apart, with the move halfway
        // between the two y values, dispatched straight to the camera view.
        long now = SystemClock.uptimeMillis();
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, fromY, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 400, (fromY + toY) / 2, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 400, toY, 0));
        host.settle();
    }

    @Test
    public void swipeSwitchesPhotoAndVideoMode() throws Exception {
        openFromDockList();
        // A downward swipe (y from 200 to 500) selects video mode, and the upward swipe back
        // selects photo mode.
        fling(200, 500);
        assertTrue(main.findViewById(R.id.video_mode_button).isSelected());
        assertFalse(main.findViewById(R.id.photo_mode_button).isSelected());
        fling(500, 200);
        assertTrue(main.findViewById(R.id.photo_mode_button).isSelected());
    }

    @Test
    public void galleryButtonOpensThePhotoBrowserWhoseMyBooksButtonOpensTheShelf() throws Exception {
        openFromDockList();
        // Two photos, so the browser has two entries to show.
        click(R.id.shutter_button);
        click(R.id.shutter_button);
        click(R.id.gallery_thumb);
        Activity browser = host.follow(main);
        assertTrue(String.valueOf(browser), browser instanceof PhotoActivity);
        // each shot once, though the camera and the photo's processing both add it to the media library
        assertEquals(2, Host.count(browser.getWindow().getDecorView(), v -> v.getId() == com.galnovio.pictureselector.R.c.j && v.isShown()));
        // The same walk up to a clickable ancestor as for the dock list item.
        View myBooks = withText(browser.getWindow().getDecorView(), "My books");
        while (!myBooks.isClickable()) {
            myBooks = (View) myBooks.getParent();
        }
        myBooks.performClick();
        host.settle();
        // The shelf is started by the browser, not by main, so its intent is read from the
        // browser's shadow.
        Intent shelf = shadowOf(browser).getNextStartedActivity();
        assertEquals(com.galnovio.wonderfie.book.gui.BookListMainActivity.class.getName(), shelf.getComponent().getClassName());
    }

    @Test
    public void homeKeyFinishesTheCameraAboveTheDockList() throws Exception {
        openFromDockList();
        // The same broadcast the system sends when home is pressed; because main is not the task
        // root here, the camera only finishes.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        host.settle();
        assertTrue(main.isFinishing());
        assertTrue(cameraView == null || main.isDestroyed() || main.isFinishing());
    }

    @Test
    public void screenOffAsTaskRootGoesHomeAndEndsTheProcess() throws Exception {
        openFromDockList();
        // As task root, the screen-off path must start the home screen and call exit, instead of
        // only finishing.
        shadowOf(main).setIsTaskRoot(true);
        // The broadcast and the settle run inside Host.callsExit, and its result must be true.
        boolean exited = Host.callsExit(() -> {
            main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            host.settle();
        });
        assertTrue(exited);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertNotNull(home);
        // The started intent must carry CATEGORY_HOME.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());
    }
}
