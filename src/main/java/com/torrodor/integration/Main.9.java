package com.torrodor.integration;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torrodor.analytics.ActivityRouter;
import com.torrodor.analytics.EventTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.anim.ViewAnimator;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camare.LayoutAnimator;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.device.DeviceConnector;
import com.torrodor.dialog.FaceTrackingDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.gui.ViewerListAdapter;
import com.torrodor.lib.CustomActivity;
import com.torrodor.live.LiveAction;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.utils.PhoneModel;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.photo.MediaLibrary;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MediaScanner;
import com.galnovio.wonderfie.util.StoragePaths;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import com.galnovio.wonderfiedock.config.DockConfig;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

public class Main extends CustomActivity implements LifecycleListener {

    /**
     * Read once when the class loads. The value "PicBot" enables video mode preselection in
     * toggleVideoMenu.
     */
    static final String galleryStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
    private VerticalSeekBar seekBar;
    RelativeLayout containerLayout;
    FrameLayout containerLayout2;
    FrameLayout bottomFrame;
    RotateLayout rotateLayout;
    private RotateLayout secondaryRotateLayout;
    ImageView captureButton;
    ImageView autoModeButton;
    long startTime;
    FaceView faceView;
    BleDeviceController deviceController;
    CameraController cameraController;
    View videoOptionOne;
    View videoOptionTwo;
    View videoOptionThree;
    private LayoutAnimator captureHelper;
    LiveAction liveStreamer;
    ImageView secondaryModeButton;
    RelativeLayout controlsLayout;
    TextView liveStatusText;
    TextView counterText;
    ElapsedTimeUpdater elapsedTimer;
    private ImageView effectButton;
    ImageView filterButton;
    private ListView commentList;
    ViewerListAdapter commentAdapter;
    Handler liveHandler;
    FaceTrackingDialog faceTrackingDialog;
    private long lastTapTime;
    CaptureController settingsManager;
    private ImageView closerIcon;
    FaceSurfaceView faceSurfaceView;
    ImageLoaderWrapper imageLoader;
    boolean hasFaceSupport;
    ImageView followModeButton;
    Runnable flashHudTask;
    PopupWindow filterPopup;
    PopupWindow modePopup;
    boolean switchWhileRecording;
    boolean liveStarted;
    boolean liveConnected;
    DeviceConnector deviceConnector;
    CameraView cameraView;
    ImageView flashIcon;
    ImageView imageView;
    ImageView exitToggle;
    private View flashMenuView;
    ViewGroup bottomBar2;
    ImageView faceTrackingButton;
    ImageView funButton;
    ImageView videoButton;
    View bottomBar3;
    private View actionView;
    private View secondaryActionView;
    private RotateLayout mainRotateLayout;
    /**
     * Used as both width and height when decoding video thumbnails.
     */
    int previewSize = 0;
    Handler uiHandler = new Handler();
    int flashMode = 1;
    Handler delayHandler = new Handler();
    private int lastOrientation = 0;
    private OrientationEventListener orientationListener = null;
    int screenRotation = 0;
    int dialogRotation = 0;
    private View overlayView = null;
    private View infraredOverlay = null;
    private RotateAlertDialog confirmDialog = null;
    RotateAlertDialog faceRecDialog = null;
    private RotateAlertDialog exitDialog = null;
    RotateAlertDialog networkErrorDialog = null;
    RotateAlertDialog noticeDialog = null;
    int videoMode = 0;
    /**
     * A daemon timer, so it does not keep the process alive.
     */
    private Timer uiTimer = new Timer(true);
    // Saved camera presets, keyed by slot number
    private SparseArray<PresetSlot> presets = new SparseArray<>();
    /**
     * Both the HUD flag and the dialog's own state are checked, so only a showing dialog is
     * dismissed.
     */
    private Runnable dismissDialog = new Runnable() {
        @Override
        public final void run() {
            if (RotationHud.isShowing() && RotationHud.getDialog().isShowing()) {
                RotationHud.getDialog().dismiss();
            }
        }
    };
    long pausedDuration = 0L;

    /**
     * Runnable that reposts itself on uiHandler every intervalMs until onLiveEnded removes it. The
     * same instance must be removed, or it keeps rescheduling.
     */
    final class ElapsedTimeUpdater implements Runnable {

        TextView timeView;
        String label;
        int intervalMs;

        ElapsedTimeUpdater(TextView tv, String str) {
            timeView = tv;
            label = str;
            intervalMs = 1000;
        }

        @Override
        public final void run() {
            // While a recording is paused, the counter is left as it is and the indicator is
            // shown. The task keeps polling every second, so counting resumes without being posted
            // again.
            if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
                setVisibility(recordIndicator, View.VISIBLE);
                uiHandler.postDelayed(this, 1000L);
                return;
            }
            // Elapsed time excludes paused time. For example, startTime 60 000 ms before now with
            // pausedDuration 5 000 gives 55 000 ms, which is formatted for the counter and passed
            // to the streamer as 55 seconds.
            long millis = System.currentTimeMillis() - startTime - pausedDuration;
            elapsedMillis = millis;
            String formatted = TextFormatter.formatDuration(millis, false);
            // Integer division truncates, so 1 999 ms is reported as 1 second.
            liveStreamer.setStartTime(elapsedMillis / 1000L);
            timeView.setText(formatted);
            uiHandler.postDelayed(this, intervalMs);
        }
    }

    private static final class ItemHolder {
        ImageView icon;
        TextView label;
    }

    final class ConnectionInfo {
        String text;
        int startValue;
        int endValue;
    }

    private static final class PresetSlot {
        int cameraId;
        int zoomLevel;
    }

    /**
     * Stores the current camera id and zoom under the slot, replacing any earlier preset there.
     * Nothing is stored without a camera view.
     */
    static void savePreset(Main main, int slot) {
        if (main.cameraView != null) {
            PresetSlot preset = new PresetSlot();
            preset.cameraId = main.cameraView.getCameraId();
            preset.zoomLevel = main.cameraView.getZoomLevel();
            main.presets.put(slot, preset);
            main.showHud(main.getString(R.string.gw_preset_set, Integer.valueOf(slot)), null, -1);
        }
    }

    /**
     * An unset slot or a missing camera view does nothing. If the preset camera differs, it is
     * switched to first, so the zoom applies to the camera active after the switch.
     */
    static void goToPreset(Main main, int slot) {
        PresetSlot preset = main.presets.get(slot);
        if (preset != null) {
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                if (cameraView.getCameraId() != preset.cameraId) {
                    // During a recording the switch is refused unless switchWhileRecording is set.
                    // The zoom is then left unchanged too.
                    if (main.cameraView.recording && !main.switchWhileRecording) {
                        main.showHud(main.getString(R.string.gw_preset_tip_video_switch), null, -1);
                        return;
                    }
                    main.switchCamera();
                }
                main.cameraView.setZoomLevel(preset.zoomLevel);
                main.showHud(main.getString(R.string.gw_preset_go, Integer.valueOf(slot)), null, -1);
            }
        }
    }

    /**
     * Without zoom support, a notice is shown instead. After zooming, the zoom bar is refreshed to
     * match.
     */
    static void zoomIn(Main main, boolean z) {
        if (main.cameraView.zoomSupported) {
            main.cameraView.zoomIn(z);
            main.updateZoomBar();
            return;
        }
        main.showZoomUnavailable();
    }

    static void zoomOut(Main main, boolean z) {
        if (main.cameraView.zoomSupported) {
            main.cameraView.zoomOut(z);
            main.updateZoomBar();
            return;
        }
        main.showZoomUnavailable();
    }

    /**
     * While auto mode is selected, a command only leaves auto mode and shows the Manual Mode HUD.
     * The command itself is dropped, and a later command reaches the controller.
     */
    static void sendDeviceCommand(Main main, int command) {
        ImageView view = main.autoModeButton;
        if (view != null && view.isSelected()) {
            main.exitAutoMode();
            main.showHud(main.getString(R.string.Manual_Mode), null, R.drawable.allproj_menu_03_hover_selfie);
            return;
        }
        main.cameraController.handleCommand(command);
    }

    /**
     * If auto mode or the secondary mode is selected, this only leaves auto mode. Otherwise it
     * toggles tracking, and stopping tracking also leaves follow mode when it is on. A null
     * autoModeButton makes this a no-op.
     */
    static void toggleTracking(Main main) {
        ImageView view = main.autoModeButton;
        if (view != null) {
            if (!view.isSelected()) {
                ImageView secondaryModeButton = main.secondaryModeButton;
                if (secondaryModeButton == null || !secondaryModeButton.isSelected()) {
                    if (!main.isTracking()) {
                        main.startTracking();
                        return;
                    }
                    main.stopTracking();
                    ImageView followModeButton = main.followModeButton;
                    if (followModeButton != null && followModeButton.isSelected()) {
                        main.exitFollowMode();
                    }
                    return;
                }
            }
            main.exitAutoMode();
        }
    }

    /**
     * Dismiss listeners are removed before dismissing, so the popups' own dismiss callbacks do not
     * run; onMenuClosed is called here instead. Both fields are nulled and onPopupsClosed runs
     * even when neither popup was showing.
     */
    static void dismissPopups(Main main) {
        PopupWindow filterPopup = main.filterPopup;
        if (filterPopup != null && filterPopup.isShowing()) {
            main.filterPopup.setOnDismissListener(null);
            main.filterPopup.dismiss();
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                cameraView.onMenuClosed();
            }
        }
        main.filterPopup = null;
        PopupWindow modePopup = main.modePopup;
        if (modePopup != null && modePopup.isShowing()) {
            main.modePopup.setOnDismissListener(null);
            main.modePopup.dismiss();
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                cameraView.onMenuClosed();
            }
        }
        main.modePopup = null;
        main.onPopupsClosed();
    }

    /**
     * containerLayout is shared by every menu, and its tag names the menu on screen. Visibility 8
     * is GONE and 0 is VISIBLE. Hidden opens this menu. Showing this menu hides it and stops
     * tracking. Showing another menu swaps to this one. Visible with no tag just hides.
     */
    static void toggleFaceTrackingMenu(Main main) {
        if (main.containerLayout.getVisibility() == 8) {
            main.containerLayout.setVisibility(0);
            main.showFaceTrackingMenu();
            main.faceTrackingButton.setSelected(true);
            main.containerLayout.setTag("FaceTracking");
        } else if (main.containerLayout.getTag() != null) {
            if (main.containerLayout.getTag().equals("FaceTracking")) {
                main.containerLayout.setVisibility(8);
                main.containerLayout.setTag(null);
                CameraController controller = main.cameraController;
                if (controller != null) {
                    controller.stopTracking();
                }
            } else {
                main.containerLayout.setVisibility(0);
                main.showFaceTrackingMenu();
                main.faceTrackingButton.setSelected(true);
                main.containerLayout.setTag("FaceTracking");
            }
        } else {
            main.containerLayout.setVisibility(8);
            main.containerLayout.setTag(null);
        }
        main.refreshMenuButtons();
    }

    static void resetTracking(Main main) {
        main.resetFaceTracking();
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.reset();
        }
    }

    /**
     * The old menu's views and selection are cleared before the new menu is shown.
     */
    static void switchMenu(Main main, int menu) {
        main.containerLayout.removeAllViews();
        main.clearMenuSelection();
        main.hideMenus();
        main.showMenu(menu);
    }

    /**
     * The overlay is inflated and added over the whole content (-1 is MATCH_PARENT) only once.
     * Later calls only re-rotate its content to the current screen rotation. The tag keeps the
     * rotation in force when it was created.
     */
    static void showInfraredOverlay(Main main) {
        View overlay = main.infraredOverlay;
        if (overlay != null) {
            rotateView(overlay.findViewById(R.id.infrared_content), main.screenRotation);
            return;
        }
        int rotation = main.screenRotation;
        main.infraredOverlay = LayoutInflater.from(main).inflate(R.layout.infrared_overlay, null);
        main.infraredOverlay.setOnClickListener(new InfraredOverlayClickListener(main));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        main.addContentView(main.infraredOverlay, params);
        rotateView(main.infraredOverlay.findViewById(R.id.infrared_content), rotation);
        main.infraredOverlay.setTag(Integer.valueOf(rotation));
    }

    static void turnOffFollowMode(Main main) {
        main.followModeButton.setSelected(false);
        main.onFollowModeOff();
    }

    /**
     * The view must have a ViewGroup parent. The field is cleared so the next showInfraredOverlay
     * inflates a fresh overlay.
     */
    static void removeOverlay(Main main, View view) {
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            main.infraredOverlay = null;
        }
    }

    /**
     * With no overlay on screen, this does nothing.
     */
    static void showInfraredOutOfRange(Main main) {
        View overlay = main.infraredOverlay;
        if (overlay != null) {
            TextView view = (TextView) overlay.findViewById(R.id.infrared_message);
            if (view != null) {
                view.setText(main.getResources().getString(R.string.infrared_out_of_range));
            }
        }
    }

    static void showInfraredDebugStart(Main main) {
        View overlay = main.infraredOverlay;
        if (overlay != null) {
            TextView view = (TextView) overlay.findViewById(R.id.infrared_message);
            if (view != null) {
                view.setText(main.getResources().getString(R.string.infrared_debug_start));
            }
        }
    }

    static void leaveFollowMode(Main main) {
        ImageView followModeButton = main.followModeButton;
        if (followModeButton != null && followModeButton.isSelected()) {
            main.exitFollowMode();
            main.showHud(main.getString(R.string.Manual_Mode), null, R.drawable.allproj_menu_03_hover_selfie);
        }
    }

    /**
     * The file name carries the current time in milliseconds. The thumbnail is set before saving,
     * so it shows even if the save fails. On IOException the error is only logged, and media scan
     * and library refresh are skipped.
     */
    static void saveSnapshot(Main main, Bitmap bitmap) {
        String path = StoragePaths.getPhotoDirectory() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        ImageView thumbnail = main.imageView;
        if (thumbnail != null) {
            thumbnail.setImageBitmap(bitmap);
            main.imageView.setVisibility(0);
        }
        try {
            BitmapUtils.saveBitmap(bitmap, path);
            MediaScanner.scanFiles(WFApp.getApp(), new String[]{path}, true);
            MediaLibrary.refresh();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void selectOption(Main main, TextView view, int option) {
        ViewAnimator.animateSelection(view);
        CaptureController settingsManager = main.settingsManager;
        if (settingsManager != null) {
            settingsManager.select(option);
        }
    }

    static void setDeviceEnabled(Main main, boolean enabled) {
        if (enabled) {
            main.deviceController.enable();
            return;
        }
        main.deviceController.disable();
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. It is not shown while the activity is
     * finishing.
     */
    static void showAlert(Main main, String title, String message) {
        AlertOkListener listener = new AlertOkListener(main);
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(main.getString(R.string.OK), listener);
        builder.setCancelable(false);
        if (!main.isFinishing()) {
            builder.show();
        }
    }

    /**
     * With a device panel, one connector is created lazily and reused, then shown at the current
     * rotation. Otherwise preview stops and the dock activity opens with no transition, marked as
     * coming from Main.
     */
    static void openDevicePanel(Main main) {
        FeatureConfig.getInstance();
        if (FeatureConfig.hasDevicePanel()) {
            if (main.deviceConnector == null) {
                main.deviceConnector = new DeviceConnector(main, main.bottomFrame, main.deviceController);
                main.deviceConnector.setListener(new DevicePanelListener(main));
            }
            main.deviceConnector.show();
            main.deviceConnector.setRotation(main.screenRotation);
            main.setDevicePanelShown(true);
            return;
        }
        main.cameraView.stopPreview();
        Intent intent = new Intent(main, DockConfig.getInstance().getDockActivityClass());
        intent.putExtra("From", "Main");
        main.startActivity(intent);
        main.overridePendingTransition(0, 0);
    }

    /**
     * The counter restarts at zero: startTime becomes now and pausedDuration 0. The comment list
     * is cleared, and a new updater is posted.
     */
    static void onLiveConnected(Main main) {
        main.liveConnected = true;
        main.liveStatusText.setText(R.string.gw_live_connected);
        main.elapsedTimer = main.new ElapsedTimeUpdater(main.counterText, "HH:mm:ss");
        main.startTime = System.currentTimeMillis();
        main.pausedDuration = 0L;
        ViewerListAdapter commentAdapter = main.commentAdapter;
        if (commentAdapter != null) {
            commentAdapter.setData(null);
        }
        main.uiHandler.post(main.elapsedTimer);
        // A delayed start is posted 1 second after the counter starts.
        if (main.liveStreamer.needsDelayedStart()) {
            main.uiHandler.postDelayed(new LiveStartTask(main), 1000L);
        }
        main.liveHandler.sendEmptyMessage(101);
        main.liveHandler.sendEmptyMessage(102);
    }

    /**
     * The updater posted in onLiveConnected is removed here so the counter stops.
     */
    static void onLiveEnded(Main main) {
        main.liveStarted = false;
        main.liveConnected = false;
        main.uiHandler.removeCallbacks(main.elapsedTimer);
        main.cameraView.stopLive();
        main.liveStatusText.setText(R.string.gw_live_end);
    }

    /**
     * Only one network error dialog is built. While the field is set, later errors show nothing.
     */
    static void showNetworkError(Main main) {
        if (main.networkErrorDialog == null) {
            main.networkErrorDialog = new RotateAlertDialog(main, R.layout.rotate_alert_dialog);
            main.networkErrorDialog.setRotation(main.dialogRotation);
            String message = main.getString(R.string.gw_live_netwrokUnavailable);
            main.networkErrorDialog.show(main.getString(R.string.wf_basic_network_error), message,
                    main.getString(R.string.wf_basic_confirm), new NetworkErrorConfirmListener(main), null, null);
        }
    }

    /**
     * Paths that are not regular files are ignored. The thumbnail is decoded on the calling thread
     * and applied on the UI thread.
     */
    static void saveVideo(Main main, String videoPath, String thumbnailUri, long duration) {
        File file = new File(videoPath);
        if (file.isFile()) {
            if (main.imageView != null) {
                Bitmap bitmap = main.imageLoader.loadBitmap(thumbnailUri, new ImageSize(main.previewSize, main.previewSize));
                main.runOnUiThread(new ThumbnailUpdateTask(main, bitmap));
            }
            // The extension is taken after the last dot, e.g. "clip.mov" gives "mov". A path with
            // no dot gets "mp4".
            String extension = videoPath.lastIndexOf(".") >= 0 ? videoPath.substring(videoPath.lastIndexOf(".") + 1) : "mp4";
            String target = StoragePaths.getVideoDirectory() + File.separator + "fiebot_" + System.currentTimeMillis() + "."
                    + extension;
            file.renameTo(new File(target));
            MediaLibrary.addVideo(target, duration);
        }
    }

    static void savePictureAsync(Main main, byte[] data, boolean z) {
        new Thread(new PictureSaveTask(main, data, z)).start();
    }

    /**
     * Null data is ignored. Processing runs on a new background thread.
     */
    static void processPictureAsync(Main main, byte[] data) {
        if (data != null) {
            new Thread(new PictureProcessTask(main, data)).start();
        }
    }

    static void stopIconAnimation(Main main) {
        ViewAnimator.stopAnimation((ImageView) main.findViewById(R.id.animated_icon));
    }

    /**
     * Only one face display is visible and wired to the controller at a time. The view-based one
     * is cleared, hidden and detached here, and the surface one is attached.
     */
    static void useSurfaceFaceDetection(Main main) {
        main.cameraView.switchToSurfaceDetection();
        main.faceView.clear();
        main.faceView.setVisibility(8);
        main.faceSurfaceView.clear();
        main.faceSurfaceView.setVisibility(0);
        main.cameraView.setFaceListener((CameraView.FaceListener) null);
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.setFaceView((FaceView) null);
            main.cameraController.setFaceSurfaceView(main.faceSurfaceView);
        }
    }

    /**
     * Only one face recognition dialog is built. Its rotation is fixed when it is created.
     */
    static void showFaceRecognitionUnsupported(Main main) {
        if (main.faceRecDialog == null) {
            main.faceRecDialog = new RotateAlertDialog(main, R.layout.rotate_alert_dialog);
            main.faceRecDialog.setRotation(main.dialogRotation);
            main.faceRecDialog.show(main.getString(R.string.FR), main.getString(R.string.FR_notSupport),
                    main.getString(R.string.FR_change), new FaceRecognitionSwitchListener(main), main.getString(R.string.Cancel),
                    new FaceRecognitionCancelListener(main));
        }
    }

    /**
     * This is the reverse of useSurfaceFaceDetection: the surface view is cleared and detached,
     * and the view-based display gets the face listener.
     */
    static void useViewFaceDetection(Main main) {
        main.cameraView.switchToViewDetection();
        main.faceSurfaceView.clear();
        main.faceSurfaceView.setVisibility(8);
        main.faceView.clear();
        main.faceView.setVisibility(0);
        main.cameraView.setFaceListener(new FaceDetectionListener(main));
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.setFaceView(main.faceView);
            main.cameraController.setFaceSurfaceView((FaceSurfaceView) null);
        }
    }

    /**
     * On restricted models the error is shown only when the config allows it. The dialog is built
     * once with the rotation current at that time and reused.
     */
    static void showFaceTrackingError(Main main) {
        if (PhoneModel.isRestrictedModel(main)) {
            FeatureConfig.getInstance();
            if (!FeatureConfig.isFaceTrackingErrorShown()) {
                return;
            }
        }
        if (main.faceTrackingDialog == null) {
            main.faceTrackingDialog = new FaceTrackingDialog(main, main.getString(R.string.faceTracking_Error), main.dialogRotation);
        }
        main.faceTrackingDialog.show();
    }

    /**
     * The field is nulled so the next error builds a dialog with the current rotation.
     */
    static void dismissFaceTrackingError(Main main) {
        FaceTrackingDialog dialog = main.faceTrackingDialog;
        if (dialog != null) {
            dialog.dismiss();
            main.faceTrackingDialog = null;
        }
    }

    /**
     * Status codes 501 to 504 each map to one icon. Any other code changes nothing.
     */
    static void updateStatusButton(Main main, int status, boolean z) {
        switch (status) {
            case 501:
                main.setButtonState(R.id.status_icon_501, z);
                break;
            case 502:
                main.setButtonState(R.id.status_icon_502, z);
                return;
            case 503:
                main.setButtonState(R.id.status_icon_503, z);
                return;
            case 504:
                main.setButtonState(R.id.status_icon_504, z);
                break;
            default:
                break;
        }
    }

    /**
     * With the flash menu feature, this toggles the flash menu in the shared container.
     * removeAllViews runs before the visibility check, so even hiding empties the container.
     * Without the feature, the flash mode is cycled directly.
     */
    static void toggleFlash(Main main) {
        FeatureConfig.getInstance();
        if (FeatureConfig.hasFlashMenu()) {
            main.containerLayout.removeAllViews();
            if (main.containerLayout.getVisibility() == 8) {
                main.containerLayout.setVisibility(0);
                main.showFlashMenu();
                main.flashIcon.setSelected(true);
                main.containerLayout.setTag("FlashLight");
                return;
            }
            if (main.containerLayout.getTag() != null) {
                if (main.containerLayout.getTag().equals("FlashLight")) {
                    main.containerLayout.setVisibility(8);
                    main.containerLayout.setTag(null);
                    return;
                }
                main.containerLayout.setVisibility(0);
                main.showFlashMenu();
                main.flashIcon.setSelected(true);
                main.containerLayout.setTag("FlashLight");
                return;
            }
            main.containerLayout.setVisibility(8);
            main.containerLayout.setTag(null);
            return;
        }
        // Cycle the flash mode 1 -> 2 -> 3 -> 1
        int mode = main.flashMode;
        if (mode == 1) {
            main.flashMode = 2;
        } else if (mode == 2) {
            main.flashMode = 3;
        } else if (mode == 3) {
            main.flashMode = 1;
        }
        main.updateFlashIcon();
        main.cameraView.setFlashMode(main.flashMode);
        // Any pending hide task is cancelled first, so the flash HUD stays for 2 seconds after the
        // most recent tap rather than the first.
        Handler handler = main.delayHandler;
        if (handler != null) {
            Runnable task = main.flashHudTask;
            if (task != null) {
                handler.removeCallbacks(task);
                main.flashHudTask = null;
            }
            main.flashHudTask = new FlashHudHideTask(main);
            main.delayHandler.postDelayed(main.flashHudTask, 2000L);
        }
    }

    static void openDevicePage(Main main) {
        EventTracker.getInstance();
        EventTracker.trackDevice(main.deviceController.getDeviceInfo());
        main.startActivity(ActivityRouter.createIntent(main));
        main.overridePendingTransition(0, 0);
    }

    /**
     * Hidden or showing another menu opens the fun menu. Showing the fun menu, or showing with no
     * tag, hides the container.
     */
    static void toggleFunMenu(Main main) {
        if (main.containerLayout.getVisibility() == 8) {
            main.containerLayout.setVisibility(0);
            main.showFunMenu();
            main.funButton.setSelected(true);
            main.containerLayout.setTag("Fun");
        } else if (main.containerLayout.getTag() != null && !main.containerLayout.getTag().equals("Fun")) {
            main.containerLayout.setVisibility(0);
            main.showFunMenu();
            main.funButton.setSelected(true);
            main.containerLayout.setTag("Fun");
        } else {
            main.containerLayout.setVisibility(8);
            main.containerLayout.setTag(null);
        }
        main.refreshMenuButtons();
    }

    /**
     * A video menu type above 0 toggles the video menu. Otherwise no menu is used: the event is
     * tracked, including whether the camera id is 1, and mode 1 is switched to at once.
     */
    static void toggleVideoMenu(Main main) {
        FeatureConfig.getInstance();
        int menuType = FeatureConfig.getVideoMenuType();
        if (menuType > 0) {
            if (main.containerLayout.getVisibility() != 8 && main.containerLayout.getTag().equals("Video")) {
                main.containerLayout.setVisibility(8);
                main.containerLayout.setTag(null);
            } else {
                main.containerLayout.setVisibility(0);
                FeatureConfig.getInstance();
                View view;
                // The extended layout needs both menu type 2 and device support. Otherwise the
                // basic layout is used.
                if (FeatureConfig.getVideoMenuType() == 2 && main.isExtendedVideoSupported()) {
                    view = LayoutInflater.from(main).inflate(R.layout.video_menu_extended, main.containerLayout, false);
                } else {
                    view = LayoutInflater.from(main).inflate(R.layout.video_menu, main.containerLayout, false);
                }
                main.attachMenu(main.videoButton, view);
                VideoOptionClickListener listener = new VideoOptionClickListener(main);
                main.videoOptionOne = view.findViewById(R.id.video_option_one);
                main.videoOptionOne.setOnClickListener(listener);
                main.videoOptionTwo = view.findViewById(R.id.video_option_two);
                main.videoOptionTwo.setOnClickListener(listener);
                main.videoOptionThree = view.findViewById(R.id.video_option_three);
                // Option three may be absent from the inflated layout, so it is wired only when
                // found.
                View optionThree = main.videoOptionThree;
                if (optionThree != null) {
                    optionThree.setOnClickListener(listener);
                }
                if (!main.hasFaceSupport) {
                    main.rotateViewById(R.id.video_option_one, main.screenRotation);
                    main.rotateViewById(R.id.video_option_two, main.screenRotation);
                    main.rotateViewById(R.id.video_option_three, main.screenRotation);
                }
                // Only the PicBot gallery style preselects the current video mode. videoMode 1 to
                // 3 maps to option one to three, and 0 selects none.
                if (galleryStyle.equals("PicBot")) {
                    int mode = main.videoMode;
                    if (mode == 1) {
                        setSelectedState(main.videoOptionOne, true);
                    } else if (mode == 2) {
                        setSelectedState(main.videoOptionTwo, true);
                    } else if (mode == 3) {
                        setSelectedState(main.videoOptionThree, true);
                    }
                }
                main.videoButton.setSelected(true);
                main.containerLayout.setTag("Video");
            }
        } else {
            EventTracker.getInstance();
            EventTracker.trackVideoMode(main.deviceController.getDeviceInfo(), main.cameraView.getCameraId() == 1);
            main.switchMode(1);
        }
        main.refreshMenuButtons();
    }
}
