package com.torrodor.integration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.analytics.VolumeKeyDispatcher;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.ItemListPanel;
import com.torrodor.control.OptionPanel;
import com.torrodor.control.ThumbController;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.device.ble.EventSource;
import com.torrodor.ble.GattClient;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveAction;
import com.torrodor.control.FocusOverlay;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.SoundPlayer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;

public class Main extends CustomActivity implements LifecycleListener {
    /**
     * Read once when the class loads, with "ui" as the default. "PicBot" changes several controls
     * in updateModeViews.
     */
    static final String galleryStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
    private RelativeLayout previewContainer;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout containerLayout;
    RotateLayout rotateLayout;
    private RotateLayout secondaryRotateLayout;
    ImageView captureButton;
    ImageView recordIndicator;
    ImageView deleteIcon;
    ImageView modeToggle;
    ImageView captureButton2;
    TextView timerText;
    // Recording start time
    long startTime;
    int counter;
    boolean isPaused;
    TextView statusText;
    FaceView faceView;
    BleDeviceController videoController;
    CameraController cameraController;
    private ProgressDialog progressDialog;
    PanoramaCapture panoramaController;
    View bottomPanel;
    ImageView liveIcon;
    ViewGroup controlContainer;
    private View liveLayer;
    LiveAction liveStreamer;
    RelativeLayout bottomBar2;
    private RelativeLayout emoticonLayout;
    private ImageView effectButton;
    ImageView connectingIcon;
    private SoundPlayer deviceSettings;
    AuxiliaryManager auxiliaryManager;
    private long lastTapTime;
    CaptureController settingsManager;
    ObjectTrackView objectTrackView;
    FaceSurfaceView faceSurfaceView;
    ImageLoaderWrapper imageLoader;
    boolean mirrorEnabled;
    ImageView flipButton;
    DisplayMetrics displayMetrics;
    ItemListPanel itemListPanel;
    OptionPanel optionPanel;
    FocusOverlay captureControl;
    boolean cameraBusy;
    int lastMode;
    CameraView cameraView;
    int cameraMode;
    private ThumbController orientationTracker;
    private int rotationDegrees;
    ViewGroup homeLayout;
    private ImageView backButton;
    ImageView flashIcon;
    ImageView detectIcon;
    ImageView flashButton;
    ImageView broadcastButton;
    ViewGroup bottomBar3;
    private ImageView gridButton2;
    ImageView faceIcon;
    ImageView flashImage;
    ImageView exitToggle;
    private ImageView exitButton;
    View lockButton;
    private ImageView picBotIcon;
    private View faceArrowLeft;
    private View faceArrowRight;
    private View faceArrowTop;
    private View faceArrowBottom;
    private RotateLayout mainRotateLayout;
    private RelativeLayout landscapeLayout;
    Handler uiHandler = new Handler();
    int flashMode = 1;
    Handler delayHandler = new Handler();
    private int lastOrientation = 0;
    private OrientationEventListener orientationListener = null;
    int dialogStyle = 0;
    int screenRotation = 0;
    private View overlayView = null;
    private RotateAlertDialog confirmDialog = null;
    RotateAlertDialog faceRecDialog = null;
    private RotateAlertDialog exitDialog = null;
    private RotateAlertDialog filterPanel = null;
    RotateAlertDialog networkErrorDialog = null;
    RotateAlertDialog beautyPanel = null;
    private boolean isLandscape = false;
    /**
     * Total milliseconds spent paused in the current recording, subtracted from the shown time.
     */
    long pausedDuration = 0L;
    private long pauseStartTime = 0L;

    /**
     * Updates the recording clock once per interval and re-posts itself. The loop ends only when
     * its callbacks are removed from uiHandler.
     */
    final class ElapsedTimeUpdater implements Runnable {
        TextView timeView;
        String label;
        int intervalMs;

        ElapsedTimeUpdater(TextView view, String text) {
            timeView = view;
            label = text;
            intervalMs = 1000;
        }

        @Override
        public final void run() {
            // While the recording is paused only the indicator is kept shown
            if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
                Main.setVisibility(recordIndicator, 0);
                uiHandler.postDelayed(this, 1000L);
                return;
            }
            // The shown time leaves out paused time. A recording started 10,000 ms ago with 3,000
            // ms paused shows 7,000 ms, and the live stream is given 7 whole seconds.
            long elapsed = System.currentTimeMillis() - startTime - pausedDuration;
            elapsedMillis = elapsed;
            String text = TextFormatter.formatDuration(elapsed, false);
            liveStreamer.setStartTime(elapsedMillis / 1000L);
            timeView.setText(text);
            uiHandler.postDelayed(this, intervalMs);
        }
    }

    private static final class ItemHolder {
        ImageView icon;
        TextView label;

        private ItemHolder() {}
    }

    final class TextItem {
        String text;
        int iconId;
        int position;

        private TextItem() {}
    }

    private static final class IntPair {
        int width;
        int height;

        private IntPair() {}
    }

    // Shows and hides the controls that belong to the current camera mode.
    private void updateModeViews() {
        int enabled = View.VISIBLE;
        if (galleryStyle.equals("PicBot")) {
            picBotIcon.setVisibility(enabled);
        }
        // The broadcast-live layout is set before the mode branch. Modes 4 and 5 then override
        // liveLayer, liveIcon and the related buttons.
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            liveLayer.setVisibility(View.GONE);
            emoticonLayout.setVisibility(View.GONE);
            controlContainer.setVisibility(View.GONE);
            detectIcon.setVisibility(enabled);
            liveIcon.setVisibility(enabled);
            Main.setVisibility(broadcastButton, enabled);
            gridButton2.setVisibility(enabled);
        }
        // Every mode's views are hidden first, and each branch below re-shows only its own, so a
        // new mode must make visible everything it needs. The broadcast-live views set above are
        // not reset here.
        homeLayout.setVisibility(View.GONE);
        bottomBar3.setVisibility(View.GONE);
        rotateLayout.setVisibility(View.GONE);
        secondaryRotateLayout.setVisibility(View.GONE);
        containerLayout.setVisibility(View.GONE);
        objectTrackView.setVisibility(View.GONE);
        Main.setVisibility(bottomPanel, View.GONE);
        hideToolbar();
        if (cameraMode == 0) {
            homeLayout.setVisibility(enabled);
            bottomBar3.setVisibility(enabled);
            Main.setVisibility(bottomPanel, enabled);
        } else if (cameraMode == 1) {
            rotateLayout.setVisibility(enabled);
            // When isNoVideoAreaRotation is set, the capture area keeps its current rotation. The
            // secondary layout in modes 2 and 3 is rotated either way.
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            captureButton.setVisibility(enabled);
            deleteIcon.setVisibility(enabled);
            setVisibilityById(R.id.photo_controls, enabled);
            Main.setVisibility(recordIndicator, View.GONE);
            timerText.setVisibility(View.GONE);
            modeToggle.setVisibility(View.GONE);
            secondaryRotateLayout.setVisibility(enabled);
            Main.setVisibility(captureButton2, enabled);
            if (AppConfig.getInstance().isObjectTrackingEnable()) {
                Main.setVisibility(flipButton, enabled);
                if (cameraView != null) {
                    cameraView.applyPhotoProfile();
                }
            } else {
                Main.setVisibility(flipButton, View.GONE);
            }
            if (galleryStyle.equals("PicBot")) {
                homeLayout.setVisibility(enabled);
                bottomBar3.setVisibility(enabled);
                captureButton.setVisibility(View.GONE);
                picBotIcon.setVisibility(View.GONE);
            }
        } else if (cameraMode == 2) {
            rotateLayout.setVisibility(enabled);
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            secondaryRotateLayout.setVisibility(enabled);
            secondaryRotateLayout.setRotation(screenRotation);
            captureButton.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            setVisibilityById(R.id.photo_controls, View.GONE);
            Main.setVisibility(recordIndicator, View.GONE);
            timerText.setVisibility(View.GONE);
            modeToggle.setVisibility(View.GONE);
            captureButton2.setVisibility(View.GONE);
            if (flipButton != null) {
                flipButton.setVisibility(View.GONE);
            }
            if (objectTrackView != null && objectTrackView.isTracking()) {
                objectTrackView.setVisibility(enabled);
            }
            setViewSelected(exitToggle, false);
        } else if (cameraMode == 3) {
            rotateLayout.setVisibility(enabled);
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            secondaryRotateLayout.setVisibility(enabled);
            secondaryRotateLayout.setRotation(screenRotation);
            captureButton.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            setVisibilityById(R.id.photo_controls, View.GONE);
            Main.setVisibility(recordIndicator, enabled);
            timerText.setVisibility(enabled);
            modeToggle.setVisibility(enabled);
            captureButton2.setVisibility(enabled);
            if (AppConfig.getInstance().isObjectTrackingEnable()) {
                Main.setVisibility(flipButton, enabled);
            } else {
                Main.setVisibility(flipButton, View.GONE);
            }
            if (objectTrackView != null && objectTrackView.isTracking()) {
                objectTrackView.setVisibility(enabled);
            }
        } else if (cameraMode == 4) {
            liveLayer.setVisibility(enabled);
            liveIcon.setVisibility(View.GONE);
            emoticonLayout.setVisibility(View.GONE);
            bottomBar2.setVisibility(enabled);
            effectButton.setVisibility(enabled);
            connectingIcon.setVisibility(View.GONE);
            Main.setVisibility(broadcastButton, View.GONE);
            gridButton2.setVisibility(View.GONE);
        } else if (cameraMode == 5) {
            liveLayer.setVisibility(enabled);
            homeLayout.setVisibility(View.GONE);
            emoticonLayout.setVisibility(enabled);
            if (liveStreamer != null && liveStreamer.isStreaming()) {
                // When not streaming, the badge is INVISIBLE rather than GONE, so it keeps its
                // space in the layout.
                setChildVisibility(R.id.live_badge, enabled, emoticonLayout);
            } else {
                setChildVisibility(R.id.live_badge, View.INVISIBLE, emoticonLayout);
            }
            bottomBar2.setVisibility(View.GONE);
            refreshLiveShareInfo();
        }
    }

    // ── Camera mode switching ──

    final void startCapture(int id) {
        // Ignored while already in mode 2 or 3, so a repeated request cannot start a second
        // recording over the first.
        if (cameraMode != 2 && cameraMode != 3) {
            startCaptureNow(id);
        }
    }

    private void startCaptureNow(final int mode) {
        videoController.requestDockData();
        // Mode 2 hides every capture control while the recording is being started. The switch to
        // mode 3 and the actual start come 500 ms later on uiHandler.
        setCameraMode(2);
        // onStop clears all uiHandler callbacks, so if the activity stops within these 500 ms the
        // recording never starts.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                setCameraMode(3);
                timerText.setText("00:00:00");
                if (mode == 1) {
                    if (AppConfig.getInstance().isVideoTrackingEnabled()
                            && !PreferenceStore.isChoiceVideoFaceTracking(Main.this)
                            && !PreferenceStore.isChoiceVideoObjectTracking(Main.this)) {
                        cameraView.startRecording();
                    } else {
                        cameraView.startRecordingWithProfile(mode);
                    }
                } else {
                    cameraView.startRecordingWithProfile(mode);
                }
                refreshDock();
                optionPanel.handleBack();
                isPaused = isFrontCamera();
                startTime = System.currentTimeMillis();
                getPausedDuration(Main.this);
                counter = mode;
                // timerTask re-posts itself on every run. Removing it first keeps a second start
                // from running two clock loops at once.
                uiHandler.removeCallbacks(timerTask);
                uiHandler.postDelayed(timerTask, 1000L);
                if (isVideoRecording(Main.this)) {
                    videoController.requestDockData();
                    modeToggle.setTag(Integer.valueOf(1));
                } else {
                    modeToggle.setTag(Integer.valueOf(2));
                    videoController.requestRemoteReset();
                }
                // Starts face tracking 500 ms after recording begins, but only when video tracking
                // is off or face tracking is the chosen option, and object tracking is not already
                // running. uiHandler is null after onDestroy.
                if ((!AppConfig.getInstance().isVideoTrackingEnabled()
                        || PreferenceStore.isChoiceVideoFaceTracking(Main.this))
                        && !objectTrackView.isTracking() && uiHandler != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            startTracking();
                        }
                    }, 500L);
                }
                WFApp.getInstance().dismissProgress();
            }
        }, 500L);
    }

    private void stopCapture() {
        uiHandler.removeCallbacks(timerTask);
        pauseTracking();
        hideObjectTrack();
        if (isLandscape) {
            videoController.requestRemoteData();
        }
    }

    // ── Dock button enable/disable ──

    final void disableControls() {
        // Acts only when orientationTracker exists. enableControls reverses this and detaches the
        // tracker.
        if (orientationTracker != null) {
            containerLayout.removeAllViews();
            hideToolbar();
            if (isCameraActive()) {
                pauseViews();
            }
            orientationTracker.setOrientation(screenRotation);
            orientationTracker.attach();
            setViewEnabled(backButton, false);
            setViewEnabled(flashIcon, false);
            setViewEnabled(gridButton2, false);
            setViewEnabled(faceIcon, false);
            setViewEnabled(picBotIcon, false);
            setViewEnabled(flashImage, false);
            setViewEnabled(liveIcon, false);
            setViewEnabled(exitToggle, false);
            setViewEnabled(exitButton, false);
            setViewEnabled(detectIcon, false);
            setViewEnabled(lockButton, false);
            setViewEnabled(flashButton, false);
            onDockReady();
        }
    }

    final void enableControls() {
        ThumbController tracker = this.orientationTracker;
        if (tracker != null) {
            tracker.detach();
        }
        setViewEnabled(backButton, true);
        setViewEnabled(flashIcon, true);
        setViewEnabled(gridButton2, true);
        setViewEnabled(faceIcon, true);
        setViewEnabled(picBotIcon, true);
        setViewEnabled(flashImage, true);
        setViewEnabled(liveIcon, true);
        setViewEnabled(exitToggle, true);
        setViewEnabled(exitButton, true);
        setViewEnabled(detectIcon, true);
        setViewEnabled(lockButton, true);
        setViewEnabled(flashButton, true);
        toggleDockState();
    }

    private static void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private static void setChildVisibility(int id, int visibility, View parent) {
        View view = parent.findViewById(id);
        setVisibility(view, visibility);
    }

    private void setVisibilityById(int id, int visibility) {
        View view = findViewById(id);
        setVisibility(view, visibility);
    }

    /**
     * Null-safe because onDestroy clears most view fields and findViewById may return null.
     */
    static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppConfig.getInstance().isBrightnessControlEnabled()) {
            restoreBrightness();
        }
        // Clears the dock and remote callbacks and state listeners while paused. onResume calls
        // setupListeners.
        videoController.setDockStateCallback((BleDeviceController.CommandCallback) null);
        videoController.setRemoteCallback((BleDeviceController.CommandCallback) null);
        videoController.setDockStateListener((GattClient.StateListener) null);
        videoController.setRemoteStatusListener((GattClient.StateListener) null);
        stopScan();
        stopDeviceScan();
        // The lastMode value is kept only while the face icon is selected. onResume passes
        // rotationDegrees to handleCameraCommand.
        if (faceIcon.isSelected()) {
            rotationDegrees = lastMode;
        } else {
            rotationDegrees = 0;
        }
        releaseOverlays();
        enableControls();
        if (faceView != null) {
            faceView.notifyDetector();
        }
        // A recording still running at pause time is ended here. It is cancelled if the camera is
        // busy, otherwise ended through the capture toggle.
        if (cameraView != null && cameraView.recording) {
            if (cameraBusy) {
                cancelCapture();
            } else {
                disableCaptureButton();
            }
        }
        optionPanel.hide();
        if (videoController != null) {
            videoController.cancelPendingTasks();
        }
        if (cameraController != null) {
            cameraController.pause();
        }
        reset();
        // Paired with enable() in onResume, so orientation changes are not reported while paused.
        orientationListener.disable();
        RotationHud.dismiss();
    }

    @Override
    public final void beforeExit() {
        // An active recording is ended before exit: stopped outside video mode, restarted in video
        // mode. Exposure is reset to 0 here and again in onDestroy.
        if (cameraView != null && cameraView.recording) {
            if (!cameraView.isVideoMode()) {
                cameraView.stopRecording();
            } else {
                cameraView.restartRecording();
            }
            optionPanel.handleBack();
        }
        PreferenceStore.setExposureValue(this, 0);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (cameraController != null) {
            cameraController.restart();
        }
        loadGalleryThumbnail();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops every pending post on both handlers. This also stops the clock loop and any
        // delayed capture or tracking start.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (videoController != null) {
            videoController.pauseRequests();
        }
        if (cameraView != null) {
            cameraView.disableAudio();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an active recording, then an open focus overlay, then
        // photo mode, then live mode. Any other mode closes the activity.
        if (this.cameraView.recording) {
            if (this.cameraBusy) {
                cancelCapture();
            } else {
                disableCaptureButton();
            }
        } else if (captureControl != null) {
            resetMenuState();
        } else if (cameraMode == 1) {
            setCameraMode(0);
            if (flipButton != null && flipButton.isSelected()) {
                hideObjectTrack();
            }
            if (captureButton2 != null && captureButton2.isSelected()) {
                pauseTracking();
            }
        } else {
            if (cameraMode != 5) {
                finish();
                return;
            }
            // In mode 5 the first back press only hides the control container, and a second one
            // returns to mode 0.
            if (controlContainer.getVisibility() != View.GONE) {
                Main.setVisibility(controlContainer, View.GONE);
            } else {
                setCameraMode(0);
            }
        }
    }

    // ── Lifecycle ──

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.getInstance().isBrightnessControlEnabled()) {
            saveBrightnessState();
        }
        String screenName = getString(R.string.ga_fiebot);
        if (screenName != null) {
            Analytics.getInstance().trackScreen(this, screenName);
        }
        if (cameraController != null) {
            cameraController.resume();
        }
        if (videoController != null) {
            videoController.requestDockMode();
        }
        startScan(false);
        // Without orientation detection the UI cannot follow the device, so a notice is shown and
        // the activity closes.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            AuxiliaryManager.show(this, "Can't DetectOrientation", 0, this.dialogStyle);
            finish();
        }
        loadGalleryThumbnail();
        updateRotation();
        updateRecordingIndicators();
        setupListeners();
        if (faceView != null) {
            faceView.setCameraController(DeviceModels.isDockDevice(videoController));
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setCameraController(DeviceModels.isDockDevice(videoController));
        }
        if (objectTrackView != null) {
            objectTrackView.setDataSource(DeviceModels.isDockDevice(videoController));
        }
        handleCameraCommand(rotationDegrees);
        startDeviceScan(false);
        toggleDockState();
        releaseFaceViews();
        if (cameraView != null) {
            cameraView.enableAudio();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed here and never reach the default dispatch, so they do not
        // change the system volume.
        if (VolumeKeyDispatcher.isVolumeKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoController != null) {
            videoController.disableDevices();
            videoController.enableDevices();
        }
        if (cameraView != null) {
            cameraView.disableLocation();
        }
        // stopCapture uses uiHandler, so it must run before uiHandler is set to null below.
        stopCapture();
        setContentView(new View(this));
        this.displayMetrics = null;
        this.cameraView = null;
        this.homeLayout = null;
        this.backButton = null;
        this.flashIcon = null;
        this.detectIcon = null;
        this.bottomBar3 = null;
        this.gridButton2 = null;
        this.faceIcon = null;
        this.flashImage = null;
        this.exitToggle = null;
        this.exitButton = null;
        this.containerLayout = null;
        this.rotateLayout = null;
        this.recordIndicator = null;
        this.modeToggle = null;
        this.timerText = null;
        this.secondaryRotateLayout = null;
        this.captureButton2 = null;
        this.uiHandler = null;
        this.statusText = null;
        this.faceView = null;
        this.faceSurfaceView = null;
        this.videoController = null;
        this.delayHandler = null;
        this.cameraController = null;
        this.progressDialog = null;
        this.panoramaController = null;
        this.overlayView = null;
        this.auxiliaryManager = null;
        this.confirmDialog = null;
        this.faceRecDialog = null;
        this.exitDialog = null;
        this.networkErrorDialog = null;
        this.filterPanel = null;
        this.settingsManager = null;
        this.deviceSettings = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
        PreferenceStore.setExposureValue(this, 0);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance();
        ActivityStack.getInstance().removeActivity(this);
    }

    final void updateModeIcons(int mode) {
        int faceIconRes = 0;
        int videoIconRes;
        if (mode == 664) {
            faceIconRes = WFApp.getInstance().getResourceId("drawable", "picbot_icon_face_mode_hover");
            videoIconRes = WFApp.getInstance().getResourceId("drawable", "picbot_icon_video_mode");
        } else if (mode == 665) {
            faceIconRes = WFApp.getInstance().getResourceId("drawable", "picbot_icon_face_mode");
            videoIconRes = WFApp.getInstance().getResourceId("drawable", "picbot_icon_video_mode_hover");
        } else {
            videoIconRes = 0;
        }
        // Icons change only for 664 and 665, and only when both resource lookups return a non-zero
        // id. Otherwise both keep their current images.
        if (faceIconRes != 0 && videoIconRes != 0) {
            faceIcon.setImageResource(faceIconRes);
            exitToggle.setImageResource(videoIconRes);
        }
    }

    private void disableCaptureButton() {
        toggleCapture(240, false);
    }

    // Snaps to the nearest right angle once the device has turned more than 60 degrees.
    static void handleOrientationChanged(Main main, int orientation) {
        // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies flat.
        // It leaves lastOrientation unchanged.
        if (orientation != -1) {
            int diff = Math.abs(orientation - main.lastOrientation);
            // Angle distance is measured around the circle, so 350 against 0 counts as 10 and is
            // ignored. Only a turn of more than 60 degrees moves the snapped value, so the UI does
            // not flip back and forth near a 45-degree boundary.
            if ((diff > 180 ? 360 - diff : diff) > 60) {
                // Rounds to the nearest multiple of 90 in 0..270. For example, 70 gives 115/90*90
                // = 90, 290 gives 270, and 359 gives 360 % 360 = 0.
                int snapped = (orientation + 45) / 90 * 90 % 360;
                if (snapped != main.lastOrientation) {
                    main.lastOrientation = snapped;
                    main.updateRotation();
                }
            }
        }
    }

    static void refreshItemList(Main main) {
        ItemListPanel panel = main.itemListPanel;
        // Rebuilds and refreshes the list only while the panel is showing.
        if (panel != null && panel.isShowing()) {
            main.itemListPanel.setItems(main.buildItemList());
            main.itemListPanel.refresh();
        }
    }

    static EventSource.Listener createDockEventListener(Main main) {
        return new DockEventListener(main);
    }

    static void showIspUpdateDialog(Main main, boolean force) {
        IspUpdateClickListener listener = new IspUpdateClickListener(main, force);
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.ispAlertTitle));
        builder.setMessage(main.getString(R.string.ispMsgBarDialog));
        builder.setPositiveButton(main.getString(R.string.ispUpdate), listener);
        builder.setNegativeButton(main.getString(R.string.Cancel), listener);
        builder.setCancelable(false);
        // Showing a dialog on a finishing activity can fail with a window-token error, so the
        // dialog is dropped instead. setCancelable(false) leaves the buttons as the only way to
        // close it.
        if (!main.isFinishing()) {
            builder.show();
        }
    }

    static void showIspRestartDialog(Main main) {
        IspRestartClickListener listener = new IspRestartClickListener(main);
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.ispAlertTitle));
        builder.setMessage(main.getString(R.string.ispRestartMsg));
        builder.setPositiveButton(main.getString(R.string.ispUpdate), listener);
        builder.setCancelable(false);
        if (!main.isFinishing()) {
            builder.show();
        }
    }

    static void disableCapture(Main main, int id) {
        main.toggleCapture(id, false);
    }

    static void sendCameraCommand(Main main, int command) {
        main.videoController.requestDockData();
        main.cameraController.runCommand(command, new CameraCommandCallback(main));
    }

    static void pauseRecording(Main main) {
        if (main.cameraView.isVideoMode()) {
            main.cameraView.pauseVideo();
            main.pauseStartTime = System.currentTimeMillis();
            return;
        }
        // The recorder branch runs only on API 24 or later. Older versions get the message below
        // and no pause is recorded.
        if (Build.VERSION.SDK_INT >= 24) {
            main.cameraView.pauseRecorder();
            main.pauseStartTime = System.currentTimeMillis();
            return;
        }
        main.showMessage("\u7cfb\u7edf\u7248\u672c\u592a\u4f4e\uff0c\u65e0\u6cd5\u6682\u505c", "", -1);
    }

    static void resumeRecording(Main main) {
        if (main.cameraView.isVideoMode()) {
            main.cameraView.resumeVideo();
            // pausedDuration adds up over every pause in the recording and is subtracted by
            // ElapsedTimeUpdater. It relies on pauseStartTime, set by the matching branch of
            // pauseRecording.
            main.pausedDuration += System.currentTimeMillis() - main.pauseStartTime;
            return;
        }
        // Below API 24 nothing is resumed and no pause time is added. This matches pauseRecording,
        // which never sets pauseStartTime on that path.
        if (Build.VERSION.SDK_INT >= 24) {
            main.cameraView.resumeRecorder();
            main.pausedDuration += System.currentTimeMillis() - main.pauseStartTime;
        }
    }
}
