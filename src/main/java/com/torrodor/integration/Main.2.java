package com.torrodor.integration;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.camare.GestureRecognitionShowView;
import com.torrodor.camare.LayoutAnimator;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraUtils;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.FocusOverlay;
import com.torrodor.control.GestureCaptureHelper;
import com.torrodor.control.SensorTracker;
import com.torrodor.control.ThumbController;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.FaceTrackingDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.feature.FeatureController;
import com.torrodor.gui.BubbleAnimator;
import com.torrodor.gui.OptionPanel;
import com.torrodor.gui.ViewerListAdapter;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.live.LiveItem;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.SoundPlayer;
import com.torrodor.util.StorageDirs;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.AccountSettings;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.Constants;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Main extends CustomActivity implements LifecycleListener {

    private static final class ItemHolder {
        ImageView icon;
        TextView label;
    }

    final class ConnectionInfo {
        String text;
        int startValue;
        int endValue;
    }

    private static final class IntPair {
        int width;
        int height;
    }

    private RelativeLayout controlBar;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout containerLayout;
    FrameLayout containerLayout2;
    FrameLayout bottomFrame;
    private RotateLayout cameraRotateLayout;
    RotateLayout rotateLayout;
    private RotateLayout secondaryRotateLayout;
    ImageView captureButton;
    ImageView recordIndicator;
    ImageView deleteIcon;
    ImageView modeToggle;
    ImageView captureButton2;
    TextView timerText;
    long startTime;
    TextView statusText;
    FaceView faceView;
    BleDeviceController videoController;
    CameraController cameraController;
    private ProgressDialog progressDialog;
    PanoramaCapture panoramaController;
    View picItemSecond;
    private LayoutAnimator captureHelper;
    SensorTracker cameraStatus;
    ImageView liveIcon;
    ViewGroup controlContainer;
    private View liveLayer;
    ImageView commentIcon;
    private ImageView gridButton;
    RelativeLayout bottomBar2;
    private RelativeLayout emoticonLayout;
    TextView connectingText;
    TextView counterText;
    private ImageView effectButton;
    ImageView connectingIcon;
    private ListView commentList;
    ViewerListAdapter commentAdapter;
    BubbleAnimator commentBarController;
    Handler liveHandler;
    private SoundPlayer deviceSettings;
    AuxiliaryManager auxiliaryManager;
    FaceTrackingDialog faceTrackingDialog;
    private long lastTapTime = 0L;
    CaptureController settingsManager;
    private TextView statusText2;
    private ImageView closerIcon;
    FaceSurfaceView faceSurfaceView;
    ImageLoaderWrapper imageLoader;
    int previewSize = 0;
    int flashMode = 1;
    boolean childReparented = false;
    ImageView flipButton;
    DisplayMetrics displayMetrics;
    CameraView cameraView;
    private GestureCaptureHelper gestureCaptureHelper;
    FocusOverlay captureControl;
    com.torrodor.gui.OptionPanel bottomPanelController;
    FeatureController featureController;
    private RelativeLayout bottomOverlay;
    ThumbController orientationTracker;
    Handler delayHandler = new Handler();
    ViewGroup homeLayout;
    private ImageView backButton;
    ImageView flashIcon;
    ImageView detectIcon;
    ImageView flashButton;
    ImageView betaIcon;
    private View flashMenuView;
    ViewGroup bottomBar3;
    private ImageView gridButton2;
    ImageView faceIcon;
    ImageView flashImage;
    ImageView exitToggle;
    private ImageView exitButton;
    View lockButton;
    private ImageView picBotIcon;
    private View buttonTop;
    private View buttonBottom;
    private View buttonLeft;
    private View buttonRight;
    private int lastOrientation = 0;
    private OrientationEventListener orientationListener = null;
    int dialogStyle = 0;
    private RotateLayout mainRotateLayout;
    int screenRotation = 0;
    private RotateLayout bottomRotateLayout;
    private View exposurePanel = null;
    private RelativeLayout panelLayout;
    private RotateAlertDialog filterPanel = null;
    RotateAlertDialog networkErrorDialog = null;
    RotateAlertDialog beautyPanel = null;
    int pendingRequest = 0;
    private Toast debugToast = null;
    List<LiveItem> liveEntries = new ArrayList<>();
    boolean liveReady;
    boolean liveRunning;
    boolean livePaused;
    boolean liveStopping;
    private BluetoothAdapter bluetoothAdapter;
    int modeIndex;
    private boolean isAudioEnabled = false;
    boolean isFacebookLive = false;
    boolean isYouTubeLive = false;

    /**
     * Does nothing unless a countdown is pending. It nulls countdownTask after removing it, so a
     * second run is a no-op, and it clears both waiting flags before re-enabling the add button.
     */
    private Runnable cancelGuideTask = new Runnable() {

        @Override
        public final void run() {
            if (countdownTask != null) {
                uiHandler.removeCallbacks(countdownTask);
                awaitingPrimary = false;
                awaitingSecondary = false;
                countdownTask = null;
                addPointButton.setEnabled(true);
                WFApp.getInstance().dismissProgress();
            }
        }
    };
    /**
     * Total paused time in ms. It is subtracted from the wall-clock elapsed time.
     */
    long pausedDuration = 0L;
    private long pauseStartTime = 0L;

    /**
     * Self-rescheduling clock for the record timer. Both branches post it again, so it only stops
     * when it is removed from uiHandler.
     */
    final class ElapsedTimeUpdater implements Runnable {
        TextView timeView;
        String label;
        int intervalMs;

        ElapsedTimeUpdater(TextView view, String text) {
            timeView = view;
            label = text;
            // Fixed at one second. The paused branch also uses one second, whatever this field
            // holds.
            intervalMs = 1000;
        }

        @Override
        public final void run() {
            // While a recording is paused the clock does not advance. The indicator is kept
            // visible and the check repeats each second.
            if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
                setVisibility(recordIndicator, View.VISIBLE);
                uiHandler.postDelayed(this, 1000L);
            } else {
                // Elapsed time leaves out paused time. For startTime 0, now 65000 and
                // pausedDuration 5000, elapsed is 60000 ms, shown as a duration, and the streamer
                // gets 60 seconds.
                long elapsed = System.currentTimeMillis() - startTime - pausedDuration;
                elapsedMillis = elapsed;
                String durationText = TextFormatter.formatDuration(elapsed, false);
                liveStreamer.setStartTime(elapsedMillis / 1000L);
                timeView.setText(durationText);
                uiHandler.postDelayed(this, intervalMs);
            }
        }
    }

    @Override
    protected final void initViews() {
        if (Build.VERSION.SDK_INT > 18) {
            // API 19 and above only. setFlags changes just the bits selected by the second
            // argument, which acts as the mask, so other window flags stay as they are.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, 134217728);
        }
        String taskType = getIntent().getStringExtra("Task");
        // The literal is the receiver, so a missing "Task" extra gives null here and both checks
        // just fail.
        if ("LiveFacebook".equalsIgnoreCase(taskType)) {
            isFacebookLive = true;
        } else if ("LiveYouTube".equalsIgnoreCase(taskType)) {
            isYouTubeLive = true;
        }
        // Audio is enabled only for the two live tasks.
        isAudioEnabled = isFacebookLive || isYouTubeLive;
        // Without camera permission, camera and audio are requested together. With it, only audio
        // is checked, with request code 1001. Either grant path runs checkDeviceAfterDelay later,
        // after the rest of this method has built the views.
        if (!PermissionUtils.hasPermission(this, "android.permission.CAMERA")) {
            PermissionUtils.requestPermissions(this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new PermissionUtils.GrantedCallback() {
                @Override
                public final void onGranted() {
                    checkDeviceAfterDelay();
                }
            });
        } else {
            PermissionUtils.checkPermission(this, "android.permission.RECORD_AUDIO", 1001, new PermissionUtils.GrantedCallback() {
                @Override
                public final void onGranted() {
                    checkDeviceAfterDelay();
                }
            });
        }
        // Must come before every findViewById below, or those lookups return null.
        setContentView(R.layout.main);
        childReparented = AppConfig.getInstance().isRotateAlertLinLay();
        imageLoader = new ImageLoaderWrapper();
        ActivityStack.getInstance().pushActivity(this);
        StorageDirs.init(
                Environment.getExternalStorageDirectory() + "/Fiedora",
                Constants.getCameraVideoDirPath(),
                Constants.getVideoIconDirPath(),
                Constants.getGalleryDirPath(),
                Constants.getFilesDirPath() + "ImageIcon",
                Constants.getFilesDirPath() + "Capture",
                Constants.getGalleryDirPath());
        displayMetrics = CameraUtils.getDisplayMetrics2(this);
        deviceSettings = new SoundPlayer(this);
        // Sound ids 1 and 2 are the keys later used to play these clips.
        deviceSettings.loadSound(1, R.raw.sound_primary);
        deviceSettings.loadSound(2, R.raw.sound_secondary);
        // previewSize is half the width gap between a 16:9 frame and a 1.33 (about 4:3) frame of
        // the same screen height, plus one density unit. For heightPixels 1080 and density 3.0:
        // 1080*16/9 = 1920, (int)(1080*1.33f) = 1436, (1920 - 1436) / 2 = 242, plus 3 gives 245.
        // It sets the side bar widths and the side margins of mainRotateLayout.
        previewSize = (displayMetrics.heightPixels * 16 / 9 - (int) (displayMetrics.heightPixels * 1.33f)) / 2 + (int) (displayMetrics.density * 1.0f);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // The back camera is forced only when both the gimbal product choice and the config flag
        // hold.
        cameraView.forceBackCamera = ProductPrefs.isGimbalFamilyChoice(this) && AppConfig.getInstance().isGimbalDefaultCameraFacingBack();
        cameraView.setCaptureListener(deviceSettings);
        cameraView.setRecordStateListener(new Main$25(this));
        cameraView.setFaceListener(new Main$26(this));
        cameraView.setFaceStateListener(new Main$27(this));
        cameraView.setZoomListener(new Main$28(this));
        cameraView.setFirstFrameListener(new Main$30(this));
        cameraView.setRecordListener(new Main$31(this));
        homeLayout = (ViewGroup) findViewById(R.id.home_layout);
        homeLayout.getLayoutParams().width = previewSize;
        bottomBar3 = (ViewGroup) findViewById(R.id.bottom_bar3);
        bottomBar3.getLayoutParams().width = previewSize;
        backButton = (ImageView) findViewById(R.id.back_button);
        flashIcon = (ImageView) findViewById(R.id.flash_icon);
        detectIcon = (ImageView) findViewById(R.id.detect_icon);
        flashMenuView = findViewById(R.id.flash_menu_view);
        gridButton2 = (ImageView) findViewById(R.id.grid_button2);
        faceIcon = (ImageView) findViewById(R.id.face_icon);
        picBotIcon = (ImageView) findViewById(R.id.pic_bot_icon);
        flashImage = (ImageView) findViewById(R.id.flash_image);
        exitToggle = (ImageView) findViewById(R.id.exit_toggle);
        exitButton = (ImageView) findViewById(R.id.exit_button);
        lockButton = findViewById(R.id.lock_button);
        View extraButton = findViewById(R.id.extra_button);
        flashButton = (ImageView) findViewById(R.id.flash_button);
        // betaIcon stays null when the beta option is off. The null check before its listener
        // depends on this.
        if (AppConfig.getInstance().isBetaOptionOpen()) {
            betaIcon = (ImageView) findViewById(R.id.beta_icon);
            betaIcon.setVisibility(View.VISIBLE);
        } else {
            setVisibilityById(R.id.beta_icon, View.GONE);
        }
        // liveIcon and all live-layer fields stay null when live broadcast is off. Code that
        // touches them must check for that.
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            liveIcon = (ImageView) findViewById(R.id.live_icon);
            // The icon is branded only when exactly one live type is configured. With several
            // types, or an unknown name, the layout's default image stays.
            if (AppConfig.getInstance().getLiveTypes().size() == 1) {
                if ("facebook".equalsIgnoreCase((String) AppConfig.getInstance().getLiveTypes().get(0))) {
                    liveIcon.setImageResource(R.drawable.allproj_fblive_new);
                } else if ("youtube".equalsIgnoreCase((String) AppConfig.getInstance().getLiveTypes().get(0))) {
                    liveIcon.setImageResource(R.drawable.allproj_selector_live_menu_yt);
                }
            }
        } else {
            setVisibilityById(R.id.live_container, View.GONE);
        }
        ImageView flashImageView = flashImage;
        // If the flash image sits directly in a side bar, the image itself is shown. Otherwise its
        // wrapping parent is made visible, so the whole group appears.
        View targetView = (flashImageView.getParent() == bottomBar3 || flashImage.getParent() == homeLayout)
                ? flashImageView : (ViewGroup) flashImageView.getParent();
        AppConfig.getInstance();
        setVisibility(targetView, View.VISIBLE);
        // Read the saved mode before updateFlashIcon, which draws from flashMode. The field
        // default of 1 is only a placeholder until here.
        flashMode = PrefsHelper.getFlashMode(this);
        updateFlashIcon();
        loadGalleryThumbnail();
        // One listener is shared by all top-bar buttons. Optional buttons missing from the layout
        // are skipped by the null checks.
        Main$48 clickListener = new Main$48(this);
        if (gridButton2 != null) gridButton2.setOnClickListener(clickListener);
        faceIcon.setOnClickListener(clickListener);
        if (picBotIcon != null) picBotIcon.setOnClickListener(clickListener);
        flashImage.setOnClickListener(clickListener);
        exitToggle.setOnClickListener(clickListener);
        exitButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        flashIcon.setOnClickListener(clickListener);
        if (detectIcon != null) detectIcon.setOnClickListener(clickListener);
        if (flashMenuView != null) flashMenuView.setOnClickListener(clickListener);
        if (extraButton != null) extraButton.setOnClickListener(clickListener);
        // The lock button is shown and clickable only in manual mode.
        if (lockButton != null) {
            if (AppConfig.getInstance().isManualEnable()) {
                lockButton.setVisibility(View.VISIBLE);
                lockButton.setOnClickListener(clickListener);
            } else {
                lockButton.setVisibility(View.GONE);
            }
        }
        if (flashButton != null) flashButton.setOnClickListener(clickListener);
        if (betaIcon != null) betaIcon.setOnClickListener(clickListener);
        if (liveIcon != null) liveIcon.setOnClickListener(clickListener);
        mainRotateLayout = (RotateLayout) findViewById(R.id.main_rotate_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainRotateLayout.getLayoutParams();
        // Left and right margins equal the side bar width, so the rotating panel sits between
        // homeLayout and bottomBar3 and never under them.
        layoutParams.setMargins(previewSize, 0, previewSize, 0);
        panelLayout = (RelativeLayout) mainRotateLayout.findViewById(R.id.panel_layout);
        bottomRotateLayout = (RotateLayout) findViewById(R.id.bottom_rotate_layout);
        controlBar = (RelativeLayout) bottomRotateLayout.findViewById(R.id.control_bar);
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.zoom_seek_bar);
        // Zoom starts at 0 on every launch, and the seek bar is synced to it without notifying.
        cameraView.setCurrentZoom(0);
        syncSeekBar(false);
        // gestureCaptureHelper is created only in manual mode and stays null otherwise.
        if (AppConfig.getInstance().isManualEnable()) {
            gestureCaptureHelper = new GestureCaptureHelper(this, panelLayout, cameraView);
            gestureCaptureHelper.setListener(new Main$59(this));
        }
        captureControl = new FocusOverlay(this, cameraView);
        captureControl.setListener(new Main$60(this));
        captureControl.attach();
        bottomPanelController = new OptionPanel(this, controlBar);
        containerLayout = (RelativeLayout) findViewById(R.id.container_layout);
        statusText = (TextView) findViewById(R.id.status_text);
        PrefsHelper.applyTextStyle(statusText);
        rotateLayout = (RotateLayout) findViewById(R.id.rotate_layout);
        recordIndicator = (ImageView) findViewById(R.id.record_indicator);
        timerText = (TextView) findViewById(R.id.timer_text);
        captureButton = (ImageView) findViewById(R.id.capture_button);
        captureButton.setOnClickListener(new Main$91(this));
        deleteIcon = (ImageView) findViewById(R.id.delete_icon);
        deleteIcon.setOnClickListener(new Main$92(this));
        modeToggle = (ImageView) findViewById(R.id.mode_toggle);
        modeToggle.setOnClickListener(new Main$93(this));
        secondaryRotateLayout = (RotateLayout) findViewById(R.id.secondary_rotate_layout);
        captureButton2 = (ImageView) findViewById(R.id.capture_button2);
        flipButton = (ImageView) findViewById(R.id.flip_button);
        captureButton2.setOnClickListener(new Main$95(this));
        if (flipButton != null) flipButton.setOnClickListener(new Main$96(this));

        // Rotation
        cameraRotateLayout = (RotateLayout) findViewById(R.id.camera_rotate_layout);
        // Layouts without camera_rotate_layout leave orientationTracker null.
        if (cameraRotateLayout != null) {
            orientationTracker = new ThumbController(cameraRotateLayout, false);
            orientationTracker.setListener(new Main$4(this));
        }
        bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
        containerLayout2 = (FrameLayout) findViewById(R.id.container_layout2);
        // The BLE controller must exist before setupListeners and the connection checks below.
        videoController = new BleDeviceController(this);
        setupListeners();

        // If the dock is already connected, the command is sent at once and lastTapTime records
        // when.
        if (videoController.getDockManager().connectionReady) {
            videoController.getDockManager().send(CommandBytes.commandSlot05);
            lastTapTime = System.currentTimeMillis();
        }
        if (videoController.getRemoteManager().connectionReady) {
            videoController.getRemoteManager().send(CommandBytes.commandSlot47);
        }

        // Created before the face views and TrackingManager, which all take it as their capture or
        // count listener.
        settingsManager = new CaptureController(this, deviceSettings, cameraView);
        View overlayView = LayoutInflater.from(this).inflate(R.layout.countdown_overlay, null);
        // The overlay was inflated without a parent, so its root layout params are dropped. These
        // match-parent, centered params replace them.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-1, -1);
        overlayParams.gravity = Gravity.CENTER;
        addContentView(overlayView, overlayParams);
        auxiliaryManager = AuxiliaryManager.create(this, getString(R.string.Closer));
        statusText2 = (TextView) overlayView.findViewById(R.id.countdown_text);
        PrefsHelper.applyTextStyle(statusText2);
        closerIcon = (ImageView) overlayView.findViewById(R.id.closer_icon);

        // Padding is 8% of the longer screen side, e.g. 1920 px gives 153 px on each edge.
        int maxDimension = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int padding = (int) (maxDimension * 0.08f);
        closerIcon.setPadding(padding, padding, padding, padding);

        faceView = (FaceView) findViewById(R.id.face_view);
        faceView.setCameraView(cameraView);
        faceView.setCameraController(videoController);
        faceView.setCountdownText(statusText2);
        // With the double-mode frame off, both face views get a null hint image, so closerIcon is
        // not used as a hint.
        if (AppConfig.getInstance().isDoubleModeFrameOff()) {
            faceView.setFaceIcon((ImageView) null);
        } else {
            faceView.setFaceIcon(closerIcon);
        }
        faceView.setCaptureListener(settingsManager);
        faceView.setCountdownListener(new Main$37(this));
        if (AccountSettings.useAlternateLayout()) {
            faceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.face_tracking_frame_alt, null));
        } else {
            faceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.face_tracking_frame, null));
        }
        cameraView.setFaceRectListener(new Main$38(this));
        faceView.setFaceStateCallback(new Main$40(this));
        faceView.setTrackingListener(new Main$41(this));
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.face_surface_view);
        // The surface draws above the camera preview, and the transparent format lets the preview
        // show through except where the tracking frame is drawn.
        faceSurfaceView.setZOrderOnTop(true);
        faceSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        faceSurfaceView.setCameraView(cameraView);
        faceSurfaceView.setCameraController(videoController);
        faceSurfaceView.setCountdownText(statusText2);
        if (AppConfig.getInstance().isDoubleModeFrameOff()) {
            faceSurfaceView.setHintImage((ImageView) null);
        } else {
            faceSurfaceView.setHintImage(closerIcon);
        }
        faceSurfaceView.setCountListener(settingsManager);
        faceSurfaceView.setStateListener(new Main$42(this));
        if (AccountSettings.useAlternateLayout()) {
            faceSurfaceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.surface_tracking_frame_alt, null));
        } else {
            int layoutId = WFApp.getInstance().getResourceId("layout", "gw_swfacetracking_frame");
            // The overlay is set only when the named layout resolves to a positive id. Otherwise
            // the view keeps no overlay.
            if (layoutId > 0) {
                faceSurfaceView.setOverlayView(LayoutInflater.from(this).inflate(layoutId, null));
            }
        }
        cameraView.setPanoramaListener(new Main$43(this));
        cameraView.setPreviewSizeListener(new Main$44(this));
        faceSurfaceView.setTrackingListener(new Main$45(this));
        // Needs the BLE controller and both face views, so it must follow their setup above.
        cameraController = new CameraController(this, videoController, cameraView, faceView, faceSurfaceView);
        cameraController.setListener(new Main$46(this));
        panoramaController = new PanoramaCapture(this, cameraView, videoController);
        // The panorama enabled state is changed only for the gimbal family. Other products keep
        // the controller's own default.
        if (ProductPrefs.isGimbalFamilyChoice(this)) {
            panoramaController.setEnabled(AppConfig.getInstance().isGimbalPanoramaRecoverCameraFacing());
        }
        panoramaController.setCallback(new Main$47(this));
        initTrackViews();
        GestureRecognitionShowView gestureView = (GestureRecognitionShowView) findViewById(R.id.gesture_view);
        TrackingManager.getInstance().setup(this, cameraView, statusText2, settingsManager);
        TrackingManager.getInstance().setGestureView(gestureView);
        // The crop edge views, captureHelper and cameraStatus exist only with photo scale enabled
        // and stay null otherwise.
        if (AppConfig.getInstance().isEnablePhotoScale()) {
            buttonTop = findViewById(R.id.button_top);
            buttonBottom = findViewById(R.id.button_bottom);
            buttonLeft = findViewById(R.id.button_left);
            buttonRight = findViewById(R.id.button_right);
            captureHelper = new LayoutAnimator(this);
            captureHelper.setViews(buttonTop, buttonBottom, buttonLeft, buttonRight);
            captureHelper.setCameraView(cameraView);
            captureHelper.applyRatio("default");
            cameraStatus = new SensorTracker(this, panelLayout);
            cameraStatus.setAnimator(captureHelper);
            cameraStatus.start();
        }
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            // Inflated with attachToRoot false so controlBar's params apply, then added by hand.
            // It stays hidden until live starts.
            liveLayer = LayoutInflater.from(this).inflate(R.layout.live_layer, controlBar, false);
            controlBar.addView(liveLayer);
            liveLayer.setVisibility(View.GONE);
            bottomBar2 = (RelativeLayout) liveLayer.findViewById(R.id.bottom_bar2);
            emoticonLayout = (RelativeLayout) liveLayer.findViewById(R.id.emoticon_layout);
            connectingText = (TextView) bottomBar2.findViewById(R.id.connecting_text);
            counterText = (TextView) bottomBar2.findViewById(R.id.counter_text);
            effectButton = (ImageView) bottomBar2.findViewById(R.id.effect_button);
            connectingIcon = (ImageView) bottomBar2.findViewById(R.id.connecting_icon);
            commentIcon = (ImageView) bottomBar2.findViewById(R.id.comment_icon);
            View liveOption = bottomBar2.findViewById(R.id.live_option);
            gridButton = (ImageView) bottomBar2.findViewById(R.id.grid_button);
            commentList = (ListView) bottomBar2.findViewById(R.id.comment_list);
            commentAdapter = new ViewerListAdapter(this);
            commentList.setAdapter(commentAdapter);
            bottomOverlay = (RelativeLayout) bottomBar2.findViewById(R.id.bottom_overlay);
            commentBarController = new BubbleAnimator(this, bottomOverlay);
            View emoticonOne = emoticonLayout.findViewById(R.id.emoticon_one);
            View emoticonTwo = emoticonLayout.findViewById(R.id.emoticon_two);
            ViewGroup emoticonGroup = (ViewGroup) emoticonLayout.findViewById(R.id.emoticon_group);
            controlContainer = (ViewGroup) emoticonLayout.findViewById(R.id.control_container);
            controlContainer.setOnTouchListener(new Main$97(this));
            Main$98 emoticonClick = new Main$98(this);
            effectButton.setOnClickListener(emoticonClick);
            connectingIcon.setOnClickListener(emoticonClick);
            emoticonTwo.setOnClickListener(emoticonClick);
            emoticonOne.setOnClickListener(emoticonClick);
            commentIcon.setOnClickListener(emoticonClick);
            liveOption.setOnClickListener(emoticonClick);
            gridButton.setOnClickListener(emoticonClick);
            emoticonGroup.setOnClickListener(emoticonClick);
            liveHandler = new Main$62(this);
            // Reaction name to drawable. The keys are the names the bubble animator is given to
            // look up.
            HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
            drawables.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
            drawables.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
            drawables.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
            drawables.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
            drawables.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
            drawables.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
            commentBarController.setDrawables(drawables);
            // Each bubble is 40 dp square, converted to pixels for this screen.
            commentBarController.setItemSize(CommonUtils.dpToPx(this, 40.0f), CommonUtils.dpToPx(this, 40.0f));
        }
        // Every orientation change goes both to the layout rotation and to the camera, so saved
        // media orientation follows the device.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public final void onOrientationChanged(int orientation) {
                applyOrientation(Main.this, orientation);
                cameraView.setDeviceOrientation(orientation);
            }
        };
        DeviceInfo.saveDeviceInfo(this);
        // The toast is built once and reused, so repeated shows do not stack new toasts.
        if (debugToast == null) {
            debugToast = Toast.makeText(this, getString(R.string.infrared_debug_close), Toast.LENGTH_LONG);
        }
        PreferenceStore.defaultChoiceVideoFaceTracking = AppConfig.getInstance().isVideoFaceTrackingDefault();
        // A configured default mode of 1 switches mode at start and marks the request as pending.
        if (AppConfig.getInstance().getDefMode() == 1) {
            selectCameraMode(1);
            pendingRequest = 1;
            updateModeIcons(665);
        }
    }

}
