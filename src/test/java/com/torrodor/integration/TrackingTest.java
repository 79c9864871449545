package com.torrodor.integration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.gwhome.Host;
import com.galnovio.gwhome.MainActivity;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.dock.DirectionCodes;
import com.torrodor.camera.dock.FocusRects;
import com.torrodor.camera.dock.PreviewConfig;

import java.io.File;
import com.torrodor.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubdevice.PhoneCamera;
import stubdevice.StandInDevice;

/**
 * Face and object tracking on the gimbal camera: the frames the camera delivers go through the
 * detector and tracker stand-ins, and the dock gets its move commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.media.record"})
public class TrackingTest {
    private final GimbalScreen s = new GimbalScreen();
    private final java.util.Properties gw = com.galnovio.wonderfie.util.ConfigManager.getInstance().getProperties("Gw");

    @Before
    public void device() {
        s.device();
    }

    @After
    public void settings() {
        for (String key : new String[]{"isBetaOptionOpen", "isTrackingSpeedCustom", "isSettingTrackingSpeedCustom", "isFaceTrackingFrameSizeRatioCustom"}) {
            gw.remove(key);
        }
        TrackingManager.getInstance().stop();
    }

    /** A 640x480 scene, dark gray with skin-toned boxes (left, top, width, height each). */
    static Bitmap scene(int... boxes) {
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(60, 60, 60));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(224, 160, 128));
        for (int b = 0; b < boxes.length; b += 4) {
            new Canvas(scene).drawRect(boxes[b], boxes[b + 1], boxes[b] + boxes[b + 2], boxes[b + 1] + boxes[b + 3], skin);
        }
        return scene;
    }

    private void click(int id) {
        s.host.tap(s.main.getWindow().getDecorView(), id);
    }

    /**
     * The side bars shown: a face-mode pick hides them, and two fingers swiped across the preview
     * (toward the phone's top, held in landscape at 90 degrees) bring them back ([Gw] isCanHideControl).
     */
    private void bars() {
        View screen = s.main.getWindow().getDecorView();
        if (s.main.findViewById(R.c.am).isShown()) {
            return;
        }
        float x = screen.getWidth() / 2f, y = screen.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, x, y));
        screen.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y));
        for (int i = 1; i <= 4; i++) {
            screen.dispatchTouchEvent(fingers(t + 20 * i, MotionEvent.ACTION_MOVE, 2, x + 30 * i, y));
        }
        screen.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x + 120, y));
        screen.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_UP, 1, x + 120, y));
        s.host.settle();
    }

    private static MotionEvent fingers(long t, int action, int count, float x, float y) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x;
            at[i].y = y + 60 * i;
        }
        return MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Picks a tracking mode from the face menu. */
    private void faceMode(int button) {
        bars();
        click(R.c.am);
        if (s.main.findViewById(button) == null) {
            // the menu was open and the tap closed it
            click(R.c.am);
        }
        click(button);
    }

    /**
     * Puts the scene in front of the camera for a while, the screen redrawn after each settle as
     * the display would; returns the move packets the dock got (05 AF direction 37-40, steps
     * across, steps up and down, 01).
     */
    private int show(Bitmap scene, int times) {
        int before = s.dock.getReceived().size();
        View screen = s.main.getWindow().getDecorView();
        PhoneCamera.setScene(scene);
        for (int i = 0; i < times; i++) {
            s.host.settle();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        int moves = 0;
        for (byte[] f : s.dock.getReceived().subList(before, s.dock.getReceived().size())) {
            moves += f.length == 6 && f[2] >= 37 && f[2] <= 40 && f[5] == 1 ? 1 : 0;
        }
        return moves;
    }

    private static int photos() {
        File[] files = new File(com.galnovio.wonderfie.util.FileStorage.getCameraDirPath())
                .listFiles((d, name) -> name.startsWith("fiebot_") && name.endsWith(".jpg"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void singleFaceModeTurnsTheDockTowardTheFace() throws Exception {
        s.open(null);
        // the camera finds the faces itself: no software detector is offered
        assertNull(s.main.faceRecDialog);
        faceMode(R.c.aQ);
        assertEquals(View.VISIBLE, s.main.faceSurfaceView.getVisibility());
        // a face away from the tracking frame: move packets go to the dock
        assertTrue(show(scene(40, 120, 120, 160), 3) > 0);
        s.host.save(s.main);
    }

    @Test
    public void doubleMultiAndMoveModesFollowTheirFaces() throws Exception {
        s.open(null);
        // double: one face is not a couple, two are
        faceMode(R.c.at);
        assertEquals(0, show(scene(40, 120, 100, 140), 3));
        assertTrue(show(scene(20, 120, 80, 120, 130, 120, 80, 120), 3) > 0);
        // multi: the bounds of all faces
        faceMode(R.c.aI);
        assertTrue(show(scene(10, 100, 60, 100, 90, 140, 60, 100, 170, 100, 60, 100), 3) > 0);
        // move: follows a single face, and a centred face takes no photo
        faceMode(R.c.aH);
        assertTrue(show(scene(40, 120, 120, 160), 3) > 0);
        int photos = photos();
        show(scene(440, 160, 120, 160), 3);
        assertEquals(photos, photos());
    }

    @Test
    public void centredFaceCountsDownAndTakesAPhoto() throws Exception {
        s.open(null);
        faceMode(R.c.aQ);
        assertTrue(show(scene(40, 120, 120, 160), 3) > 0);
        int photos = photos();
        show(scene(440, 160, 120, 160), 3);
                assertEquals(photos + 1, photos());
    }

    @Test
    public void remoteInfraredModeHoldsTheFaceModeUntilItEnds() throws Exception {
        s.remote = StandInDevice.remote("Gimbal-Remote", "11:22:33:44:57:01");
        s.open(null);
        faceMode(R.c.aQ);
        // the remote's IR key: IR mode over single mode
        s.remote.push("commandSlot67", 0, 0, 0);
        s.host.settle();
        assertTrue(hud().contains(s.main.getString(R.string.IR_Mode)));
        // its IR-off key: the remote is told, single mode resumes
        s.remote.push("commandSlot68", 0, 0, 0);
        s.host.settle();
        assertEquals(1, s.remote.getReceived("commandSlot51").size());
        assertTrue(hud().contains("(" + s.main.getString(R.string.Resume) + ")" + s.main.getString(R.string.Single_Mode)));
        assertTrue(show(scene(40, 120, 120, 160), 3) > 0);
    }

    private void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The dock's move directions (05 AF 37-40 .. 01) since the given packet. */
    private java.util.Set<Byte> directions(int from) {
        java.util.Set<Byte> found = new java.util.HashSet<>();
        for (byte[] f : s.dock.getReceived().subList(from, s.dock.getReceived().size())) {
            if (f.length == 6 && f[2] >= 37 && f[2] <= 40 && f[5] == 1) {
                found.add(f[2]);
            }
        }
        return found;
    }

    /**
     * From the launcher, on a phone held in landscape (1280x720): the dock list's Gimbal, the
     * connect screen's scan, then the camera. A box drawn on the screen around a 16:9 scene's
     * object (the preview fills the screen, mirrored for the front camera) is tracked, and the
     * dock is told to turn one way while the object goes left and the other way while it goes right.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void fromTheLauncherABoxDrawnOnAnObjectTurnsTheDockAsItMovesLeftAndRight() throws Exception {
        s.dock = StandInDevice.dock("Gimbal-Dock", "11:22:33:44:58:01");
        s.dock.startAdvertising();
        Activity list = s.host.follow(s.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        s.pick(list);
        Activity connect = s.host.follow(list);
        connect.findViewById(R.id.wait_view).performClick();
        Activity camera = null;
        for (int i = 0; i < 10 && camera == null; i++) {
            camera = s.host.follow(connect);
        }
        s.shown(camera);
        GimbalScreen.heldInLandscape(camera);
        s.host.settle();
        // the preview covers the screen exactly
        assertEquals(1280, s.cameraView.getWidth());
        assertEquals(0, s.cameraView.getLeft());

        faceMode(R.c.aJ);
        ObjectTrackView view = s.main.objectTrackView;
        assertTrue(view.isActive());
        // a light object in the middle of a dark 640x360 scene, a little above its centre; the
        // finger draws a box around it
        java.util.function.IntFunction<Bitmap> object = x -> {
            Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(40, 40, 60));
            Paint white = new Paint();
            white.setColor(Color.rgb(230, 230, 240));
            new Canvas(b).drawRect(x, 120, x + 80, 200, white);
            return b;
        };
        PhoneCamera.setScene(object.apply(280));
        s.host.settle();
        boolean mirrored = s.cameraView.getCameraId() == 1;
        float left = mirrored ? 1280 - 2 * 370 : 2 * 270, right = left + 2 * 100;
        touch(view, MotionEvent.ACTION_DOWN, left, 2 * 110);
        touch(view, MotionEvent.ACTION_MOVE, (left + right) / 2, 2 * 160);
        touch(view, MotionEvent.ACTION_UP, right, 2 * 210);
        s.host.settle();
        // the object goes left, then right: the dock is told to turn after it, one way then the other
        int mark = s.dock.getReceived().size();
        for (int x = 240; x >= 40; x -= 40) {
            show(object.apply(x), 1);
        }
        java.util.Set<Byte> toLeft = directions(mark);
        // the box stays on the object (centred at the scene's x 80)
        RectF box = org.robolectric.util.ReflectionHelpers.getField(view, "displayRect");
        assertTrue(box.toString(), box.contains(mirrored ? 1280 - 2 * 80 : 2 * 80, 2 * 160));
        s.host.save(s.main);
        mark = s.dock.getReceived().size();
        for (int x = 80; x <= 520; x += 40) {
            show(object.apply(x), 1);
        }
        java.util.Set<Byte> toRight = directions(mark);
        s.host.save(s.main);
        assertFalse(toLeft.isEmpty());
        assertFalse(toRight.isEmpty());
        assertTrue(toLeft + " " + toRight, java.util.Collections.disjoint(toLeft, toRight));
    }

    @Test
    public void raisedHandCountsDownAndTakesAPhoto() throws Exception {
        // gesture capture is among the beta options
        gw.setProperty("isBetaOptionOpen", "true");
        s.open(null);
        click(R.c.T);
        click(R.c.Q);
        assertTrue(TrackingManager.getInstance().isRunning());
        // a face alone is no hand
        int photos = photos();
        show(scene(290, 160, 60, 80), 3);
        assertEquals(photos, photos());
        // a hand held up: the countdown, then the photo
        show(scene(160, 120, 45, 100), 2);
        assertTrue(photos() > photos);
        click(R.c.Q);
        assertFalse(TrackingManager.getInstance().isRunning());
    }

    /** Steps (across plus up and down) of the last move packet the dock got. */
    private int lastSteps() {
        int steps = -1;
        for (byte[] f : s.dock.getReceived()) {
            steps = f.length == 6 && f[2] >= 37 && f[2] <= 40 && f[5] == 1 ? f[3] + f[4] : steps;
        }
        return steps;
    }

    /**
     * Picks a row of one of the settings screen's tracking details (the gimbal menu's camera row),
     * the camera screen covered meanwhile.
     */
    private void setting(int row, int position) throws Exception {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        bars();
        click(R.c.aq);
        android.content.Intent toMenu = shadowOf(s.main).getNextStartedActivityForResult().intent;
        instrumentation.callActivityOnPause(s.main);
        android.app.Activity menu = s.host.launch(com.velronor.home.SettingActivity.class, toMenu);
        menu.findViewById(com.velronor.home.R.a.a).performClick();
        android.content.Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        android.app.Activity setting = s.host.launch(Setting.class, intent);
        setting.findViewById(row).performClick();
        android.app.Activity detail = s.host.follow(setting);
        android.widget.ListView list = detail.findViewById(R.id.option_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        detail.finish();
        setting.finish();
        s.host.deliverResult(setting, menu, intent);
        menu.finish();
        s.host.deliverResult(menu, s.main, toMenu);
        instrumentation.callActivityOnResume(s.main);
        s.host.settle();
    }

    @Test
    public void trackingSpeedAndFrameSizeFromTheSettingsAreFollowed() throws Exception {
        // the product's config lets the user set both; the start applies the config
        gw.setProperty("isTrackingSpeedCustom", "true");
        gw.setProperty("isSettingTrackingSpeedCustom", "true");
        gw.setProperty("isFaceTrackingFrameSizeRatioCustom", "true");
        com.torrodor.analytics.AppConfig.applySettings(org.robolectric.RuntimeEnvironment.getApplication());
        s.open(null);
        // move mode: a face in the frame takes no photo (a photo ends the camera's face detection)
        faceMode(R.c.aH);
        // the default speed, then the highest: the dock is asked for more steps for the same face
        assertTrue(show(scene(40, 120, 120, 160), 3) > 0);
        int steps = lastSteps();
        setting(R.id.tracking_speed_layout, 0);
        show(scene(40, 120, 120, 160), 3);
        assertTrue(lastSteps() + " > " + steps, lastSteps() > steps);
        // a face just beside the tracking frame's centre is in the default frame, not in the smallest
        assertEquals(0, show(scene(360, 160, 120, 160), 3));
        setting(R.id.frame_size_ratio_layout, 19);
        assertTrue(show(scene(360, 160, 120, 160), 3) > 0);
    }

    private static RectF at(float cx, float cy) {
        return new RectF(cx - 30, cy - 30, cx + 30, cy + 30);
    }

    @Test
    public void aFaceOrBoxPositionBecomesStepsAndADirection() {
        PreviewConfig config = new PreviewConfig();
        RectF target = new RectF(100, 100, 200, 200);
        // inside the target: no move
        assertArrayEquals(new int[]{0, 0}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(160, 140), target));
        // 250 px beside it, one step a tenth of the 1000 px width: 2.5 rounds to 3 steps across
        assertArrayEquals(new int[]{3, 0}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(400, 150), target));
        // just outside: still one step; no speed set: one step whatever the distance
        assertArrayEquals(new int[]{1, 0}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(210, 150), target));
        assertArrayEquals(new int[]{1, 0}, FocusRects.computeFocusOffsets(true, 1000, 800, 0f, config, at(900, 150), target));
        // below it: steps up and down only with the second axis on, counted on the 800 px height
        assertArrayEquals(new int[]{0, 0}, FocusRects.computeFocusOffsets(false, 1000, 800, 0.1f, config, at(150, 390), target));
        assertArrayEquals(new int[]{0, 3}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(150, 390), target));
        // the screen turned to 270: the axes swap
        config.setRotation(270);
        assertArrayEquals(new int[]{0, 3}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(400, 150), target));
        assertArrayEquals(new int[]{3, 0}, FocusRects.computeFocusOffsets(true, 1000, 800, 0.1f, config, at(150, 390), target));

        // the four corners around the target give the four move codes, for either camera and
        // either orientation that moves; the front camera's codes differ from the back's
        for (int orientation : new int[]{0, 270}) {
            java.util.Set<Byte> back = new java.util.HashSet<>();
            java.util.Set<Byte> front = new java.util.HashSet<>();
            for (float[] c : new float[][]{{400, 50}, {400, 250}, {50, 50}, {50, 250}}) {
                byte b = DirectionCodes.computeDiagonalDirection(at(c[0], c[1]), target, orientation, 0);
                byte f = DirectionCodes.computeDiagonalDirection(at(c[0], c[1]), target, orientation, 1);
                back.add(b);
                front.add(f);
                assertTrue(b != f);
            }
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList((byte) 37, (byte) 38, (byte) 39, (byte) 40)), back);
            assertEquals(back, front);
        }
        // level with the target's centre, or the screen at 90: no direction
        assertEquals(0, DirectionCodes.computeDiagonalDirection(at(400, 150), target, 0, 0));
        assertEquals(0, DirectionCodes.computeDiagonalDirection(at(400, 50), target, 90, 0));
    }

    private static String hud() {
        return Host.visibleText(com.torrodor.dialog.RotationHud.getDialog().getWindow().getDecorView());
    }
}
