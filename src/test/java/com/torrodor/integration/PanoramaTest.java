package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrodor.shutter.ShutterTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    }

    @Test
    public void dockPanoramaKeyPutsTheDockInPanoramaModeAndStartsIt() throws Exception {
        s.open(null);
        // the dock's panorama key (status 02): 180 degrees, mode 10
        s.dock.push("commandSlot104", 2, 0, 0);
        for (int i = 0; i < 3; i++) {
            s.host.settle();
        }
        // the dock is put in panorama mode and started; the steps that follow are still open
        assertTrue(s.main.panoramaController.isCapturing());
        assertEquals(1, s.dock.getReceived("PANORAMA_ENTER").size());
        assertEquals(1, s.dock.getReceived("PANORAMA_START").size());
        s.host.save(s.main);
    }
}
