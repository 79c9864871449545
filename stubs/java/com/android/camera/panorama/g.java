// Stand-in: the panorama code's camera utilities under its obfuscated name: a(orientation,last) snaps to 0/90/180/270, a(Activity,id) opens the camera, a(id) its mount orientation.
package com.android.camera.panorama;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;

public final class g {
    private g() {
    }

    /** Moves on only once the angle is 50 degrees past the last snapped one. */
    public static int a(int orientation, int last) {
        boolean change = last == -1;
        if (!change) {
            int dist = Math.abs(orientation - last);
            dist = Math.min(dist, 360 - dist);
            change = dist >= 50;
        }
        if (change) {
            return (orientation + 45) / 90 * 90 % 360;
        }
        return last;
    }

    public static Camera a(Activity activity, int cameraId) throws b, a {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.getCameraDisabled(null)) {
            throw new a();
        }
        return c.a().a(cameraId);
    }

    public static int a(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }
}
