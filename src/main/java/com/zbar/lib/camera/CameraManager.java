/*
 * Keeps one process-wide camera wrapper, created by init and read by get, that opens the default
 * camera onto a surface, runs the preview and hands one frame or one focus result per request to a
 * Handler. Callers must open the driver and start the preview first: both request methods do
 * nothing unless a camera is open and previewing. Each delivery is one-shot, so the next frame or
 * focus cycle needs another request.
 */
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * @文件名 : CameraManager
 * @功能 : 打开摄像头、预览，并把单帧预览数据和自动对焦结果交给指定的 Handler
 */
public final class CameraManager {

    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
    /**
     * Null until init runs, so get returns null before that.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    /**
     * Makes startPreview and stopPreview idempotent and gates both request methods.
     */
    private boolean previewing;
    /**
     * Holds width in x and height in y; it starts at (0, 0) and keeps its last value when the
     * reported size is null.
     */
    private Point cameraResolution = new Point();

    public static void init(Context context) {
        if (cameraManager == null) {
            // Later calls keep the first instance and its context.
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public final void openDriver(SurfaceHolder holder) throws IOException {
        // A call while a camera is open does nothing, so the first surface and resolution remain.
        if (camera == null) {
            // The no-argument Camera.open picks the first back-facing camera and returns null when
            // none exists, which becomes the IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException();
            }
            camera.setPreviewDisplay(holder);
            // This rotates only the on-screen preview; frame bytes keep the sensor orientation.
            camera.setDisplayOrientation(90);
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null) {
                cameraResolution = new Point(size.width, size.height);
            }
        }
    }

    public final void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public final Point getCameraResolution() {
        return cameraResolution;
    }

    public final void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public final void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback first drops any pending frame request.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 下一帧预览数据以 message(what, 宽, 高, 数据) 发给 handler
     */
    public final void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (handler != null) {
                        // arg1 and arg2 carry the resolution as read at delivery time, and obj
                        // carries the frame bytes.
                        Message message = handler.obtainMessage(what, cameraResolution.x,
                                cameraResolution.y, data);
                        message.sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * 对焦完成后延时把 what 发给 handler，以便再次对焦
     */
    public final void requestAutoFocus(final Handler handler, final int what) {
        if (camera != null && previewing) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (handler != null) {
                            // The result is posted 1.5 s later, pacing repeated focus requests;
                            // success travels boxed in obj.
                            handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // autoFocus can throw at runtime; the error is printed and no message is sent.
                e.printStackTrace();
            }
        }
    }
}
