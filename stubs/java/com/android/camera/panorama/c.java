// Stand-in: the panorama code's camera holder under its obfuscated name: a() the instance, c() the back camera's id, b() releases the camera g.a(Activity,int) opened (the mosaic d takes its frames from it).
package com.android.camera.panorama;

import android.hardware.Camera;

public class c {
    private static c instance;
    private Camera camera;

    private c() {
    }

    public static synchronized c a() {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** Opens the camera with this id, releasing the one held before. */
    synchronized Camera a(int cameraId) throws b {
        b();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new b(e);
        }
        if (camera == null) {
            throw new b(null);
        }
        return camera;
    }

    /** The camera it holds; null when none. */
    synchronized Camera camera() {
        return camera;
    }

    public synchronized void b() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** The first back-facing camera, else 0. */
    public int c() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }
}
