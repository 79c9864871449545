/*
 * Runs the camera screen for a Bluetooth stick or dock: a 4:3 preview between two side panels,
 * photo and video capture, and face-tracking modes. initViews builds every view and controller in
 * a set order and registers the dock listeners. Remote button presses arrive as numeric flags in
 * the dock callback and are turned into the same actions as the on-screen buttons. Low-energy
 * scans reconnect a matching device whenever the dock is not connected. Shared fields such as
 * shootMode, startTime, uiRotation, orientationApplied and pendingAction tie the recording,
 * rotation and face-tracking paths together. onResume starts the orientation listener and the
 * scans, and onPause stops them and any recording.
 */
package com.torrodor.stick;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.analytics.GaReporter;
import com.torrodor.analytics.ActivityNavigator;
import com.torrodor.analytics.VolumeKeyDispatcher;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.camera.CameraKeyController;
import com.torrodor.camera.CameraUtils;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.StickFaceSurfaceView;
import com.torrodor.camera.StickFaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.CameraCallback;
import com.torrodor.control.CameraPanelBuilder;
import com.torrodor.control.OptionPanel;
import com.torrodor.control.ThumbController;
import com.torrodor.device.Connect;
import com.torrodor.device.DeviceConnector;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.FaceRotateDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.gesture.GestureTouchListener;
import com.torrodor.gesture.SwipeGestureListener;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.ui.TextHelper;
import com.torrodor.integration.Setting;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.SoundPlayer;
import com.torrodor.util.StorageDirs;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.common.util.ResourceUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * beforeExit, onUserLeave and scheduleTrim implement LifecycleListener. Only beforeExit does work:
 * it resets the stored exposure value to 0.
 */
public class Main extends CustomActivity implements LifecycleListener {
    /**
     * onRequestPermissionsResult acts only on this request code. It opens the camera when CAMERA
     * is granted and otherwise finishes the activity.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;

    /**
     * Countdown length in seconds before a capture. The delay button steps it through
     * stickTimerSecList, and 0 shows the "off" icon. updateTimerIcon passes the value on to
     * faceTracker and both face views.
     */
    int stickTimerSec = 0;
    List<Integer> stickTimerSecList;
    /**
     * Flash mode as used by updateFlashIcon and cycleFlashMode: 1 auto, 2 on, 3 off. It is read
     * from preferences in initViews.
     */
    int flashMode = 1;
    // UI
    CameraView cameraView;
    /**
     * The counter-rotation applied to icons and overlays, always (360 - displayRotation) % 360.
     * For example, displayRotation 90 gives 270.
     */
    int uiRotation = 0;

    ImageView modeButton;
    ImageView faceTrackButton;
    TextView timerText;
    TextView statusText;
    /**
     * Main-thread handler for scans, tips, zoom and menu updates. onStop clears its whole queue
     * and onDestroy nulls it, which is why background paths check it for null before posting.
     */
    Handler handler = new Handler();
    ImageView soundButton;
    ImageView stickButton;
    LinearLayout leftPanel;
    ImageView delayButton;
    ImageView galleryButton;
    boolean recordingFrontCamera;
    /**
     * Pending preference write for the flash mode. Each flash tap replaces it, so only the last
     * mode within 2 s is stored.
     */
    Runnable flashSaveTask;
    Runnable countdownReportRunnable;
    FrameLayout panelFrame;
    StickFaceView stickFaceView;
    private ImageView recordDot;
    StickFaceSurfaceView faceSurfaceView;
    CameraKeyController faceTracker;
    /**
     * Non-null while the "face tracking not supported" dialog is up. showFaceNotSupportedDialog
     * skips creating a second one while it is set.
     */
    RotateAlertDialog faceDialog = null;
    private RotateAlertDialog rotationDialog = null;
    /**
     * 1 means photo mode and any other value means video mode. toggleShootMode flips between 1 and
     * 2.
     */
    int shootMode = 1;
    private BluetoothDeviceScanner bleScanner;
    /**
     * Carries only the recording timer runnables. stopVideoRecording calls
     * removeCallbacksAndMessages(null) on it, so anything else posted here would be dropped at
     * that point too.
     */
    Handler uiHandler = new Handler();
    /**
     * Recording start time in ms. It is null until 1 s after recording begins and null again after
     * a stop. stopVideoRecording refuses to stop until more than 2000 ms have passed since this
     * value.
     */
    Long startTime;
    long elapsedTime;

    // Panel
    private LinearLayout cameraPanel;

    private ThumbController thumbController;
    FrameLayout deviceFrame;

    // Alert Dialogs
    private FaceRotateDialog tipView;
    /**
     * Created on the first failed orientation check in runWhenOriented. After that it is only
     * hidden, never recreated.
     */
    private RotateAlertDialog orientationTipDialog;

    RotateLayout timerLayout;
    /**
     * The dock connection taken from stickManager. The state listener refreshes it on every state
     * change, and null means no stick is known.
     */
    GattClient currentStick;

    LinearLayout faceMenuLayout;
    DeviceConnector deviceConnector;
    OptionPanel optionPanel;

    private VerticalSeekBar zoomBar;
    /**
     * Time of the last accepted LE scan hit. Together with scanIntervalMs (1000 ms), it lets at
     * most one connection attempt through per second.
     */
    long lastScanTime;
    BleDeviceController stickManager;

    ImageView flashButton;

    CaptureController captureController;

    private int deviceRotation = 0;
    ImageView extraButton;
    ImageView extraButton2;
    ImageView videoModeButton;
    ImageView shutterButton;
    private TextView tipText;
    ViewGroup controlsContainer;
    private ImageView coverImage;

    ImageView photoModeButton;
    ImageView settingButton;
    boolean muted = false;
    /**
     * Guards mBluetoothAdapter and mLeScanCallback. startBleScan, stopBleScan and the delayed stop
     * runnable all touch them.
     */
    private final Object scanLock = new Object();
    /**
     * Non-null only from the start of an LE scan until stopBleScan runs. startBleScan uses null
     * here as its "no scan running" test.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private SoundPlayer soundPlayer;
    /**
     * Width of each side panel. mThumbLayoutSize holds the same value and is used to size gallery
     * thumbnails.
     */
    private int leftPanelWidth = 0;
    private int mThumbLayoutSize = 0;
    DisplayMetrics defDisplayMetrics;

    ImageLoaderWrapper imageLoader;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Ends the LE scan. startBleScan posts it 3500 ms after the scan starts, replacing any earlier
     * post.
     */
    private Runnable mStopLeScanRunnable = new Runnable() {
        @Override
        public final void run() {
            if (mBluetoothAdapter != null) {
                stopBleScan();
            }
        }
    };

    private OrientationEventListener orientationListener = null;
    int displayRotation = 0;
    long scanIntervalMs = 1000L;
    /**
     * Ends the device-connector scan. scanDevices posts it 3500 ms after each start.
     */
    private Runnable stopDeviceScanTask = new Runnable() {
        @Override
        public final void run() {
            stopDeviceScan();
        }
    };
    /**
     * Posted 1500 ms after initViews. If the dock is already connected, it prepares face mode and
     * opens the face menu unless the face button is already selected.
     */
    private Runnable autoStartTask = new Runnable() {
        @Override
        public final void run() {
            if (stickManager.getDockManager().connected) {
                prepareFaceMode();
                if (faceTrackButton != null && !faceTrackButton.isSelected()) {
                    toggleFaceMenu();
                }
            }
        }
    };

    Runnable hideMenuTask;
    /**
     * Time of the last zoom-bar activity. The hide thread keeps the bar visible until 3000 ms have
     * passed since this value.
     */
    private long lastZoomTouch;
    /**
     * Non-null while a hide thread runs, so showZoomBar starts at most one thread at a time.
     */
    private Thread zoomHideThread;
    private Toast toast;

    // Seek Bar Change Listener
    private SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (cameraView.zoomSupported) {
                showZoomBar();
                // Skips the parameter write when the slider already matches the camera zoom.
                if (progress != cameraView.getZoom()) {
                    cameraView.setCurrentZoom(progress);
                    Camera.Parameters param = cameraView.camera.getParameters();
                    param.setZoom(progress);
                    cameraView.camera.setParameters(param);
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Time of the last face-menu activity. The menu hide thread waits until 5000 ms have passed
     * since this value.
     */
    private long lastMenuTouch;
    private Thread menuHideThread;

    /**
     * Runs every second while recording. It updates the HH:mm:ss label and toggles the red dot,
     * then reposts itself on uiHandler until stopVideoRecording clears that handler.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public final void run() {
            Long spentTime = System.currentTimeMillis() - startTime;
            elapsedTime = spentTime;
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            // SimpleDateFormat prints local time, so the zone's raw offset is subtracted first.
            // The elapsed milliseconds then print as a duration: 65000 ms shows 00:01:05.
            Long timeInMilliseconds = spentTime - TimeZone.getDefault().getRawOffset();
            String hms = formatter.format(new Date(timeInMilliseconds.longValue()));
            timerText.setText(hms);
            // blink the record dot
            if (recordDot.getVisibility() == View.VISIBLE) {
                recordDot.setVisibility(View.INVISIBLE);
            } else {
                recordDot.setVisibility(View.VISIBLE);
            }
            uiHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * True after applyStickOrientation succeeds for the current stickType. runWhenOriented resets
     * it to false when the stick type changes.
     */
    private boolean orientationApplied = false;
    /**
     * Stick type from the last runWhenOriented call. 0 means no stick, 2 means a stick labelled
     * "Stick-RobotS", and 1 means any other stick.
     */
    private int stickType = 0;

    /**
     * Action held back because the screen orientation did not suit the stick. updateRotation runs
     * it once computeFaceAngle succeeds, and a disconnect discards it.
     */
    private Runnable pendingAction;

    /**
     * Reapplies the full-screen immersive flags every time the window regains focus.
     * IMMERSIVE_STICKY needs API 19 (KITKAT), hence the version check.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // go full screen mode
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Builds the whole screen. Order matters: cameraView exists before CaptureController and the
     * face views, stickManager before the face views and faceTracker, and faceTracker before the
     * final updateTimerIcon so it receives the countdown length. updateStickState also registers
     * the dock listeners through initListeners.
     */
    @Override
    protected final void initViews() {
        // Request runtime permission for camera access
        if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            // Without camera permission, camera and audio are requested together. The granted
            // callback does nothing; with camera already allowed, only audio is requested if it is
            // still missing.
            PermissionUtils.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    new PermissionUtils.GrantedCallback() {
                        @Override
                        public final void onGranted() {
                        }
                    });
        } else {
            PermissionUtils.requestPermissionIfNeeded(this, Manifest.permission.RECORD_AUDIO);
        }

        setContentView(R.layout.stick_main);
        StorageDirs.initDefault();
        imageLoader = new ImageLoaderWrapper();
        ActivityStack.getInstance();
        ActivityStack.pushActivity(this);
        StorageDirs.init(Environment.getExternalStorageDirectory() + "/Fiedora", FileStorage.getAppVideoDirPath(),
                FileStorage.getAppVideoIconDirPath(), FileStorage.getAppImageDirPath(),
                FileStorage.getFilesDirPath() + "ImageIcon", FileStorage.getFilesDirPath() + "Capture",
                FileStorage.getAppImageDirPath());

        AppConfig.getInstance();
        // 拍照延迟
        stickTimerSecList = AppConfig.getStickTimerSecList();
        defDisplayMetrics = CameraUtils.getDisplayMetrics2(this);
        // set sound resources
        soundPlayer = new SoundPlayer(this);
        soundPlayer.loadSound(1, R.raw.sound_primary);
        soundPlayer.loadSound(2, R.raw.sound_secondary);

        // width of the side panels beside the 4:3 preview
        mThumbLayoutSize = leftPanelWidth = (defDisplayMetrics.heightPixels * 16 / 9
                - (int) (defDisplayMetrics.heightPixels * 1.33F)) / 2;
        cameraView = (CameraView) findViewById(R.id.camera_view);
        cameraView.setShutterSoundPlayer(soundPlayer);
        cameraView.setCaptureListener(new MainCaptureListener(this));

        leftPanel = (LinearLayout) findViewById(R.id.left_panel);
        leftPanel.getLayoutParams().width = leftPanelWidth;
        stickButton = (ImageView) findViewById(R.id.stick_button);
        soundButton = (ImageView) findViewById(R.id.sound_button);
        delayButton = (ImageView) findViewById(R.id.timer_button);
        settingButton = (ImageView) findViewById(R.id.setting_button);
        flashButton = (ImageView) findViewById(R.id.flash_button);

        // A selected sound button means the shutter sound is on, which is the inverse of the
        // stored muted flag.
        muted = PreferenceStore.isShutterMuted(this);
        if (soundButton != null) {
            soundButton.setSelected(!muted);
        }
        flashMode = PrefsHelper.getFlashMode(this);
        updateFlashIcon();
        // One listener serves the left-panel buttons, telling them apart by object identity.
        View.OnClickListener leftPanelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == stickButton) {
                    openDevicePanel();
                } else if (view == soundButton) {
                    toggleShutterSound();
                } else if (view == delayButton) {
                    // indexOf returns -1 for a value not in the list, so (−1 + 1) % size falls
                    // back to the first entry. With list [0, 3, 5, 10] and current value 10, the
                    // index 3 becomes (3 + 1) % 4 = 0, so the timer wraps to 0.
                    int index = stickTimerSecList.indexOf(stickTimerSec);
                    stickTimerSec = stickTimerSecList.get((index + 1) % stickTimerSecList.size());
                    updateTimerIcon();
                } else if (view == settingButton) {
                    openSettings();
                } else if (view == flashButton) {
                    cycleFlashMode();
                }
            }
        };
        stickButton.setOnClickListener(leftPanelListener);
        if (soundButton != null) {
            soundButton.setOnClickListener(leftPanelListener);
        }
        delayButton.setOnClickListener(leftPanelListener);
        settingButton.setOnClickListener(leftPanelListener);
        flashButton.setOnClickListener(leftPanelListener);

        extraButton = (ImageView) findViewById(R.id.extra_button);
        if (extraButton != null) {
            extraButton.setOnClickListener(leftPanelListener);
        }
        extraButton2 = (ImageView) findViewById(R.id.extra_button2);
        if (extraButton2 != null) {
            extraButton2.setOnClickListener(leftPanelListener);
        }

        // Get the right panel
        cameraPanel = (LinearLayout) findViewById(R.id.right_panel);
        cameraPanel.getLayoutParams().width = mThumbLayoutSize;

        faceTrackButton = (ImageView) findViewById(R.id.face_track_button);
        faceTrackButton.setVisibility(View.VISIBLE);

        photoModeButton = (ImageView) findViewById(R.id.photo_mode_button);
        videoModeButton = (ImageView) findViewById(R.id.video_mode_button);
        shutterButton = (ImageView) findViewById(R.id.shutter_button);
        galleryButton = (ImageView) findViewById(R.id.gallery_button);
        photoModeButton.setSelected(true);
        videoModeButton.setSelected(false);
        shutterButton.setImageResource(R.drawable.allproj_magicwand_take);
        // load last thumbnail from media storage
        loadLastThumbnail();

        // One listener serves the right-panel buttons. Face mode is prepared only when the face
        // button turns on, and the shutter takes a photo or starts or stops recording according to
        // shootMode.
        View.OnClickListener rightPanelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == faceTrackButton) {
                    if (!faceTrackButton.isSelected()) {
                        prepareFaceMode();
                    }
                    toggleFaceMenu();
                } else if (view == shutterButton) {
                    if (shootMode == 1) {
                        cameraView.takePhoto();
                    } else if (cameraView.recording) {
                        stopVideoRecording();
                    } else {
                        startVideoRecording();
                    }
                } else if (view == galleryButton) {
                    openGallery();
                } else if (view == photoModeButton || view == videoModeButton) {
                    // A mode button toggles the mode only when it is not the active one. Tapping
                    // video while shootMode is 1 gives false != true, so it toggles; tapping photo
                    // in the same state gives true != true, so nothing happens.
                    if ((view == photoModeButton) != (shootMode == 1)) {
                        toggleShootMode();
                    }
                }
            }
        };
        faceTrackButton.setOnClickListener(rightPanelListener);
        shutterButton.setOnClickListener(rightPanelListener);
        galleryButton.setOnClickListener(rightPanelListener);
        photoModeButton.setOnClickListener(rightPanelListener);
        videoModeButton.setOnClickListener(rightPanelListener);

        /*------- Set Zoom Bar --------- */
        zoomBar = (VerticalSeekBar) findViewById(R.id.zoom_bar);
        if (zoomBar != null) {
            // The camera may not report a max zoom yet at this point. initZoomBar below polls
            // until it does.
            zoomBar.setMax(cameraView.getMaxZoom());
        }
        cameraView.setCurrentZoom(0); // reset camera to no zoom
        initZoomBar();

        /*---------Set the face menu buttons layout --------*/
        faceMenuLayout = (LinearLayout) findViewById(R.id.face_menu_layout);
        // Same side-panel width as above plus 1 dp, taken from density × 1.
        faceMenuLayout.getLayoutParams().width = (defDisplayMetrics.heightPixels * 16 / 9
                - (int) (defDisplayMetrics.heightPixels * 1.33F)) / 2 + (int) (defDisplayMetrics.density * 1.0F);

        controlsContainer = (ViewGroup) findViewById(R.id.controls_container);
        statusText = (TextView) findViewById(R.id.status_text);

        /*----- Initialize the device controller ------*/
        stickManager = new BleDeviceController(this);
        currentStick = stickManager.getDockManager();
        // Sets the stick button state and registers the dock callbacks. If the dock is already
        // connected, it then sends commandSlot05 to it.
        updateStickState();
        if (currentStick != null && currentStick.connected) {
            currentStick.writeCommand(CommandBytes.commandSlot05);
        }
        // Controller for capturing photos and video recording
        captureController = new CaptureController(this, soundPlayer, cameraView);

        // Full-screen overlay added on top of the content. It holds the countdown tip text and the
        // cover image used by the face views.
        View v = LayoutInflater.from(this).inflate(R.layout.stick_cover, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addContentView(v, params);

        /*--------- Set Camera's Cover Layers ----------------*/
        tipText = (TextView) v.findViewById(R.id.tip_text);
        PrefsHelper.applyTextStyle(tipText);
        coverImage = (ImageView) v.findViewById(R.id.cover_image);
        // Padding is 8% of the longer screen side. For 1920 × 1080 that is 153 px on each edge of
        // the cover image.
        int targetWidth = defDisplayMetrics.widthPixels > defDisplayMetrics.heightPixels
                ? defDisplayMetrics.widthPixels : defDisplayMetrics.heightPixels;
        int frameWidth = (int) (targetWidth * 0.08F);
        coverImage.setPadding(frameWidth, frameWidth, frameWidth, frameWidth);

        stickFaceView = (StickFaceView) findViewById(R.id.stick_face_view);
        stickFaceView.setListener(captureController);
        stickFaceView.setCameraView(cameraView);
        stickFaceView.setCameraHost(stickManager);
        stickFaceView.setCountdownText(tipText);

        AppConfig.getInstance();
        // When the double-mode frame is switched off in config, the face view gets no hint image.
        if (AppConfig.isDoubleModeFrameOff()) {
            stickFaceView.setHintImage(null);
        } else {
            stickFaceView.setHintImage(coverImage);
        }
        stickFaceView.setActionCallback(new MainFaceViewFocusCallback(this));
        if (Preferences.isLateBeautyEnabled()) {
            stickFaceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.stick_face_frame_alt, null));
        } else {
            stickFaceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.stick_face_frame, null));
        }
        cameraView.setFaceListener(new MainFaceListener(this));

        // Drawn above the camera preview with a translucent pixel format, so the face overlay
        // shows over the preview instead of being hidden behind it.
        faceSurfaceView = (StickFaceSurfaceView) findViewById(R.id.face_surface_view);
        faceSurfaceView.setZOrderOnTop(true);
        faceSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        faceSurfaceView.setCameraView(cameraView);
        faceSurfaceView.setCameraController(stickManager);
        faceSurfaceView.setCountdownText(tipText);

        AppConfig.getInstance();
        if (AppConfig.isDoubleModeFrameOff()) {
            faceSurfaceView.setCountdownIcon(null);
        } else {
            faceSurfaceView.setCountdownIcon(coverImage);
        }
        faceSurfaceView.setCallback(captureController);
        faceSurfaceView.setFaceListener(new MainSurfaceFocusCallback(this));

        if (Preferences.isLateBeautyEnabled()) {
            faceSurfaceView.setOverlayView(
                    LayoutInflater.from(this).inflate(R.layout.surface_face_frame_alt, null));
        } else {
            // The layout is looked up by name at runtime. It is inflated only when the lookup
            // returns a positive id; otherwise no overlay is set.
            int beautyView = WFApp.getInstance().getResourceId("layout", "gw_swfacetracking_frame");
            if (beautyView > 0) {
                faceSurfaceView.setOverlayView(LayoutInflater.from(this).inflate(beautyView, null));
            }
        }

        cameraView.setFaceStateListener(new MainFaceStateListener(this));

        cameraView.setZoomListener(new CameraView.ZoomListener() {
            @Override
            public void onZoomChanged() {
                updateZoomBar();
            }
        });

        // Couples the dock, the camera and both face views. This is the object that holds which
        // face-mode keys are pressed.
        faceTracker = new CameraKeyController(stickManager, cameraView, stickFaceView, faceSurfaceView);
        faceTracker.setStateListener(new MainKeyStateListener(this));

        // Delayed so the dock connection and camera have time to come up before the auto start
        // checks them.
        handler.postDelayed(autoStartTask, 1500L);

        /*--------- Set timer ---------*/
        timerLayout = (RotateLayout) findViewById(R.id.timer_layout);
        recordDot = (ImageView) findViewById(R.id.record_dot);
        timerText = (TextView) findViewById(R.id.timer_text);

        modeButton = (ImageView) findViewById(R.id.mode_button);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                toggleFaceTrack();
            }
        });
        RotateLayout thumbLayout = (RotateLayout) findViewById(R.id.thumb_layout);
        if (thumbLayout != null) {
            thumbController = new ThumbController(thumbLayout, true);
            thumbController.setListener(new MainThumbControlListener(this));
        }
        panelFrame = (FrameLayout) findViewById(R.id.panel_frame);
        deviceFrame = (FrameLayout) findViewById(R.id.device_frame);
        // For swipe gestures
        SwipeGestureListener gestureListener = new SwipeGestureListener();
        gestureListener.setListener(new MainSwipeListener(this));
        GestureDetector detector = new GestureDetector(gestureListener);
        GestureTouchListener touchListener = new GestureTouchListener(detector);
        cameraView.setOnTouchListener(touchListener);

        AppConfig.getInstance();
        // A stored timer value that is not in the list falls back to the first non-zero entry. For
        // list [0, 3, 10] and a stored 7, the value becomes 3. When the first entry is 0, the list
        // needs at least two entries.
        stickTimerSec = PreferenceStore.getTimerSecNew(this, AppConfig.getStickTimerSecDef());
        if (!stickTimerSecList.contains(stickTimerSec)) {
            if (stickTimerSecList.get(0).intValue() == 0) {
                stickTimerSec = stickTimerSecList.get(1).intValue();
            } else {
                stickTimerSec = stickTimerSecList.get(0).intValue();
            }
        }
        updateTimerIcon();

        tipView = new FaceRotateDialog(this, R.layout.tip_dialog);

        // Feeds raw sensor angles both to the rotation logic and to cameraView. It is enabled in
        // onResume and disabled in onPause.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChange(orientation);
                cameraView.setDeviceOrientation(orientation);
            }
        };
        com.torrodor.device2.DeviceInfo.saveDeviceInfo(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                cameraView.openCamera();
                return;
            }
            finish();
        }
    }

    /**
     * Combines the snapped sensor angle with the display rotation, then turns every rotating view,
     * dialog and overlay to match. For deviceRotation 90 and display ROTATION_0, displayRotation
     * is 90 and uiRotation is 270. Dialogs and the timer take displayRotation, while plain views
     * take uiRotation.
     */
    private void updateRotation() {
        int screenRotation;
        int displayRot = getWindowManager().getDefaultDisplay().getRotation();
        switch (displayRot) {
            case Surface.ROTATION_90: screenRotation = 90; break;
            case Surface.ROTATION_180: screenRotation = 180; break;
            case Surface.ROTATION_270: screenRotation = 270; break;
            default: screenRotation = 0; break;
        }

        displayRotation = (deviceRotation + screenRotation) % 360;
        uiRotation = (360 - displayRotation) % 360;
        new StringBuilder("ui_rotation:").append(uiRotation);
        if (statusText != null) {
            statusText.setRotation(uiRotation);
        }
        if (faceDialog != null) {
            faceDialog.rotate(displayRotation);
        }
        if (rotationDialog != null) {
            rotationDialog.rotate(displayRotation);
        }
        if (stickFaceView != null) {
            stickFaceView.setDisplayRotation(uiRotation);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setDisplayRotation(uiRotation);
        }
        if (thumbController != null) {
            thumbController.setRotation(displayRotation);
        }
        rotateViewById(R.id.stick_button);
        rotateViewById(R.id.sound_button);
        rotateViewById(R.id.timer_button);
        rotateViewById(R.id.setting_button);
        rotateViewById(R.id.flash_button);
        rotateViewById(R.id.face_track_button);
        rotateViewById(R.id.photo_mode_button);
        rotateViewById(R.id.shutter_button);
        rotateViewById(R.id.video_mode_button);
        rotateViewById(R.id.gallery_button);
        if (timerLayout != null) {
            timerLayout.setAngle(displayRotation);
        }
        if (tipView != null) {
            tipView.rotate(displayRotation);
        }
        // The face-menu items are turned here only while the menu is open for face tracking.
        // showFaceMenuItems sets their rotation itself when it inflates them.
        if (faceMenuLayout.getTag() != null && faceMenuLayout.getTag().equals("FaceTracking")
                && faceMenuLayout.getVisibility() == View.VISIBLE) {
            rotateViewById(R.id.face_mode_single);
            rotateViewById(R.id.face_mode_double);
            rotateViewById(R.id.face_mode_multi);
            rotateViewById(R.id.face_mode_move);
        }
        // Retries an action deferred by runWhenOriented. If the angle still does not suit the
        // stick, computeFaceAngle throws, and the action stays pending for the next rotation.
        if (!orientationApplied && pendingAction != null) {
            try {
                applyStickOrientation(computeFaceAngle(uiRotation));
                handler.post(pendingAction);
                pendingAction = null;
                if (orientationTipDialog != null) {
                    orientationTipDialog.hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (deviceConnector != null) {
            deviceConnector.setRotation(uiRotation);
        }
        if (optionPanel != null) {
            optionPanel.rotateButton(uiRotation);
        }
        int rotation = uiRotation;
        // Tells a connected stick whether the UI is upright or upside down (0 or 180 sends 1) or
        // sideways (90 or 270 sends 0).
        if (currentStick != null && currentStick.connected) {
            if (rotation == 0 || rotation == 180) {
                currentStick.sendFlagCommand(1);
            } else if (rotation == 90 || rotation == 270) {
                currentStick.sendFlagCommand(0);
            }
        }
    }

    /**
     * Ids missing from the current layout are ignored.
     */
    private void rotateViewById(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setRotation(uiRotation);
        }
    }

    /**
     * Runs on every updateStickState call with a non-null stick, so onRestart registers both dock
     * listeners again.
     */
    private void initListeners() {
        stickManager.setDockCallback(new BleDeviceController.CommandCallback() {
            // Written by the command callback and read by the zoom repeat threads. volatile makes
            // a release (810) visible to the loops.
            volatile boolean zoomInHeld;
            volatile boolean zoomOutHeld;

            @Override
            public void onCommand(int flag, byte[] data) {
                if (cameraView == null) {
                    return;
                }
                // Flags 806 to 809 carry their own press comments. 801 to 803 are ignored, and
                // every handled flag except 800 and 810 first re-enables the controls.
                switch (flag) {
                    case 800:
                        updateStickState();
                        // On 800 the stick state is refreshed and an LE scan is restarted. A
                        // connector that is present also forgets its dock address and scans again.
                        startBleScan(true);
                        if (deviceConnector != null) {
                            deviceConnector.setDockAddress(null);
                            deviceConnector.reconnect();
                            scanDevices();
                        }
                        break;
                    case 804:
                        // enableControls sets the buttons enabled again and detaches the thumb
                        // layout before the remote action. The picture and the stop are handed to
                        // the UI thread.
                        if (cameraView.recording) {
                            stopRecordingOnUiThread();
                        } else {
                            enableControls();
                            takePictureOnUiThread();
                        }
                        GaReporter.getInstance();
                        GaReporter.reportRemoteTakePic(currentStick, isFrontCamera());
                        return;
                    case 801:
                    case 802:
                    case 803:
                        return;
                    case 805:
                        // While recording, 805 stops the video only after more than 2 s; earlier
                        // presses are dropped. Otherwise it clears the face-mode keys and starts
                        // recording through the orientation check.
                        if (cameraView.recording) {
                            if (startTime != null && System.currentTimeMillis() - startTime > 2000L) {
                                stopVideoRecording();
                            }
                            return;
                        }
                        enableControls();
                        faceTracker.clearKeyStack();
                        resetFaceMode();
                        startRecordingWhenOriented();
                        GaReporter.getInstance();
                        GaReporter.reportRemoteVideo(currentStick, isFrontCamera());
                        return;
                    case 806:
                        // press down
                        enableControls();
                        zoomCameraOut(true);
                        GaReporter.getInstance();
                        GaReporter.reportRemoteZoomClick(currentStick, true);
                        return;
                    case 807:
                        // press down long
                        enableControls();
                        zoomOutHeld = true;
                        // Zooms out one unstepped increment every 50 ms until 810 clears the flag
                        // or onDestroy nulls cameraView. Each 807 starts a new thread.
                        new Thread() {
                            @Override
                            public final void run() {
                                while (zoomOutHeld && cameraView != null) {
                                    zoomCameraOut(false);
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                        GaReporter.getInstance();
                        GaReporter.reportRemoteZoomLongClick(currentStick, true);
                        return;
                    case 808:
                        // press up
                        enableControls();
                        zoomCameraIn(true);
                        GaReporter.getInstance();
                        GaReporter.reportRemoteZoomClick(currentStick, false);
                        return;
                    case 809:
                        // press up long
                        enableControls();
                        zoomInHeld = true;
                        new Thread() {
                            @Override
                            public final void run() {
                                while (zoomInHeld && cameraView != null) {
                                    zoomCameraIn(false);
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                        GaReporter.getInstance();
                        GaReporter.reportRemoteZoomLongClick(currentStick, false);
                        return;
                    case 810:
                        // press up/down released
                        zoomOutHeld = false;
                        zoomInHeld = false;
                        return;
                    // 811 is handed to faceTracker as a capture request. It is ignored when no
                    // tracker exists.
                    case 811:
                        if (faceTracker != null) {
                            faceTracker.requestCapture(flag);
                            return;
                        }
                        break;
                    case 812:
                        enableControls();
                        // In video mode the face-tracking toggle works only while recording. In
                        // photo mode 812 behaves like a tap on the face button.
                        if (shootMode == 2) {
                            if (cameraView.recording) {
                                if (isFaceTrackingOn()) {
                                    stopFaceTrack();
                                } else {
                                    startFaceTrack();
                                }
                            }
                        } else {
                            if (!faceTrackButton.isSelected()) {
                                prepareFaceMode();
                            }
                            toggleFaceMenu();
                        }
                        GaReporter.getInstance();
                        GaReporter.reportRemoteFaceTracking(currentStick, isFaceTrackingOn());
                        return;
                    case 813:
                        enableControls();
                        // Camera switching is refused during a recording.
                        if (cameraView.recording) {
                            return;
                        }
                        switchCamera();
                        GaReporter.getInstance();
                        GaReporter.reportRemoteSwitchCamera(currentStick, isFrontCamera());
                        break;
                    default:
                        break;
                }
            }
        });

        // Called on every connection state change. It refreshes currentStick and then does the UI
        // work on handler, skipping it once the activity is finishing or handler has been nulled.
        stickManager.setDockStateListener(new GattClient.StateListener() {
            @Override
            public void onStateChanged(int flag) {
                currentStick = stickManager.getDockManager();
                if (!isFinishing() && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleScanner != null) {
                                bleScanner.removeDeviceByAddress(stickManager.getDockManager().getCurrentAddress());
                            }
                            if (deviceConnector != null) {
                                deviceConnector.setDockAddress(null);
                                deviceConnector.reconnect();
                                scanDevices();
                            }
                            // On a disconnect, face mode and any deferred action are cleared. The
                            // timeout message appears only when the device connector is not in the
                            // middle of connecting.
                            if (currentStick != null && !currentStick.connected) {
                                if (stickButton != null) {
                                    stickButton.setSelected(false);
                                }
                                resetFaceMode();
                                if (pendingAction != null) {
                                    pendingAction = null;
                                }
                                if (orientationTipDialog != null) {
                                    orientationTipDialog.hide();
                                }
                                if (deviceConnector == null || !deviceConnector.isConnecting()) {
                                    AuxiliaryManager.showMessage(Main.this,
                                            getString(R.string.Timeout) + " "
                                                    + getString(R.string.Wand_connection_failure),
                                            Toast.LENGTH_LONG, uiRotation);
                                }
                            }
                            startBleScan(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts an LE scan only when isDisconnect is true, the activity is in the foreground, no scan
     * is running and the dock is known but not connected. The scan itself is bounded to 3500 ms by
     * mStopLeScanRunnable.
     */
    private void startBleScan(boolean isDisconnect) {
        if (isFinishing() || !isInForeground()) {
            return;
        }
        synchronized (scanLock) {
            if (mBluetoothAdapter == null && isDisconnect) {
                if (stickManager.getDockManager() != null && !stickManager.getDockManager().connected) {
                    BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    if (manager != null) {
                        mBluetoothAdapter = manager.getAdapter();
                    }
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if (mLeScanCallback == null) {
                        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                                if (stickManager == null) {
                                    stopBleScan();
                                    return;
                                }
                                if (stickManager != null && !stickManager.isDockConnected()
                                        && DeviceModels.isMatchingDevice(Main.this,
                                                ProductPrefs.getChoiceProduct(Main.this), device)
                                        && stickManager.getDockManager() != null
                                        && !stickManager.getDockManager().connected
                                        && !isFinishing() && handler != null && isInForeground()
                                        && System.currentTimeMillis() - lastScanTime > scanIntervalMs) {
                                    lastScanTime = System.currentTimeMillis();
                                    // Connects 100 ms later on handler and rechecks the connection
                                    // first, since another path may have connected the dock in the
                                    // meantime.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (stickManager != null && stickManager.getDockManager() != null
                                                    && !stickManager.getDockManager().connected) {
                                                com.torrodor.ble.DeviceInfo info = new com.torrodor.ble.DeviceInfo();
                                                info.setAddress(device.getAddress());
                                                info.setDisplayName(
                                                        BleDeviceController.getDeviceName(Main.this, device));
                                                info.setSlotId("1");
                                                // The device is marked enabled only if its address
                                                // is the stored selected dock.
                                                info.setEnabled(PrefsHelper.isSelectedDock(Main.this,
                                                        device.getAddress()));
                                                // Both scans are stopped before connecting, and only
                                                // when initBluetooth succeeds. The connector is then
                                                // pointed at the new address.
                                                if (stickManager.initBluetooth()) {
                                                    stopDeviceScan();
                                                    stopBleScan();
                                                    stickManager.connectDock(info,
                                                            new BleDeviceController.ConnectCallback() {
                                                                @Override
                                                                public void onResult(boolean isSuccess) {
                                                                }
                                                            });
                                                    if (deviceConnector != null) {
                                                        deviceConnector.setDockAddress(info.getAddress());
                                                        deviceConnector.reconnect();
                                                    }
                                                }
                                            }
                                        }
                                    }, 100L);
                                }
                            }
                        };
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    } else {
                        // If a scan callback already exists, no second scan is started, and the
                        // adapter reference is dropped again.
                        mBluetoothAdapter = null;
                    }
                }
                if (mBluetoothAdapter != null) {
                    // removeCallbacks first, so only one stop is pending and every new scan gets a
                    // full 3500 ms.
                    handler.removeCallbacks(mStopLeScanRunnable);
                    handler.postDelayed(mStopLeScanRunnable, 3500L);
                }
            }
        }
    }

    final void stopBleScan() {
        synchronized (scanLock) {
            if (mBluetoothAdapter != null) {
                // stopLeScan must receive the same callback object that was given to startLeScan,
                // so both fields are cleared together only afterwards.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothAdapter = null;
                mLeScanCallback = null;
            }
        }
    }

    /**
     * Resets both face views and releases all pressed face-mode keys on the tracker.
     */
    final void stopTracking() {
        if (stickFaceView != null) {
            stickFaceView.reset();
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.reset();
        }
        if (faceTracker != null) {
            faceTracker.clearPressed();
        }
    }

    /**
     * Returns to the non-tracking state: deselects the face button and empties and hides the menu.
     * Detection drawing then follows the tracker's current pressed state.
     */
    public final void resetFaceMode() {
        if (faceTrackButton != null) {
            faceTrackButton.setSelected(false);
        }

        stopTracking();

        if (faceMenuLayout != null) {
            faceMenuLayout.removeAllViews();
            faceMenuLayout.setVisibility(View.GONE);
            faceMenuLayout.setTag(null);
        }

        if (stickFaceView != null) {
            stickFaceView.setDetecting(isFaceTrackingOn());
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setDrawEnabled(isFaceTrackingOn());
        }
    }

    /**
     * Shows a rotated tip that is dismissed 1000 ms later.
     */
    final void showTip(String first, String second, int icon) {
        tipView.show(first, second, icon);
        tipView.rotate(displayRotation);
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                tipView.dismiss();
            }
        }, 1000L);
    }

    /**
     * Face tracking counts as on while any face-mode key is pressed on the tracker.
     */
    final boolean isFaceTrackingOn() {
        if (faceTracker != null) {
            return faceTracker.isAnyPressed();
        }
        return false;
    }

    /**
     * Moves face tracking from stickFaceView to the overlay surface. The camera enters analysis
     * mode, the view-based face listener is removed, and the tracker is pointed at the surface.
     * switchToFaceView does the reverse.
     */
    final void switchToSurface() {
        cameraView.enableAnalysisMode();
        stickFaceView.reset();
        stickFaceView.setVisibility(View.GONE);
        faceSurfaceView.reset();
        faceSurfaceView.setVisibility(View.VISIBLE);
        cameraView.setFaceListener(null);
        if (faceTracker != null) {
            faceTracker.setFaceView(null);
            faceTracker.setFaceSurfaceView(faceSurfaceView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the Setting screen opened in openSettings. Only result 100 shows the
        // thumb layout; everything else goes to super.
        if (requestCode == 100 && resultCode == 100) {
            showThumbLayout();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scans only when a device connector exists and reports itself available. The scanner is
     * created once and reused, and each start is stopped again after 3500 ms.
     */
    final void scanDevices() {
        if (deviceConnector != null && deviceConnector.isAvailable()) {
            if (bleScanner == null) {
                bleScanner = new BluetoothDeviceScanner(this, ProductPrefs.getChoiceProduct(this));
                bleScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
                    @Override
                    public void onScanUnavailable(boolean isBLE, boolean isBtAdapter) {
                        // With no LE support the user only gets a toast, and with no adapter the
                        // screen finishes. In every other unavailable case the Bluetooth dialog is
                        // shown.
                        if (!isBLE) {
                            Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!isBtAdapter) {
                            Toast.makeText(Main.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        showBluetoothDialog();
                    }

                    @Override
                    public void onScanUpdated(Map<String, BluetoothDevice> docks,
                            Map<String, BluetoothDevice> remotes) {
                        new StringBuilder("leonOnScanResult docks:").append(docks.size()).append(" remote:")
                                .append(remotes.size());
                        if (deviceConnector != null) {
                            deviceConnector.onScanResult(docks, remotes);
                        }
                    }

                    @Override
                    public void onBluetoothReady() {
                    }
                });
            }
            bleScanner.startScan();
            if (deviceConnector != null) {
                deviceConnector.prepare();
            }
            handler.removeCallbacks(stopDeviceScanTask);
            handler.postDelayed(stopDeviceScanTask, 3500L);
        }
    }

    final void stopDeviceScan() {
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
        if (deviceConnector != null) {
            deviceConnector.onScanStopped();
        }
    }

    /**
     * The icon name is built from the seconds, for example 3 gives "allproj_magicwand_time_3".
     * Every non-zero value in stickTimerSecList therefore needs a drawable with that name.
     */
    final void updateTimerIcon() {
        if (stickTimerSec > 0) {
            delayButton.setImageResource(
                    ResourceUtils.getResourceId(this, "drawable", "allproj_magicwand_time_" + stickTimerSec));
        } else {
            delayButton.setImageResource(R.drawable.allproj_magicwand_time_off);
        }
        if (faceTracker != null) {
            faceTracker.setCountdownSeconds(stickTimerSec);
        }
        if (stickFaceView != null) {
            stickFaceView.setCountdownSeconds(stickTimerSec);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setCountdownSeconds(stickTimerSec);
        }
    }

    final void initZoomBar() {
        if (zoomBar == null) {
            return;
        }

        // Polls every 100 ms, up to 50 times, until the camera reports a non-zero max zoom. If it
        // never does, the bar keeps a max of 0. The listener is detached while the progress is
        // set.
        if (cameraView.zoomSupported) {
            handler.postDelayed(new Runnable() {
                int counter = 50; // wait max of 5 seconds for the camera to be set up

                @Override
                public void run() {
                    // With counter starting at 50, the pre-decrement allows 49 reposts after the
                    // first run, about 5 s in all.
                    if (cameraView.getMaxZoom() == 0 && --counter > 0) {
                        handler.postDelayed(this, 100L);
                        return;
                    }
                    zoomBar.setMax(cameraView.getMaxZoom());
                    zoomBar.setOnSeekBarChangeListener(null);
                    zoomBar.setProgress(cameraView.getZoom());
                    zoomBar.setOnSeekBarChangeListener(zoomChangeListener);
                }
            }, 100L);
        } else {
            zoomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each call pushes back the hide time. A single background thread checks once a second and
     * hides the bar 3 to 4 s after the last touch, posting the hide to handler.
     */
    private void showZoomBar() {
        if (zoomBar == null || !cameraView.zoomSupported) {
            return;
        }
        lastZoomTouch = System.currentTimeMillis();
        zoomBar.setVisibility(View.VISIBLE);
        if (zoomHideThread == null) {
            zoomHideThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - lastZoomTouch < 3000L) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    zoomHideThread = null;
                    if (isFinishing()) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            zoomBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
            zoomHideThread.start();
        }
    }

    /**
     * Can be reached from the zoom repeat threads, so off the main thread the toast is posted to
     * handler.
     */
    private void showZoomUnsupported() {
        if (DeviceInfo.isMainThread()) {
            showZoomToast();
            return;
        }
        if (!isFinishing() && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showZoomToast();
                }
            });
        }
    }

    /**
     * Cancels the previous toast so held zoom keys do not queue a long run of messages.
     */
    private void showZoomToast() {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Camera zoom changes can arrive off the main thread. Off the main thread, the bar update is
     * posted to handler.
     */
    private void updateZoomBar() {
        if (zoomBar == null) {
            return;
        }
        if (DeviceInfo.isMainThread()) {
            syncZoomBar();
            return;
        }
        if (!isFinishing() && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncZoomBar();
                }
            });
        }
    }

    /**
     * Copies max and current zoom from the camera into the bar without firing zoomChangeListener,
     * then shows the bar.
     */
    private void syncZoomBar() {
        if (zoomBar == null) {
            return;
        }
        if (cameraView.getMaxZoom() != zoomBar.getMax()) {
            zoomBar.setMax(cameraView.getMaxZoom());
        }
        zoomBar.setOnSeekBarChangeListener(null);
        zoomBar.setProgress(cameraView.getZoom());
        zoomBar.setOnSeekBarChangeListener(zoomChangeListener);
        showZoomBar();
    }

    /**
     * Shows the menu and starts at most one watcher thread. The watcher hides the menu 5 to 6 s
     * after the last activity, or right after the menu becomes invisible some other way. On hide,
     * the face button stays selected only while a face-mode key is pressed.
     */
    final void showFaceMenu() {
        if (faceMenuLayout == null) {
            return;
        }
        lastMenuTouch = System.currentTimeMillis();
        faceMenuLayout.setVisibility(View.VISIBLE);
        // hide the menu after 5 seconds without interaction
        if (menuHideThread == null) {
            menuHideThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    while (System.currentTimeMillis() - lastMenuTouch < 5000L
                            && faceMenuLayout != null
                            && faceMenuLayout.getVisibility() == View.VISIBLE) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                faceMenuLayout.setVisibility(View.GONE);
                                if (!faceTracker.isAnyPressed()) {
                                    faceTrackButton.setSelected(false);
                                }
                            }
                        });
                    }
                    menuHideThread = null;
                }
            });
            menuHideThread.start();
        }
    }

    @Override
    public final void beforeExit() {
        PreferenceStore.setExposureValue(this, 0);
    }

    @Override
    public final void onUserLeave() {
    }

    @Override
    public final void scheduleTrim() {
    }

    /**
     * Any value outside 1 to 3 leaves the current icon unchanged.
     */
    final void updateFlashIcon() {
        if (flashMode == 1) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_auto);
        } else if (flashMode == 2) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_on);
        } else if (flashMode == 3) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_off);
        }
    }

    /**
     * Shows the newest "fiebot_" file from the image and video folders on the gallery button. The
     * bitmap is decoded at thumbnail size, and the default gallery icon is used when nothing
     * loads.
     */
    private void loadLastThumbnail() {
        if (galleryButton == null) {
            return;
        }

        Bitmap previewPhoto = null;
        File dirFile = new File(FileStorage.getAppImageDirPath());
        File photoFile = null;
        File dirFile_video = new File(FileStorage.getAppVideoDirPath());
        File photoFile_video = null;
        FilenameFilter imagefilter = new FilenameFilter() {
            @Override
            public final boolean accept(File dir, String name) {
                return name.contains("fiebot_");
            }
        };

        if (dirFile.exists()) {
            File[] files = dirFile.listFiles(imagefilter);
            if (files != null && files.length > 0) {
                // Takes the most recently modified entry.
                photoFile = newestFile(files);
            }
        }
        if (dirFile_video.exists()) {
            File[] files_video = dirFile_video.listFiles(imagefilter);
            if (files_video != null && files_video.length > 0) {
                photoFile_video = newestFile(files_video);
            }
        }

        File src = null;
        if (photoFile != null && photoFile_video != null) {
            // The video wins only if it is strictly newer, so an equal modification time keeps the
            // photo.
            if (photoFile.lastModified() < photoFile_video.lastModified()) {
                src = photoFile_video;
            } else {
                src = photoFile;
            }
        } else if (photoFile != null) {
            src = photoFile;
        } else if (photoFile_video != null) {
            src = photoFile_video;
        }

        if (src != null && src.isFile()) {
            previewPhoto = imageLoader.loadBitmapWithOptions(src,
                    new com.c.a.b.a.e(mThumbLayoutSize, mThumbLayoutSize));
        }
        if (previewPhoto == null) {
            galleryButton.setImageResource(R.drawable.allproj_media_gallery);
        } else {
            galleryButton.setImageBitmap(previewPhoto);
        }
    }

    /**
     * Needs a non-empty array. When several files share the newest time, the first of them is
     * kept.
     */
    private static File newestFile(File[] files) {
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    static void hideView(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams
                && ((LinearLayout.LayoutParams) params).weight > 0.0F) {
            // keep the space of weighted views
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Sets the mode button as selected once the tracker starts.
     */
    final void startFaceTrack() {
        faceTracker.startTracking();
        modeButton.setSelected(true);
    }

    /**
     * Clears the pressed keys and the key stack, deselects the mode button, then asks the dock to
     * resync through requestDockSync.
     */
    final void stopFaceTrack() {
        stopTracking();
        faceTracker.clearPressed();
        faceTracker.clearKeyStack();
        modeButton.setSelected(false);
        stickManager.requestDockSync();
    }

    /**
     * Stops only after more than 2000 ms since startTime. When startTime is still null, during the
     * first second, the call does nothing. After stopping, it clears every uiHandler runnable,
     * including timerTask, hides the timer, ends face tracking and restores the panels.
     */
    final void stopVideoRecording() {
        if (startTime != null && System.currentTimeMillis() - startTime > 2000L) {
            // Encoder-based recording and the plain recorder each need their own stop call.
            if (cameraView.isVideoMode()) {
                cameraView.stopEncoderRecording();
            } else {
                cameraView.stopRecording();
            }
            uiHandler.removeCallbacksAndMessages(null);
            startTime = null;
            timerLayout.setVisibility(View.GONE);
            stopFaceTrack();

            photoModeButton.setVisibility(View.VISIBLE);
            videoModeButton.setVisibility(View.VISIBLE);
            galleryButton.setVisibility(View.VISIBLE);
            leftPanel.setVisibility(View.VISIBLE);
            stickButton.setVisibility(View.VISIBLE);
            if (soundButton != null) {
                soundButton.setVisibility(View.VISIBLE);
            }
            delayButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            if (extraButton != null) {
                extraButton.setVisibility(View.VISIBLE);
            }
            if (extraButton2 != null) {
                extraButton2.setVisibility(View.VISIBLE);
            }
            updateModeUi();
        }
    }

    /**
     * Attaches the thumb layout at the current rotation and disables the main buttons, ending face
     * mode first if it is on. enableControls undoes both.
     */
    final void showThumbLayout() {
        if (thumbController != null) {
            if (isFaceTrackingOn()) {
                resetFaceMode();
            }
            thumbController.setRotation(displayRotation);
            thumbController.attach();
            setViewEnabled(settingButton, false);
            setViewEnabled(flashButton, false);
            setViewEnabled(delayButton, false);
            setViewEnabled(stickButton, false);
            setViewEnabled(faceTrackButton, false);
            setViewEnabled(shutterButton, false);
            setViewEnabled(photoModeButton, false);
            setViewEnabled(videoModeButton, false);
            setViewEnabled(extraButton, false);
            setViewEnabled(galleryButton, false);
        }
    }

    /**
     * Detaches the thumb layout and re-enables the buttons. Remote commands and onPause call it,
     * so a remote press always leaves the thumb view.
     */
    final void enableControls() {
        if (thumbController != null) {
            thumbController.detach();
        }
        setViewEnabled(settingButton, true);
        setViewEnabled(flashButton, true);
        setViewEnabled(delayButton, true);
        setViewEnabled(stickButton, true);
        setViewEnabled(faceTrackButton, true);
        setViewEnabled(shutterButton, true);
        setViewEnabled(photoModeButton, true);
        setViewEnabled(videoModeButton, true);
        setViewEnabled(extraButton, true);
        setViewEnabled(galleryButton, true);
    }

    private static void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Photo mode shows the capture icon, the face button and the gallery. Video mode shows the
     * record icon and hides the face button and the face menu.
     */
    final void updateModeUi() {
        if (shootMode == 1) {
            shutterButton.setImageResource(R.drawable.allproj_magicwand_take);
            faceTrackButton.setVisibility(View.VISIBLE);
            galleryButton.setVisibility(View.VISIBLE);
            photoModeButton.setSelected(true);
            videoModeButton.setSelected(false);
            return;
        }
        shutterButton.setImageResource(R.drawable.allproj_magicwand_record);
        faceTrackButton.setVisibility(View.GONE);
        photoModeButton.setSelected(false);
        videoModeButton.setSelected(true);
        faceMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Marks the stick button by connection state and then re-registers the dock listeners. It does
     * nothing while no stick is known.
     */
    private void updateStickState() {
        if (currentStick == null) {
            return;
        }
        if (currentStick.connected) {
            stickButton.setSelected(true);
        } else {
            stickButton.setSelected(false);
        }
        initListeners();
    }

    /**
     * When isVolumeKey accepts the key code, the event is reported handled and never reaches
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return VolumeKeyDispatcher.isVolumeKey(event.getKeyCode()) || super.dispatchKeyEvent(event);
    }

    /**
     * Back stops a running recording instead of leaving, subject to the 2 s rule in
     * stopVideoRecording.
     */
    @Override
    public void onBackPressed() {
        if (cameraView.recording) {
            stopVideoRecording();
            return;
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops both scans, stops any recording, resets the devices, the face tracker and face mode,
     * re-enables the controls, and disables the orientation listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppConfig.getInstance();
        if (AppConfig.isIncreaseScreenBrightness()) {
            restoreBrightness();
        }
        stopBleScan();
        stopDeviceScan();

        if (cameraView != null && cameraView.recording) {
            // startTime is set to 0 so the 2 s rule does not hold back the stop when leaving.
            startTime = 0L;
            stopVideoRecording();
        }
        if (stickManager != null) {
            stickManager.resetDevices();
        }
        if (faceTracker != null) {
            faceTracker.reset();
        }

        resetFaceMode();
        enableControls();
        orientationListener.disable();
    }

    /**
     * Refreshes the gallery thumbnail and the stick state when returning to the screen.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        loadLastThumbnail();
        updateStickState();
    }

    /**
     * Drops every pending runnable on handler, including autoStartTask, scan stops, tips and a
     * pending flash-mode save.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Orientation detection is required; without it the screen shows a message and finishes.
     * updateRotation runs before the scans so the views start at the right angle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.getInstance();
        if (AppConfig.isIncreaseScreenBrightness()) {
            saveBrightnessState();
        }

        Analytics.getInstance().trackScreen(this, getString(R.string.ga_stick));
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            AuxiliaryManager.showMessage(this, "Can't DetectOrientation", Toast.LENGTH_SHORT, uiRotation);
            finish();
        }

        updateRotation();
        scanDevices();
        startBleScan(false);
    }

    /**
     * Pauses the dock and releases the camera, then nulls the views and controllers. The zoom
     * repeat threads test cameraView for null, so they end once it is cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stickManager != null) {
            stickManager.pauseDock();
        }
        if (cameraView != null) {
            cameraView.releaseCamera();
        }

        setContentView(new View(this));

        defDisplayMetrics = null;
        cameraView = null;
        leftPanel = null;
        stickButton = null;
        soundButton = null;
        delayButton = null;
        settingButton = null;
        flashButton = null;
        faceTrackButton = null;
        shutterButton = null;
        galleryButton = null;
        cameraPanel = null;
        statusText = null;
        handler = null;
        stickFaceView = null;
        faceSurfaceView = null;
        tipView = null;
        faceDialog = null;
        rotationDialog = null;
        stickManager = null;
        currentStick = null;
        faceMenuLayout = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
        // reset exposure value to default
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * Inflates the four face-mode items only when the menu is empty or lacks them. The click
     * handlers and rotation are set up at the same time.
     */
    final void showFaceMenuItems() {
        if (faceMenuLayout.getChildCount() == 0
                || faceMenuLayout.findViewById(R.id.face_mode_single) == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.face_menu, null);
            // Height is four times (one fifth of the screen height minus 10 dp). For heightPixels
            // 1080 and density 3 that is (216 − 30) × 4 = 744 px.
            int height = (int) ((defDisplayMetrics.heightPixels / 5 - defDisplayMetrics.density * 10.0F) * 4.0F);
            faceMenuLayout.addView(v, ViewGroup.LayoutParams.WRAP_CONTENT, height);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Clears all four selections before a new mode is chosen. The tracker's key
                    // state listener later marks the active item through setFaceMenuItemSelected.
                    if (faceMenuLayout != null) {
                        if (faceMenuLayout.findViewById(R.id.face_mode_single) != null) {
                            faceMenuLayout.findViewById(R.id.face_mode_single).setSelected(false);
                        }
                        if (faceMenuLayout.findViewById(R.id.face_mode_double) != null) {
                            faceMenuLayout.findViewById(R.id.face_mode_double).setSelected(false);
                        }
                        if (faceMenuLayout.findViewById(R.id.face_mode_multi) != null) {
                            faceMenuLayout.findViewById(R.id.face_mode_multi).setSelected(false);
                        }
                        if (faceMenuLayout.findViewById(R.id.face_mode_move) != null) {
                            faceMenuLayout.findViewById(R.id.face_mode_move).setSelected(false);
                        }
                    }
                    final int id = view.getId();
                    // The mode change waits for a suitable orientation. Single, double, multi and
                    // move map to triggerUp, triggerDown, triggerLeft and triggerRight, and each
                    // is reported.
                    runWhenOriented(new Runnable() {
                        @Override
                        public final void run() {
                            if (faceTracker == null) {
                                return;
                            }
                            if (id == R.id.face_mode_single) {
                                faceTracker.triggerUp();
                                GaReporter.getInstance();
                                GaReporter.reportFaceTrackingSingle(currentStick);
                                return;
                            }
                            if (id == R.id.face_mode_double) {
                                faceTracker.triggerDown();
                                GaReporter.getInstance();
                                GaReporter.reportFaceTrackingDouble(currentStick);
                                return;
                            }
                            if (id == R.id.face_mode_multi) {
                                faceTracker.triggerLeft();
                                GaReporter.getInstance();
                                GaReporter.reportFaceTrackingMulti(currentStick);
                                return;
                            }
                            if (id == R.id.face_mode_move) {
                                faceTracker.triggerRight();
                                GaReporter.getInstance();
                                GaReporter.reportFaceTrackingMove(currentStick);
                            }
                        }
                    });
                }
            };
            findViewById(R.id.face_mode_single).setOnClickListener(listener);
            findViewById(R.id.face_mode_double).setOnClickListener(listener);
            findViewById(R.id.face_mode_multi).setOnClickListener(listener);
            findViewById(R.id.face_mode_move).setOnClickListener(listener);

            findViewById(R.id.face_mode_single).setRotation(uiRotation);
            findViewById(R.id.face_mode_double).setRotation(uiRotation);
            findViewById(R.id.face_mode_multi).setRotation(uiRotation);
            findViewById(R.id.face_mode_move).setRotation(uiRotation);
        }
    }

    // Throws when the screen orientation does not suit the connected stick type
    private int computeFaceAngle(int screenRotation) throws Exception {
        AppConfig.getInstance();
        // Adds the configured correction and wraps into 0 to 359; the +360 keeps corrections down
        // to −360 non-negative. With correction 0, type 1 accepts 0 or 180, so 90 throws, and type
        // 2 accepts only 90 or 270.
        int faceRotation = (screenRotation + AppConfig.getStickStartRotationCorrection() + 360) % 360;
        if (stickType == 1) {
            if (faceRotation == 0 || faceRotation == 180) {
                return faceRotation;
            }
        } else if (stickType == 2 && (faceRotation == 90 || faceRotation == 270)) {
            return faceRotation;
        }
        throw new Exception();
    }

    /**
     * Runs the action at once when no stick is known. Otherwise it checks that the screen angle
     * suits the stick type, and on failure it shows the orientation tip and keeps the action in
     * pendingAction.
     */
    private void runWhenOriented(Runnable runnable) {
        int stickType = 1;
        if (currentStick != null & currentStick != null) {
            if (currentStick != null ? "Stick-RobotS".equalsIgnoreCase(currentStick.getLabel()) : false) {
                stickType = 2;
            }
        } else {
            stickType = 0;
        }

        if (stickType == 0) {
            handler.post(runnable);
            return;
        }

        if (stickType != this.stickType) {
            orientationApplied = false;
            this.stickType = stickType;
        }
        // orientationApplied stays true after one successful applyStickOrientation, so later
        // actions skip the check until the stick type changes.
        if (!orientationApplied) {
            try {
                applyStickOrientation(computeFaceAngle(uiRotation));
                handler.post(runnable);
                return;
            } catch (Exception e) {
                if (orientationTipDialog == null) {
                    orientationTipDialog = new RotateAlertDialog(this, R.layout.rotate_alert_dialog);
                    orientationTipDialog.rotate(displayRotation);
                    orientationTipDialog.show(getString(R.string.FR),
                            getString(R.string.gw_face_tracker_orientation_tip),
                            null, null, null, null);
                }
                pendingAction = runnable;
                return;
            }
        }
        handler.post(runnable);
    }

    /**
     * Marks the orientation as applied and gives the angle to both face views as their sensor
     * orientation.
     */
    private void applyStickOrientation(int faceAngle) {
        orientationApplied = true;
        if (stickFaceView != null) {
            stickFaceView.setSensorOrientation(faceAngle);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setSensorRotation(faceAngle);
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance();
        ActivityStack.removeActivity(this);
    }

    // Snaps the sensor orientation to 90 degree steps once it moved far enough
    private void handleOrientationChange(int orientation) {
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int diff = Math.abs(orientation - deviceRotation);
            if ((diff > 180 ? 360 - diff : diff) > 60) {
                int newRotation = (orientation + 45) / 90 * 90 % 360;
                if (newRotation != deviceRotation) {
                    deviceRotation = newRotation;
                    updateRotation();
                }
            }
        }
    }

    void stopRecordingOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopVideoRecording();
            }
        });
    }

    private void takePictureOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraView.takePhoto();
            }
        });
    }

    /**
     * Camera id 1 is treated as the front camera.
     */
    boolean isFrontCamera() {
        return cameraView != null && 1 == cameraView.getCameraId();
    }

    void startRecordingWhenOriented() {
        runWhenOriented(new Runnable() {
            @Override
            public void run() {
                startVideoRecording();
            }
        });
    }

    /**
     * The recording controls and timer follow through showRecordingControls.
     */
    private void startVideoRecording() {
        cameraView.startRecording();
        showRecordingControls();
    }

    /**
     * step is passed straight to the camera: true for a single press, false for the held-key loop.
     * Without zoom support a toast appears instead.
     */
    private void zoomCameraOut(boolean step) {
        if (cameraView.zoomSupported) {
            cameraView.zoomOut(step);
            updateZoomBar();
            return;
        }
        showZoomUnsupported();
    }

    private void zoomCameraIn(boolean step) {
        if (cameraView.zoomSupported) {
            cameraView.zoomIn(step);
            updateZoomBar();
            return;
        }
        showZoomUnsupported();
    }

    private void prepareFaceMode() {
        AppConfig.getInstance();
        // The surface view is used only when the config allows the choice and stick face tracking
        // is enabled. Binding the key state listener waits for the orientation check.
        if (AppConfig.isFaceModeChoice() && CameraView.isStickFaceTrackingEnabled(this)) {
            switchToSurface();
        }
        runWhenOriented(new Runnable() {
            @Override
            public void run() {
                bindKeyStateListener();
            }
        });
    }

    /**
     * Closes the menu and stops face mode when the button is selected and the menu is visible,
     * telling the user if a mode was active. Otherwise it opens the menu, builds its items and
     * tags it "FaceTracking" for updateRotation.
     */
    void toggleFaceMenu() {
        if (faceTrackButton.isSelected() && faceMenuLayout.getVisibility() == View.VISIBLE) {
            faceTrackButton.setSelected(false);
            faceMenuLayout.removeAllViews();
            faceMenuLayout.setVisibility(View.GONE);
            faceMenuLayout.setTag(null);
            if (faceTracker.isAnyPressed()) {
                AuxiliaryManager.showMessage(this, getString(R.string.Stop) + getString(R.string.Face_Mode),
                        Toast.LENGTH_SHORT, uiRotation);
            }
            if (faceTracker != null) {
                faceTracker.clearKeyStack();
            }
            resetFaceMode();
            return;
        }
        showFaceMenu();
        showFaceMenuItems();
        faceTrackButton.setSelected(true);
        faceMenuLayout.setTag("FaceTracking");
    }

    /**
     * Face mode is reset first. initZoomBar runs again so the bar picks up the new camera's zoom
     * range.
     */
    void switchCamera() {
        resetFaceMode();
        cameraView.switchCamera();
        initZoomBar();
    }

    private void showManualModeTip() {
        if (modeButton != null && modeButton.isSelected()) {
            stopFaceTrack();
            showTip(getString(R.string.Manual_Mode), null, R.drawable.allproj_menu_03_hover_selfie);
        }
    }

    /**
     * Keys 501 to 504 select the single, double, multi and move items. Other keys and items not
     * yet inflated are ignored.
     */
    void setFaceMenuItemSelected(int key, boolean selected) {
        switch (key) {
            case 501:
                if (faceMenuLayout.findViewById(R.id.face_mode_single) != null) {
                    faceMenuLayout.findViewById(R.id.face_mode_single).setSelected(selected);
                }
                break;
            case 502:
                if (faceMenuLayout.findViewById(R.id.face_mode_double) != null) {
                    faceMenuLayout.findViewById(R.id.face_mode_double).setSelected(selected);
                }
                break;
            case 503:
                if (faceMenuLayout.findViewById(R.id.face_mode_multi) != null) {
                    faceMenuLayout.findViewById(R.id.face_mode_multi).setSelected(selected);
                }
                break;
            case 504:
                if (faceMenuLayout.findViewById(R.id.face_mode_move) != null) {
                    faceMenuLayout.findViewById(R.id.face_mode_move).setSelected(selected);
                }
                break;
            default:
                break;
        }
    }

    void animateCountdownImage() {
        TextHelper.animate((ImageView) findViewById(R.id.countdown_image));
    }

    /**
     * Animates the countdown text and plays the sound for that second through captureController.
     */
    void playCountdown(TextView view, int second) {
        TextHelper.animateText(view);
        if (captureController != null) {
            captureController.playCountdownSound(second);
        }
    }

    // Moves a recorded video into the video folder and refreshes the gallery thumbnail
    void saveVideo(String path, String thumbPath, long duration) {
        File file = new File(path);
        if (file.isFile()) {
            // The extension is whatever follows the last dot, so "a.mp4" gives "mp4"; a path
            // without a dot defaults to "mp4".
            String extension = path.lastIndexOf(".") >= 0 ? path.substring(path.lastIndexOf(".") + 1) : "mp4";
            String target = FileStorage.getAppVideoDirPath() + File.separator + "fiebot_"
                    + System.currentTimeMillis() + "." + extension;
            // The thumbnail and the PhotoIndexer entry are added only after a successful rename
            // and while galleryButton exists. The bitmap is loaded on the calling thread and set
            // on the UI thread.
            if (file.renameTo(new File(target))) {
                if (galleryButton != null) {
                    final Bitmap bitmap = imageLoader.loadBitmapWithOptions(thumbPath,
                            new com.c.a.b.a.e(galleryButton.getWidth(), galleryButton.getHeight()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (galleryButton != null && bitmap != null) {
                                galleryButton.setImageBitmap(bitmap);
                            }
                        }
                    });
                    PhotoIndexer.indexVideo(target, duration);
                }
            }
        }
    }

    /**
     * Saves the JPEG on a new thread as "fiebot_" plus the current millis, then reloads the
     * gallery thumbnail on the UI thread.
     */
    void savePicture(final byte[] data, final boolean scanMedia) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraView.savePhotoAdjusted(data, FileStorage.getAppImageDirPath() + "fiebot_" + System.currentTimeMillis() + ".jpg", scanMedia);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLastThumbnail();
                    }
                });
            }
        }).start();
    }

    /**
     * Offers to change the face-tracking method. Confirming switches to the view-based face
     * tracking, and both buttons clear faceDialog so the dialog can appear again.
     */
    private void showFaceNotSupportedDialog() {
        if (faceDialog == null) {
            faceDialog = new RotateAlertDialog(this, R.layout.rotate_alert_dialog);
            faceDialog.rotate(displayRotation);
            faceDialog.show(getString(R.string.FR), getString(R.string.FR_notSupport),
                    getString(R.string.FR_change), new Runnable() {
                        @Override
                        public void run() {
                            faceDialog.hide();
                            faceDialog = null;
                            switchToFaceView();
                        }
                    }, getString(R.string.Cancel), new Runnable() {
                        @Override
                        public void run() {
                            faceDialog.hide();
                            faceDialog = null;
                        }
                    });
        }
    }

    /**
     * Moves face tracking back from the surface to stickFaceView and leaves analysis mode. It
     * installs a face listener and points the tracker at the view.
     */
    void switchToFaceView() {
        cameraView.disableAnalysisMode();
        faceSurfaceView.reset();
        faceSurfaceView.setVisibility(View.GONE);
        stickFaceView.reset();
        stickFaceView.setVisibility(View.VISIBLE);
        cameraView.setFaceListener(new MainRestoredFaceListener(this));
        if (faceTracker != null) {
            faceTracker.setFaceView(stickFaceView);
            faceTracker.setFaceSurfaceView(null);
        }
    }

    void hideFaceDialog() {
        faceDialog.hide();
        faceDialog = null;
    }

    void showFaceNotSupportedOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFaceNotSupportedDialog();
            }
        });
    }

    /**
     * Steps the flash mode 1 → 2 → 3 → 1 and applies it to the camera at once. The preference
     * write waits 2000 ms and restarts on each tap, so three quick taps store only the last mode.
     */
    void cycleFlashMode() {
        int mode = flashMode;
        if (mode == 1) {
            flashMode = 2;
        } else if (mode == 2) {
            flashMode = 3;
        } else if (mode == 3) {
            flashMode = 1;
        }
        updateFlashIcon();
        cameraView.setFlashMode(flashMode);
        if (handler != null) {
            if (flashSaveTask != null) {
                handler.removeCallbacks(flashSaveTask);
                flashSaveTask = null;
            }
            flashSaveTask = new Runnable() {
                @Override
                public void run() {
                    PrefsHelper.putPreference(Main.this, "TorroDor", "Flash_Mode", Integer.valueOf(flashMode));
                }
            };
            handler.postDelayed(flashSaveTask, 2000L);
        }
    }

    /**
     * Config decides between the in-screen device panel, created once and then rescanned, and the
     * separate Connect activity.
     */
    void openDevicePanel() {
        faceMenuLayout.setVisibility(View.GONE);
        AppConfig.getInstance();
        if (AppConfig.isConnectPop()) {
            if (deviceConnector == null) {
                deviceConnector = new DeviceConnector(this, panelFrame, stickManager);
                deviceConnector.setListener(new MainDeviceConnectorListener(this));
            }
            deviceConnector.show();
            deviceConnector.setRotation(uiRotation);
            if (isFaceTrackingOn()) {
                resetFaceMode();
            }
            scanDevices();
            return;
        }
        Intent intent = new Intent(this, Connect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("From", "Main");
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    void toggleShutterSound() {
        // XOR with true flips the flag. The button shows the inverse, where selected means sound
        // is on.
        muted ^= true;
        soundButton.setSelected(!muted);
        PreferenceStore.setShutterMuted(this, muted);
    }

    /**
     * Config decides between the in-screen option panel, created once, and the Setting activity.
     * The Setting activity is started with request code 100, which onActivityResult handles.
     */
    void openSettings() {
        faceMenuLayout.setVisibility(View.GONE);
        AppConfig.getInstance();
        if (AppConfig.isSettingPop()) {
            if (optionPanel == null) {
                RelativeLayout layout = (RelativeLayout) deviceFrame.findViewById(R.id.setting_panel_layout);
                optionPanel = new OptionPanel(this, deviceFrame,
                        new CameraPanelBuilder(cameraView.buildCameraParams()).buildItems(this, layout,
                                new CameraCallback() {
                                    // The stick panel sends only the three calls below; each
                                    // rereads the stored flash mode.
                                    @Override
                                    public void onSettingsChanged() {
                                        flashMode = PrefsHelper.getFlashMode(Main.this);
                                        updateFlashIcon();
                                    }

                                    @Override
                                    public void onCameraModeChanged() {
                                        onSettingsChanged();
                                    }

                                    @Override
                                    public void onFaceTrackingRequested() {
                                        onSettingsChanged();
                                    }

                                    @Override public void onManualModeChanged() {}
                                    @Override public void onFaceModeChanged() {}
                                    @Override public void onExposureChanged() {}
                                    @Override public void onTrackingSpeedChanged() {}
                                    @Override public void onVideoTrackingSensitivityChanged() {}
                                    @Override public void onFaceTrackingCustomClick() {}
                                    @Override public void onShutterSoundChanged() {}
                                    @Override public void onBluetoothHeadsetChanged() {}
                                    @Override public void onPhotoQualityChanged() {}
                                }));
            }
            optionPanel.show();
            optionPanel.rotateButton(uiRotation);
            if (isFaceTrackingOn()) {
                resetFaceMode();
            }
        } else {
            Intent intent = new Intent(this, Setting.class);
            intent.putExtra(com.torrodor.camera.CameraParams.class.getCanonicalName(), cameraView.buildCameraParams());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 100);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Cannot be cancelled. OK opens the system settings and finishes this screen.
     */
    void showBluetoothDialog() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.BlueTooth));
        builder.setMessage(getString(R.string.BlueToothOPEN));
        builder.setPositiveButton(getString(R.string.OK), okListener);
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * In video mode this only starts a recording; it never stops one.
     */
    void shootOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shootMode == 1) {
                    cameraView.takePhoto();
                } else if (!cameraView.recording) {
                    startVideoRecording();
                }
            }
        });
    }

    void toggleShootMode() {
        if (shootMode == 1) {
            shootMode = 2;
        } else {
            shootMode = 1;
        }
        updateModeUi();
    }

    void openGallery() {
        GaReporter.getInstance();
        GaReporter.reportAlbum(currentStick);
        startActivity(ActivityNavigator.createPhotoIntent(this));
    }

    /**
     * Installs a fresh key state listener on the tracker. prepareFaceMode calls this once the
     * orientation check passes.
     */
    void bindKeyStateListener() {
        faceTracker.setStateListener(new MainKeyStateListener(this));
    }

    /**
     * Hides the panels, using INVISIBLE for weighted views. The timer appears after 500 ms, and
     * startTime is set after 1000 ms, so a stop is accepted only from about 3 s after recording
     * began.
     */
    void showRecordingControls() {
        shutterButton.setImageResource(R.drawable.allproj_magicwand_record_stop);
        hideView(photoModeButton);
        hideView(videoModeButton);
        hideView(galleryButton);
        hideView(leftPanel);
        hideView(stickButton);
        hideView(soundButton);
        hideView(delayButton);
        hideView(settingButton);
        hideView(extraButton);
        hideView(extraButton2);
        hideView(controlsContainer);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRecordingTimer();
            }
        }, 500L);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                uiHandler.post(timerTask);
            }
        }, 1000L);
    }

    /**
     * Resets the label to 00:00:00 and turns the timer to the current displayRotation.
     */
    void showRecordingTimer() {
        timerLayout.setVisibility(View.VISIBLE);
        timerLayout.setAngle(displayRotation);
        timerText.setText("00:00:00");
        faceMenuLayout.setVisibility(View.GONE);
    }

    /**
     * The mode button turns face tracking on or off, with a guard against the button not existing.
     */
    void toggleFaceTrack() {
        if (modeButton != null) {
            if (modeButton.isSelected()) {
                stopFaceTrack();
                return;
            }
            startFaceTrack();
        }
    }
}
