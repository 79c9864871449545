package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torrodor.shutter.ShutterTest;
import com.torrodor.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Face and object tracking on the gimbal camera: the frames the camera delivers go through the
 * detector and tracker stand-ins, and the dock gets its move commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", instrumentedPackages = {"com.galnovio.media.record"}, shadows = {TrackingTest.DrawableSurface.class, ShutterTest.DeviceCamera.class, ShutterTest.DeviceRecorder.class, ShutterTest.DeviceMicrophone.class})
public class TrackingTest {
    private final GimbalScreen s = new GimbalScreen();

    /** A surface that can be drawn on, as the face overlay draws each frame's boxes. */
    @Implements(SurfaceView.class)
    public static class DrawableSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    @Before
    public void device() {
        s.device();
    }

    /** A 640x480 NV21 frame, dark gray with a skin-toned box. */
    static byte[] frame(int left, int top, int width, int height) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, 0, 640 * 480, (byte) 60);
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                nv21[y * 640 + x] = (byte) 140;
                int uv = 640 * 480 + (y / 2) * 640 + (x & ~1);
                nv21[uv] = (byte) 170;
                nv21[uv + 1] = (byte) 100;
            }
        }
        return nv21;
    }

    private void click(int id) {
        assertNotNull(s.main.findViewById(id));
        s.main.findViewById(id).performClick();
        s.host.settle();
    }

    @Test
    public void singleFaceModeTurnsTheDockTowardTheFace() throws Exception {
        s.open(null);
        // the camera has no face detection of its own: the screen offers the software detector
        assertNotNull(s.main.faceRecDialog);
        s.main.getWindow().getDecorView().findViewById(
                s.main.getResources().getIdentifier("rotate_dialog_button1", "id", s.main.getPackageName())).performClick();
        s.host.settle();
        assertEquals(View.VISIBLE, s.main.faceSurfaceView.getVisibility());
        click(R.c.am);
        click(R.c.aQ);
        int before = s.dock.getReceived().size();
        for (int i = 0; i < 10; i++) {
            shadowOf(s.cameraView.camera).invokePreviewCallback(frame(40, 120, 120, 160));
            s.host.settle();
        }
        // the face left of centre: move packets (05 AF 27 ...) go to the dock
        int moves = 0;
        for (byte[] f : s.dock.getReceived().subList(before, s.dock.getReceived().size())) {
            moves += f.length == 6 && f[2] == 0x27 ? 1 : 0;
        }
        assertTrue(moves > 0);
        s.host.save(s.main);
    }
}
