package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.galnovio.gwhome.Host;
import com.galnovio.wonderfie.util.FileStorage;
import com.torrodor.dialog.RotationHud;
import com.torrodor.shutter.ShutterTest;
import com.torrodor.util.ProductPrefs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The gimbal camera's panorama: the dock steps, a shot per step, the shots stitched and saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.media.record"}, shadows = {ShutterTest.DeviceCamera.class, ShutterTest.DeviceRecorder.class, ShutterTest.DeviceMicrophone.class})
public class PanoramaTest {
    private final GimbalScreen s = new GimbalScreen();

    @Before
    public void device() {
        s.device();
        // the gimbal picked in the dock list
        ProductPrefs.setChoiceProduct(RuntimeEnvironment.getApplication(), "Gimbal");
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
        // the seven 64x48 shots side by side
        assertEquals(7 * 64, size.outWidth);
        assertEquals(48, size.outHeight);
        assertNotNull(s.main.imageView.getDrawable());
        assertEquals("Success\nStitch done\n", hud());
        s.host.save(s.main);
    }
}
