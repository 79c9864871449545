/*
 * Static helpers for the legacy camera API and the display. One helper reads the full display
 * metrics. Others find a camera by facing and estimate the back or front camera's largest picture
 * size in megapixels, opening and releasing that camera inside the call. The last changes the
 * preview size and optionally starts face detection.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = 18)
public final class CameraUtils {

    /**
     * @param ctx - Activity/Application instance
     * @return - DisplayMetrics instance
     */
    public static DisplayMetrics getDisplayMetrics2(Context ctx) {
        DisplayMetrics metrics = null;
        // getRealMetrics gives the full display size; without a WindowManager, the resources'
        // metrics are returned instead.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            metrics = new DisplayMetrics();
            Display d = wm.getDefaultDisplay();
            d.getRealMetrics(metrics);
        } else {
            Resources res = ctx.getResources();
            metrics = res.getDisplayMetrics();
        }
        return metrics;
    }

    /**
     * Returns the first id whose facing matches, or -1 when no camera matches.
     */
    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }

    public static float getBackCameraMegapixels() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Stays -1 when the camera lists no picture sizes.
        float mp = -1.0f;
        long temp;
        long max_pixels = -1;
        // Opened here and released before returning, so this call needs the camera to be free.
        Camera c = Camera.open(cameraId);
        Camera.Parameters cparams = c.getParameters();
        for (int i = 0; i < cparams.getSupportedPictureSizes().size(); i++) {
            temp = cparams.getSupportedPictureSizes().get(i).width * cparams.getSupportedPictureSizes().get(i).height;
            if (temp > max_pixels) {
                // The largest area is divided by 1,024,000; for 4000 by 3000, 12,000,000 /
                // 1,024,000 gives about 11.72.
                mp = temp / 1.024E6F;
                max_pixels = temp;
            }
        }
        c.release();
        return mp;
    }

    public static float getFrontCameraMegapixels() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        float mp = -1.0f;
        long temp;
        long max_pixels = -1;
        // Same steps as getBackCameraMegapixels, using the front-facing camera's id.
        Camera c = android.hardware.Camera.open(cameraId);
        Camera.Parameters cparams = c.getParameters();
        for (int i = 0; i < cparams.getSupportedPictureSizes().size(); i++) {
            temp = cparams.getSupportedPictureSizes().get(i).width * cparams.getSupportedPictureSizes().get(i).height;
            if (temp > max_pixels) {
                mp = temp / 1.024E6F;
                max_pixels = temp;
            }
        }

        c.release();
        return mp;
    }

    public static void setPreviewSizeWithFaceDetection(Camera camera, int previewWidth, int previewHeight,
                                                       Camera.FaceDetectionListener listener) {
        // The preview is stopped before the new size is applied and restarted after it.
        camera.stopPreview();
        Camera.Parameters cameraParams = camera.getParameters();
        cameraParams.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(cameraParams);
        camera.setFaceDetectionListener(listener);
        camera.startPreview();
        // Face detection starts only with a listener and when the camera reports support for at
        // least one face.
        if (listener != null && camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

}
