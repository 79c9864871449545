package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.dialog.RotationHud;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.ui.R;

import java.io.File;
import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubdevice.PhoneCamera;

/**
 * The gimbal camera's panorama: the dock steps, a shot per step, the shots stitched and saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.media.record"})
public class PanoramaTest {
    private final GimbalScreen s = new GimbalScreen();
    private final Properties gw = ConfigManager.getInstance().getProperties("Gw");

    @Before
    public void device() {
        s.device();
    }

    @After
    public void tearDown() {
        gw.remove("isNewPanorama");
    }

    private void settle(int times) {
        for (int i = 0; i < times; i++) {
            s.host.settle();
        }
    }

    private static String hud() {
        return Host.visibleText(RotationHud.getDialog().getWindow().getDecorView());
    }

    @Test
    public void dockPanoramaKeyStepsTheDockShootsEachStepAndSavesTheStitchedPanorama() throws Exception {
        s.open(null);
        // the dock's panorama key (status 04): mode 40, three steps back, the shots, three back
        s.dock.push("commandSlot104", 4, 0, 0);
        settle(6);
        assertFalse(s.main.panoramaController.isCapturing());
        assertEquals(1, s.dock.getReceived("PANORAMA_ENTER").size());
        assertEquals(1, s.dock.getReceived("PANORAMA_START").size());
        // the steps: three back (mode 35), then one forward (mode 33) between each two of the
        // seven shots; the return steps go on while the shots are stitched
        StringBuilder steps = new StringBuilder();
        for (byte[] f : s.dock.getReceived()) {
            if (f.length == 6 && (f[2] == 33 || f[2] == 35) && f[3] == 10) {
                steps.append(f[2] == 33 ? '+' : '-');
            }
        }
        assertTrue(steps.toString(), steps.toString().startsWith("---++++++-"));
        File[] saved = new File(FileStorage.getAppImageDirPath()).listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        // the seven 1280x720 shots, each scaled to 480 high, side by side
        assertEquals(7 * 853, size.outWidth);
        assertEquals(480, size.outHeight);
        assertNotNull(s.main.imageView.getDrawable());
        assertEquals("Success\nStitch done\n", hud());
        s.host.save(s.main);
    }

    @Test
    public void dockLostMidPanoramaStopsItWithTheInterruptHint() throws Exception {
        s.open(null);
        // the dock's camera key (status 01): the screen opens on the front camera, which has no hint
        s.dock.push("commandSlot104", 1, 0, 0);
        s.host.settle();
        // the dock's panorama key (status 03): mode 10, its hint, then the shots
        s.dock.push("commandSlot104", 3, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Panorama 180\nPanorama 180 gimbal hint\n", hud());
        settle(1);
        assertTrue(s.main.panoramaController.isCapturing());
        s.dock.powerOff();
        settle(1);
        assertFalse(s.main.panoramaController.isCapturing());
        assertEquals("Stop\nInterrupt panorama\n", hud());
        settle(3);
        // the shots taken are not stitched
        assertEquals(0, new File(FileStorage.getAppImageDirPath()).list().length);
        s.host.save(s.main);
    }

    /** The product set to the sweep screen ([Gw] isNewPanorama), the dock key for mode 10. */
    private PanoramaActivity sweepScreen() throws Exception {
        gw.setProperty("isNewPanorama", "true");
        s.open(null);
        PhoneCamera.setScene(view());
        s.dock.push("commandSlot104", 3, 0, 0);
        PanoramaActivity pano = (PanoramaActivity) s.host.follow(s.main);
        assertEquals(10, pano.getIntent().getIntExtra("mode", 0));
        return pano;
    }

    /**
     * A wide room in front of the dock: columns of random gray, reddish in its left half and
     * bluish in its right; the camera sees 640x480 of it, 120 px further right for each step the
     * dock has turned forward.
     */
    private final Bitmap room = Bitmap.createBitmap(1360, 480, Bitmap.Config.ARGB_8888);

    {
        java.util.Random random = new java.util.Random(7);
        Paint paint = new Paint();
        for (int x = 0; x < room.getWidth(); x += 8) {
            int gray = 60 + random.nextInt(140);
            paint.setColor(x < room.getWidth() / 2 ? Color.rgb(gray + 50, gray, gray) : Color.rgb(gray, gray, gray + 50));
            new Canvas(room).drawRect(x, 0, x + 8, 480, paint);
        }
    }

    private Bitmap view() {
        return Bitmap.createBitmap(room, Math.min(120 * steps(), room.getWidth() - 640), 0, 640, 480);
    }

    /** The preview going on (the sweep started by its first frame), the room in front: 100 ms at a time, the given number. */
    private void preview(PanoramaActivity pano, int times) throws InterruptedException {
        for (int i = 0; i < times && !pano.isFinishing(); i++) {
            PhoneCamera.setScene(view());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    private int steps() {
        int steps = 0;
        for (byte[] f : s.dock.getReceived()) {
            steps += f.length == 6 && f[2] == 33 && f[3] == 10 ? 1 : 0;
        }
        return steps;
    }

    @Test
    public void sweepScreenStepsTheDockShowsItsProgressAndSavesTheMosaic() throws Exception {
        PanoramaActivity pano = sweepScreen();
        ProgressBar progress = pano.findViewById(R.c.bK);
        preview(pano, 3);
        // 180 degrees less the 45 the camera sees across the turned layout, in 30 degree steps
        assertEquals(5, progress.getMax());
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 5);
        s.host.save(pano);
        preview(pano, 40);
        assertTrue(pano.isFinishing());
        // five steps and one more to end at 180
        assertEquals(6, steps());
        assertEquals(5, progress.getProgress());
        assertEquals(1, s.dock.getReceived("commandSlot1B").size());
        String[] saved = new File(FileStorage.getCameraDirPath()).list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith("_pano.jpg"));
        // the mosaic of the frames: wider than one, the room's left half on its left, its right half on its right
        Bitmap mosaic = BitmapFactory.decodeFile(new File(FileStorage.getCameraDirPath(), saved[0]).getPath());
        assertTrue(mosaic.getWidth() + "x" + mosaic.getHeight(), mosaic.getWidth() > mosaic.getHeight() * 4 / 3 + 100);
        int left = mosaic.getPixel(10, mosaic.getHeight() / 2), right = mosaic.getPixel(mosaic.getWidth() - 10, mosaic.getHeight() / 2);
        assertTrue(Integer.toHexString(left), Color.red(left) > Color.blue(left) + 30);
        assertTrue(Integer.toHexString(right), Color.blue(right) > Color.red(right) + 30);
        s.host.save(pano);
    }

    @Test
    public void leavingTheSweepScreenStopsTheDockAndSavesNothing() throws Exception {
        PanoramaActivity pano = sweepScreen();
        preview(pano, 3);
        int steps = steps();
        assertTrue(steps > 1);
        pano.onBackPressed();
        // Android pauses the screen the user left
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pano);
        s.host.settle();
        assertTrue(pano.isFinishing());
        assertEquals(steps, steps());
        assertEquals(1, s.dock.getReceived("commandSlot17").size());
        assertEquals(0, new File(FileStorage.getCameraDirPath()).list().length);
    }
}
