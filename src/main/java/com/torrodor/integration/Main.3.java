package com.torrodor.integration;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.c.a.b.d_2;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.analytics.AppConfig;
import com.torrodor.control.FocusOverlay;
import com.torrodor.control.OptionPanel;
import com.torrodor.control.ThumbController;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.device.DeviceConnector;
import com.torrodor.gui.BottomPanel;
import com.torrodor.lib.CustomActivity;
import com.torrodor.live.LiveAction;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.gui.LifecycleListener;

public class Main extends CustomActivity implements LifecycleListener {
    Handler delayHandler = new Handler();
    FocusOverlay captureControl;
    RotateLayout rotateLayout;
    ObjectTrackView objectTrackView;
    FaceSurfaceView faceSurfaceView;
    LiveAction liveStreamer;
    OptionPanel countdownController;
    PanoramaCapture panoramaController;
    AuxiliaryManager auxiliaryManager;
    boolean childReparented;
    BleDeviceController videoController;
    private int lastOrientation = 0;
    int dialogStyle = 0;
    int screenRotation = 0;
    RelativeLayout containerLayout;
    private TextView labelText;
    ImageView flashImage;
    DeviceConnector deviceConnector;
    private View overlayView = null;
    ImageView liveIcon;
    ImageView betaIcon;
    ImageView detectIcon;
    ImageView flashButton;
    ImageView flashIcon;
    View lockButton;
    ImageView faceIcon;
    private View buttonRight;
    private View buttonLeft;
    ImageView exitToggle;
    private RotateAlertDialog confirmDialog = null;
    TextView statusText;
    RotateAlertDialog faceRecDialog = null;
    private RotateAlertDialog filterPanel = null;
    private RotateAlertDialog exitDialog = null;
    CameraView cameraView;
    RotateAlertDialog beautyPanel = null;
    FaceView faceView;
    BottomPanel bottomPanelController;
    private RotateLayout mainRotateLayout;
    private RotateLayout bottomRotateLayout;
    private View flashMenuView;
    private ThumbController orientationTracker;
    private View liveLayer;
    RotateAlertDialog networkErrorDialog = null;
    private boolean isAudioEnabled = false;
    private RotateLayout secondaryRotateLayout;
    /**
     * Checks the dock state when it fires, not when it was posted, so a dock that disconnects
     * during the delay gets no command.
     */
    private Runnable delayedCapture = new Runnable() {
        @Override
        public final void run() {
            if (videoController.getDockManager().connected) {
                handleCommand(501);
            }
        }
    };

    /**
     * Each call posts another run 1.5 s later; nothing here removes an earlier pending one.
     * Skipped entirely while audio is enabled or auto face tracking is off.
     */
    public final void checkDeviceAfterDelay() {
        if (!isAudioEnabled && AppConfig.getInstance().isAutoStartFaceTracking()) {
            delayHandler.postDelayed(delayedCapture, 1500L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= 19) {
            // immersive sticky full screen
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000:
                // Reads the current permission state rather than grantResults. Without the camera
                // the activity closes; with it, the camera opens before the delayed dock check is
                // scheduled.
                if (PermissionUtils.hasPermission(this, "android.permission.CAMERA")) {
                    cameraView.openCamera();
                    checkDeviceAfterDelay();
                    return;
                }
                finish();
                return;
            case 1001:
                // The delayed check is scheduled whatever the user answered.
                checkDeviceAfterDelay();
                return;
            default:
                return;
        }
    }

    private void updateRotation() {
        int angle;
        int rotationOffset = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotationOffset) {
            case 0:
                angle = 0;
                break;
            case 1:
                angle = 90;
                break;
            case 2:
                angle = 180;
                break;
            case 3:
                angle = 270;
                break;
            default:
                angle = 0;
                break;
        }
        // Screen angle plus the stored orientation, wrapped to 0..359. With lastOrientation 0 and
        // display rotation 1 (90°), screenRotation is 90 and dialogStyle below is 270; the outer %
        // 360 maps screenRotation 0 to 0 instead of 360.
        screenRotation = (lastOrientation + angle) % 360;
        // dialogStyle is the counter-rotation applied to individual views, while dialogs and
        // RotateLayouts get screenRotation itself. Only values of 0, 90, 180 and 270 reach a
        // branch below; any other angle changes nothing past the dialogs.
        dialogStyle = (360 - screenRotation) % 360;
        new StringBuilder("ui_rotation:").append(dialogStyle);
        if (confirmDialog != null) {
            confirmDialog.setOrientation(screenRotation);
        }
        if (beautyPanel != null) {
            beautyPanel.setOrientation(screenRotation);
        }
        if (faceRecDialog != null) {
            faceRecDialog.setOrientation(screenRotation);
        }
        if (exitDialog != null) {
            exitDialog.setOrientation(screenRotation);
        }
        if (filterPanel != null) {
            filterPanel.setOrientation(screenRotation);
        }
        if (networkErrorDialog != null) {
            networkErrorDialog.setOrientation(screenRotation);
        }
        // 0 and 270 are always supported; 180 only with an opposite-mounted gimbal; 90 never.
        // Unsupported angles leave the views and dock orientation as they were and show the
        // warning overlay instead.
        if (dialogStyle == 270) {
            applyRotationToViews();
            videoController.getDockManager().setOrientation(dialogStyle);
            removeOverlayView(overlayView);
        } else if (dialogStyle == 180) {
            if (AppConfig.getInstance().isOppositeGimbal()) {
                videoController.getDockManager().setOrientation(dialogStyle);
                applyRotationToViews();
                removeOverlayView(overlayView);
                return;
            }
            updateRecommendOverlay();
        } else if (dialogStyle == 90) {
            updateRecommendOverlay();
        } else if (dialogStyle == 0) {
            videoController.getDockManager().setOrientation(dialogStyle);
            applyRotationToViews();
            removeOverlayView(overlayView);
        }
    }

    private void applyRotationToViews() {
        if (faceView != null) {
            faceView.setOrientation(dialogStyle);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setOrientation(dialogStyle);
        }
        if (objectTrackView != null) {
            objectTrackView.setOrientation(dialogStyle);
        }
        if (orientationTracker != null) {
            orientationTracker.setOrientation(screenRotation);
        }
        if (mainRotateLayout != null) {
            mainRotateLayout.setOrientation(screenRotation);
        }
        if (bottomRotateLayout != null) {
            bottomRotateLayout.setOrientation(screenRotation);
        }
        if (rotateLayout != null && !AppConfig.getInstance().isNoVideoAreaRotation()) {
            rotateLayout.setOrientation(screenRotation);
        }
        if (secondaryRotateLayout != null) {
            secondaryRotateLayout.setOrientation(screenRotation);
        }
        if (captureControl != null) {
            captureControl.setOrientation(dialogStyle);
        }
        setViewRotation(statusText, dialogStyle);
        if (auxiliaryManager != null) {
            AuxiliaryManager.setOrientation(dialogStyle);
        }
        ImageView trackingIcon = (ImageView) findViewById(R.c.aJ);
        rotateViewById(R.c.aZ, dialogStyle);
        rotateViewById(R.c.ax, dialogStyle);
        setViewRotation(detectIcon, dialogStyle);
        setViewRotation(flashMenuView, dialogStyle);
        rotateViewById(R.c.aq, dialogStyle);
        rotateViewById(R.c.am, dialogStyle);
        rotateViewById(R.c.aB, dialogStyle);
        rotateViewById(R.c.an, dialogStyle);
        rotateViewById(R.c.bc, dialogStyle);
        rotateViewById(R.c.aP, dialogStyle);
        rotateViewById(R.c.ai, dialogStyle);
        rotateViewById(R.c.aL, dialogStyle);
        rotateViewById(R.c.T, dialogStyle);
        rotateViewById(R.c.U, dialogStyle);
        setViewRotation(labelText, dialogStyle);

        // Rotate popup containers based on tag
        if (containerLayout.getTag() != null && containerLayout.getTag().equals("Video") && containerLayout.getVisibility() == 0) {
            // When the popup's content was moved into containerLayout, it is detached and placed
            // again beside its anchor icon so it follows the new layout; otherwise its buttons are
            // only rotated in place.
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(exitToggle, child);
            } else {
                rotateViewById(R.c.aX, dialogStyle);
                rotateViewById(R.c.aV, dialogStyle);
                rotateViewById(R.c.aW, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("FaceTracking") && containerLayout.getVisibility() == 0) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                // The selected option is captured before the content is detached and set again
                // after positionPopup, so the highlight survives the move. The first selected view
                // in this order wins; -1 reapplies nothing.
                int selectedIndex = -1;
                if (findViewById(R.c.aQ).isSelected()) {
                    selectedIndex = 0;
                } else if (findViewById(R.c.at).isSelected()) {
                    selectedIndex = 1;
                } else if (findViewById(R.c.aI).isSelected()) {
                    selectedIndex = 2;
                } else if (findViewById(R.c.aH).isSelected()) {
                    selectedIndex = 3;
                } else if (trackingIcon != null && trackingIcon.isSelected()) {
                    selectedIndex = 4;
                }
                containerLayout.removeAllViews();
                positionPopup(faceIcon, child);
                if (selectedIndex == 0) {
                    findViewById(R.c.aQ).setSelected(true);
                } else if (selectedIndex == 1) {
                    findViewById(R.c.at).setSelected(true);
                } else if (selectedIndex == 2) {
                    findViewById(R.c.aI).setSelected(true);
                } else if (selectedIndex == 3) {
                    findViewById(R.c.aH).setSelected(true);
                } else if (trackingIcon != null && selectedIndex == 4) {
                    trackingIcon.setSelected(true);
                }
            } else {
                rotateViewById(R.c.aQ, dialogStyle);
                rotateViewById(R.c.at, dialogStyle);
                rotateViewById(R.c.aI, dialogStyle);
                rotateViewById(R.c.aH, dialogStyle);
                setViewRotation(trackingIcon, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("Fun") && containerLayout.getVisibility() == 0) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(flashImage, child);
            } else {
                rotateViewById(R.c.aR, dialogStyle);
                rotateViewById(R.c.aS, dialogStyle);
                rotateViewById(R.c.aT, dialogStyle);
                rotateViewById(R.c.aU, dialogStyle);
            }
            // Rotating with this popup open cancels a running panorama capture and clears the
            // first three options' selection.
            if (panoramaController.isCapturing()) {
                findViewById(R.c.aR).setSelected(false);
                findViewById(R.c.aS).setSelected(false);
                findViewById(R.c.aT).setSelected(false);
                panoramaController.cancel();
            }
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("FlashLight") && containerLayout.getVisibility() == 0) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                int selectedIndex = -1;
                if (findViewById(R.c.ay).isSelected()) {
                    selectedIndex = 0;
                } else if (findViewById(R.c.aA).isSelected()) {
                    selectedIndex = 1;
                } else if (findViewById(R.c.az).isSelected()) {
                    selectedIndex = 2;
                }
                containerLayout.removeAllViews();
                positionPopup(flashIcon, child);
                if (selectedIndex == 0) {
                    findViewById(R.c.ay).setSelected(true);
                } else if (selectedIndex == 1) {
                    findViewById(R.c.aA).setSelected(true);
                } else if (selectedIndex == 2) {
                    findViewById(R.c.az).setSelected(true);
                }
            } else {
                rotateViewById(R.c.ay, dialogStyle);
                rotateViewById(R.c.aA, dialogStyle);
                rotateViewById(R.c.az, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && "Beta".equals(containerLayout.getTag()) && containerLayout.getVisibility() == 0) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(betaIcon, child);
            } else {
                rotateViewById(R.c.Q, dialogStyle);
                rotateViewById(R.c.R, dialogStyle);
                rotateViewById(R.c.S, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && "Live".equals(containerLayout.getTag()) && containerLayout.getVisibility() == 0) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(liveIcon, child);
            } else {
                rotateViewById(R.c.aC, dialogStyle);
                rotateViewById(R.c.aD, dialogStyle);
            }
        }
        if (RotationHud.isShowing()) {
            RotationHud.rotate(dialogStyle);
        }
        if (deviceConnector != null) {
            deviceConnector.setOrientation(dialogStyle);
        }
        if (countdownController != null) {
            countdownController.setOrientation(dialogStyle);
        }
    }

    private void rotateViewById(int viewId, int rotation) {
        setViewRotation(findViewById(viewId), rotation);
    }

    /**
     * Null-tolerant, so ids missing from the current layout are skipped instead of throwing.
     */
    private static void setViewRotation(View view, int rotation) {
        if (view != null) {
            view.setRotation(rotation);
        }
    }

    private void setViewSelectedById(int viewId, boolean selected) {
        setViewSelected(findViewById(viewId), selected);
    }

    private static void setViewSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    final void refreshLiveShareInfo() {
        // Both views sit under the same container in liveLayer, which must already be inflated
        // here. Nothing changes while liveStreamer is null.
        ImageView shareIcon = (ImageView) ((ViewGroup) liveLayer.findViewById(R.c.f)).findViewById(R.c.ab);
        TextView shareText = (TextView) ((ViewGroup) liveLayer.findViewById(R.c.f)).findViewById(R.c.cU);
        if (liveStreamer != null) {
            if (liveStreamer.isScopeShare()) {
                // Scopes 0, 1 and 2 map to all, private and friend; any other value leaves the
                // icon and text as they were.
                switch (liveStreamer.getShareScope()) {
                    case 0:
                        shareIcon.setImageResource(R.drawable.gw_live_share_all);
                        shareText.setText(R.string.gw_live_share_all);
                        return;
                    case 1:
                        shareIcon.setImageResource(R.drawable.gw_live_share_user);
                        shareText.setText(R.string.gw_live_share_private);
                        return;
                    case 2:
                        shareIcon.setImageResource(R.drawable.gw_live_share_friend);
                        shareText.setText(R.string.gw_live_share_friend);
                        return;
                    default:
                        return;
                }
            } else {
                String thumb = liveStreamer.getCoverUrl();
                // The grey placeholder is shown first and stays when the cover URL is empty.
                shareIcon.setImageDrawable(new ColorDrawable(Color.parseColor("#e7e7e7")));
                if (!TextUtils.isEmpty(thumb)) {
                    d_2.a().a(thumb, new com.c.a.b.e.b(shareIcon), null, null);
                }
                shareText.setText(liveStreamer.getShareName());
            }
        }
    }

    private void updateRecommendOverlay() {
        // Removing first clears overlayView, so a fresh overlay is always inflated and its texts
        // match the current angle.
        removeOverlayView(overlayView);
        if (overlayView == null) {
            showOrientationOverlay(dialogStyle);
        }
        if (overlayView != null) {
            View hint = overlayView.findViewById(R.c.r);
            if (hint != null) {
                setViewRotation(hint, dialogStyle);
            }
        }
    }

    private void showOrientationOverlay(final int i) {
        // Inflated without a parent; addContentView below attaches it over the whole content (-1
        // is MATCH_PARENT).
        overlayView = LayoutInflater.from(this).inflate(R.d.i, null);
        TextView errorTitle = (TextView) overlayView.findViewById(R.c.cJ);
        TextView errorMsg = (TextView) overlayView.findViewById(R.c.bF);
        // 270 shows only a title and can be dismissed by a tap. 90 and 180 add a message, and taps
        // are swallowed, so the overlay stays until a supported rotation removes it.
        if (i == 270) {
            errorTitle.setText(getString(R.string.noRecommand));
        } else if (i == 90 || i == 180) {
            errorTitle.setText(getString(R.string.noSupport));
            errorMsg.setText(getString(R.string.noRecommandMsg));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        addContentView(overlayView, params);
        View hint = overlayView.findViewById(R.c.r);
        if (hint != null) {
            setViewRotation(hint, i);
        }
        // Setting a click listener makes the overlay clickable, so taps do not reach the controls
        // beneath it.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (i == 270) {
                    removeOverlayView(view);
                }
            }
        });
        // The tag records the angle this overlay was built for.
        overlayView.setTag(i);
    }

    /**
     * The view must still have a parent, or the cast call fails. overlayView is cleared whichever
     * view is passed.
     */
    private void removeOverlayView(View view) {
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            overlayView = null;
        }
    }

    final class ConnectionInfo {
        int endValue;
        String text;
        int startValue;

        private ConnectionInfo() {
        }
    }

    private static final class IntPair {
        int height;
        int width;

        private IntPair() {
        }
    }

    private static final class ItemHolder {
        ImageView icon;
        TextView label;

        private ItemHolder() {
        }
    }
}
