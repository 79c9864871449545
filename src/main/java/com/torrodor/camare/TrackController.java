/*
 * Turns each detected subject rectangle into dock commands measured against a focus rectangle,
 * trackRect. computeRect chooses trackRect, which is larger for forced docks or docks whose label
 * DeviceModels matches. updateRect asks FocusRects for the subject's offsets from that area. When
 * both offsets are zero, or a forced-dock or dock-mode case applies, it requests a dock sync;
 * otherwise it sends a direction packet. Commands share a 60 ms throttle through
 * lastDirectMoveTime, and in mode 1 a FaceCountdown starts when the subject is centred and stops
 * when it drifts.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.RectF;
import android.widget.TextView;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceCountdown;
import com.torrodor.camera.dock.DirectionCodes;
import com.torrodor.camera.dock.FocusRects;
import com.torrodor.camera.dock.PreviewConfig;
import com.torrodor.capture.CaptureController;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.util.DeviceModels;

/**
 * 视频追踪控制管理器.
 */
public final class TrackController {

    private Context context;
    private CameraView cameraView;
    private BleDeviceController trackerHost;
    private int displayWidth;
    private int displayHeight;
    private boolean frontCamera;
    private PreviewConfig cameraInfo;
    /**
     * computeRect must run before updateRect, which passes this rect to FocusRects on every call.
     */
    public RectF trackRect;
    private RectF lastRect;

    /**
     * Last direction code sent, 0 after a sync; together with lastDx, lastDy and lastFound it lets
     * updateState skip unchanged commands.
     */
    private byte state;
    private int lastDx, lastDy;
    private boolean found;
    private boolean lastFound;
    private int rotation;
    private boolean forced = false;
    /**
     * Allows one countdown start per centred period; it is cleared when the countdown starts and
     * set again once the subject is off-centre.
     */
    private boolean ready = true;

    private TextView hintView;
    private CaptureController callback;
    private FaceCountdown overlay;
    private int mode;

    private long lastDirectMoveTime = 0;  //上一次跟随时间
    /**
     * Stays 0 until updateRatio reads a custom tracking speed; it is passed to FocusRects with
     * each rect.
     */
    private float ratio;
    private static final float RATIO_SMALL = 0.05f;
    private static final float RATIO_MEDIUM = 0.1f;
    private static final float RATIO_LARGE = 0.2f;

    public TrackController(Context context, BleDeviceController trackerHost, boolean frontCamera, int displayWidth, int displayHeight, PreviewConfig cameraInfo, CameraView cameraView) {
        this.trackerHost = trackerHost;
        this.frontCamera = frontCamera;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.cameraInfo = cameraInfo;
        this.context = context;
        this.cameraView = cameraView;
    }

    public void setCameraInfo(PreviewConfig cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public void updateRect(RectF rect) {
        // Null or empty rects leave all tracking state untouched.
        if (rect == null || rect.isEmpty()) return;
        lastRect = rect;
        int[] dxy = FocusRects.computeFocusOffsets(frontCamera, displayWidth, displayHeight, ratio, cameraInfo, lastRect, trackRect);
        if (dxy[0] == 0 && dxy[1] == 0) {
            trigger();
            found = true;
            lastFound = found;
            lastDx = lastDy = 0;
            state = 0;
            if (ready && mode == 1 && overlay != null) {
                overlay.startCountdown();
                ready = false;
            }
        } else {
            byte dir = DirectionCodes.computeDiagonalDirection(lastRect, trackRect, rotation, cameraView.getCameraId());
            // For forced docks, a subject inside trackRect, or whose centre is inside it, counts
            // as found despite nonzero offsets.
            if (shouldForce() && (trackRect.contains(lastRect) || trackRect.contains(lastRect.centerX(), lastRect.centerY()))) {
                trigger();
                found = true;
            } else {
                // In dock mode 1, a zero horizontal offset with direction 37 or 38 syncs instead
                // of moving; dock mode 2 does the same with 39 or 40.
                if (trackerHost != null && trackerHost.dockMode == 1){
                    if(dxy[0] == 0 && (dir == 37 || dir == 38)) {
                        trigger();
                        found = true;
                    } else {
                        updateState(dir, dxy[0], dxy[1]);
                    }
                } else if (trackerHost != null && trackerHost.dockMode == 2) {
                    if(dxy[0] == 0 && (dir == 39 || dir == 40)) {
                        trigger();
                        found = true;
                    } else {
                        updateState(dir, dxy[0], dxy[1]);
                    }
                } else {
                    updateState(dir, dxy[0], dxy[1]);
                }
            }
            ready = true;
            if (mode == 1 && overlay != null) {
                overlay.stopCountdown();
            }
        }
    }

    public void computeRect() {
        if (shouldForce()) {
            trackRect = FocusRects.getLargeFocusRect(context, cameraInfo);
        } else {
            trackRect = FocusRects.getPreviewRect(context, frontCamera, cameraInfo);
        }
    }

    void trigger() {
        // Skips only a repeated sync within 60 ms; e.g. with the last command at 1000 ms, a call
        // at 1030 ms returns if state is 0 but syncs at once if a direction was pending.
        if (System.currentTimeMillis() - lastDirectMoveTime < 60 && state == 0) return;
        lastDirectMoveTime = System.currentTimeMillis();
        state = 0;
        if (trackerHost != null) {
            trackerHost.requestDockSync();
        }
    }

    private boolean shouldForce() {
        if (forced) return true;
        if (trackerHost == null) return false;
        return DeviceModels.isFieBotDock(trackerHost.getDockManager().getLabel());
    }

    private void updateState(byte direction, int dx, int dy) {
        // found is cleared before sending, so lastFound also ends false. The stored values update
        // even when dispatch drops the packet inside the 60 ms window, so an identical next frame
        // sends nothing.
        if (lastDx != dx || lastDy != dy || state != direction || lastFound != found) {
            found = false;
            dispatch(direction, dx, dy);
            lastDx = dx;
            lastDy = dy;
            state = direction;
            lastFound = found;
        }
    }

    private void dispatch(byte code, int dx, int dy) {
        if (System.currentTimeMillis() - lastDirectMoveTime < 60) {
            return;
        }
        lastDirectMoveTime = System.currentTimeMillis();
        if (trackerHost != null) {
            trackerHost.getDockManager().sendPacket(code, dx, dy);
        }
    }

    public void updateRatio() {
        // Speeds 0, 1 and 2 map to 0.05, 0.1 and 0.2; other values, or a non-custom speed, leave
        // ratio as it was.
        if (PreferenceStore.isTrackingSpeedCustom(context)) {
            int speedStatus = PreferenceStore.getTrackingSpeed(context);
            if (speedStatus == 0) {
                ratio = RATIO_SMALL;
            } else if (speedStatus == 1) {
                ratio = RATIO_MEDIUM;
            } else if (speedStatus == 2) {
                ratio = RATIO_LARGE;
            }
        }
    }

    public void setHintView(TextView hintView) {
        this.hintView = hintView;
    }

    public void setCallback(CaptureController callback) {
        this.callback = callback;
    }

    public void createOverlay() {
        // hintView, callback and cameraView are passed in at construction, so their setters must
        // be called first; later changes don't reach an existing overlay.
        overlay = new FaceCountdown(context, hintView, callback,cameraView);
    }

    public void stopOverlay() {
        if (overlay != null) {
            overlay.stopCountdown();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
