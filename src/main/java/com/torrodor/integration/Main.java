package com.torrodor.integration;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.analytics.VolumeKeyDispatcher;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camare.LayoutAnimator;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.CameraMenuBuilder;
import com.torrodor.control.CountdownController;
import com.torrodor.control.FocusOverlay;
import com.torrodor.control.GestureCaptureHelper;
import com.torrodor.control.SensorTracker;
import com.torrodor.control.ThumbController;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.FaceTrackingDialog;
import com.torrodor.dialog.LoadingDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.device.DeviceConnector;
import com.torrodor.feature.FeatureController;
import com.torrodor.gui.BubbleAnimator;
import com.torrodor.gui.OptionPanel;
import com.torrodor.gui.ViewerListAdapter;
import com.torrodor.lib.CustomActivity;
import com.torrodor.live.LiveAction;
import com.torrodor.live.LiveItem;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.panorama.Stitcher;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.shake.WindShakingHelper;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Camera screen activity. It holds the camera, dock, live-stream and panorama state and the
 * runnables that drive them through uiHandler.
 */
public class Main extends CustomActivity implements LifecycleListener {
    private static final class ItemHolder {
        ImageView icon;
        TextView label;

        private ItemHolder() {
        }
    }

    final class ConnectionInfo {
        String text;
        int startValue;
        int endValue;

        private ConnectionInfo() {
        }
    }

    private static final class IntPair {
        int width;
        int height;

        private IntPair() {
        }
    }

    /**
     * Shows the recording time in the given label and forwards it to the live stream. It reposts
     * itself every intervalMs, so it keeps running until it is removed from uiHandler.
     */
    final class ElapsedTimeUpdater implements Runnable {
        TextView timeView;
        String label;
        int intervalMs;

        ElapsedTimeUpdater(TextView tv, String label) {
            this.timeView = tv;
            this.label = label;
            this.intervalMs = 1000;
        }

        @Override
        public final void run() {
            // Same pause rule as timerTask: the indicator stays lit and the label is left
            // unchanged until recording resumes.
            if (Main.this.cameraView != null && Main.this.cameraView.recording && Main.this.cameraView.isPaused()) {
                Main.setVisibility(Main.this.recordIndicator, View.VISIBLE);
                Main.this.uiHandler.postDelayed(this, 1000L);
                return;
            }
            long elapsed = System.currentTimeMillis() - Main.this.startTime - Main.this.pausedDuration;
            Main.this.elapsedMillis = elapsed;
            String formatted = TextFormatter.formatDuration(elapsed, false);
            // The live stream receives whole seconds. Example: 65400 ms sends 65. liveStreamer
            // must be set before this task is posted.
            Main.this.liveStreamer.setStartTime(Main.this.elapsedMillis / 1000L);
            timeView.setText(formatted);
            Main.this.uiHandler.postDelayed(this, intervalMs);
        }
    }

    /**
     * Read once, when the class loads, with "ui" passed as the default.
     */
    static final String galleryStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

    private RelativeLayout controlBar;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout containerLayout;
    FrameLayout containerLayout2;
    FrameLayout bottomFrame;
    private RotateLayout cameraRotateLayout;
    RotateLayout rotateLayout;
    private RotateLayout secondaryRotateLayout;
    ImageView captureButton;
    ImageView recordIndicator, viewNarrow, viewWide, modeToggle;
    TextView timerText;
    long startTime;
    int counter;
    boolean isPaused;
    TextView statusText;
    FaceView faceView;
    BleDeviceController videoController;
    CameraController cameraController;
    private ProgressDialog progressDialog;
    PanoramaCapture panoramaController;
    View bottomBar, picItemSecond, leftPanel, bottomPanel;
    private LayoutAnimator captureHelper;
    SensorTracker cameraStatus;
    ImageView liveIcon;
    ViewGroup controlContainer;
    private View liveLayer;
    LiveAction liveStreamer;
    ImageView commentIcon;
    private ImageView gridButton;
    RelativeLayout bottomBar2;
    private RelativeLayout lightLayout;
    TextView connectingText, counterText;
    ElapsedTimeUpdater elapsedTimer;
    private ImageView effectButton;
    ImageView connectingIcon;
    private ListView commentList;
    ViewerListAdapter commentAdapter;
    Handler liveHandler;
    private WindShakingHelper deviceSettings;
    AuxiliaryManager auxiliaryManager;
    FaceTrackingDialog faceTrackingDialog;
    private long lastTapTime;
    CaptureController settingsManager;
    private TextView statusText2Holder;
    private ImageView statusIcon;
    ObjectTrackView objectTrackView;
    FaceSurfaceView faceSurfaceView;
    ImageLoaderWrapper imageLoader;
    boolean childReparented;
    ImageView flipButton;
    private TextView labelText;
    DisplayMetrics displayMetrics;
    int previewSize = 0;
    private int currentMode;
    /**
     * Handlers created here bind to the looper of the thread that constructs the activity, which
     * is the main thread.
     */
    Handler uiHandler = new Handler();
    CountdownController countdownController;
    CameraMenuBuilder cameraHelper;
    private GestureCaptureHelper gestureCaptureHelper;
    FocusOverlay captureControl;
    OptionPanel bottomPanelController;
    int flashMode = 1;
    Handler delayHandler = new Handler();
    private long lastPressTime;
    private Thread focusThread;
    Runnable focusTask;
    PopupWindow filterPopup, modePopup;
    ListView filterList;
    View addPointButton;
    PointAdapter menuAdapter;
    private boolean awaitingPrimary, awaitingSecondary;
    private boolean isBusy;
    boolean isCameraReady;
    private int pendingX;
    private int lastStatus;
    private TextView debugText;
    private Runnable guideTask;
    FeatureController featureController;
    private RelativeLayout bottomOverlay;
    BubbleAnimator commentBarController;
    boolean cameraBusy;
    boolean connecting;
    boolean hasFaceSupport, hasPanoSupport;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private Toast toast;
    int lastMode;
    long lastFrameMillis;
    long lastCaptureMillis;
    DeviceConnector deviceConnector;
    private BluetoothDeviceScanner bleScanner;
    CameraView cameraView;
    int cameraMode, cameraSubMode;
    long elapsedMillis;
    private ThumbController releaseUiState;
    private int rotationDegrees;
    ViewGroup homeLayout;
    private ImageView backButton;
    ImageView flashIcon, detectIcon;
    ImageView flashButton;
    ImageView buttonGrid;
    private View flashMenuView;
    ViewGroup bottomBar3;
    private ImageView gridButton2;
    ImageView faceIcon;
    ImageView flashImage;
    ImageView exitToggle;
    private ImageView lockButton;
    View buttonTop;
    private ImageView picBotIcon;
    private View captureButtonBox2, buttonBottom, buttonLeft, buttonRight;
    private RotateLayout mainRotateLayout, bottomRotateLayout;
    private RelativeLayout panelLayout;
    private int lastOrientation = 0;
    private OrientationEventListener orientationListener = null;
    int dialogStyle = 0;
    int screenRotation = 0;
    private View overlayView = null;
    private View exposurePanel = null;
    private RotateAlertDialog confirmDialog = null;
    RotateAlertDialog faceRecDialog = null;
    private RotateAlertDialog exitDialog = null;
    private RotateAlertDialog filterPanel = null;
    RotateAlertDialog networkErrorDialog = null;
    RotateAlertDialog beautyPanel = null;
    private boolean isLandscape = false;
    int pendingRequest = 0;
    private Toast debugToast = null;
    private boolean isFinishingCapture = false;
    /**
     * A daemon timer, so its thread does not keep the process alive.
     */
    private Timer uiTimer = new Timer(true);
    List<LiveItem> liveEntries = new ArrayList<>();
    private boolean isAudioEnabled = false;
    boolean isFacebookLive = false;
    boolean isYouTubeLive = false;
    private Runnable delayedCapture = new Runnable() {
        @Override
        public final void run() {
            // The command is sent only if the dock is ready when this runs. Otherwise the request
            // is dropped, not retried.
            if (Main.this.videoController.getDockManager().ready) {
                Main.this.handleCameraCommand(501);
            }
        }
    };
    private final Object lock = new Object();
    private Runnable reloadTask = new Runnable() {
        @Override
        public final void run() {
            // The scan is stopped only when an adapter was obtained.
            if (Main.this.bluetoothAdapter != null) {
                Main.this.stopScan();
            }
        }
    };
    /**
     * Keyed by int, so lookups avoid boxing.
     */
    private SparseArray<IntPair> pendingSlots = new SparseArray<>();
    private Stitcher.Listener stitchCallback = new Stitcher.Listener() {
        @Override
        public final void onStart() {
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (!Main.this.isFinishing()) {
                        Main.this.progressDialog = LoadingDialog.create(Main.this, TextFormatter.getPanoramaTypeLabel(Main.this, Main.this.currentMode), Main.this.getString(R.string.Stitching) + Main.this.getString(R.string.Please_wait_a_minute), Main.this.dialogStyle);
                        Main.this.progressDialog.show();
                        Main.this.refreshDock();
                    }
                }
            });
        }

        @Override
        public final void onSuccess(final Bitmap bitmap) {
            // The stitch state is cleared before any UI work, because the dialog and result
            // handling are posted to the UI thread and run later.
            Main.clearStitchState();
            // onStart only creates the dialog when the activity isn't finishing, so it may still
            // be null here.
            if (!Main.this.isFinishing() && Main.this.progressDialog != null && Main.this.progressDialog.isShowing()) {
                Main.this.progressDialog.dismiss();
            }
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Main.this.captureControl.handleBack();
                    // A null bitmap is treated as a failed stitch.
                    if (bitmap != null) {
                        Main.showStitchResult(Main.this, bitmap);
                        Main.this.showDialog(Main.this.getString(R.string.Success), Main.this.getString(R.string.Stitch_done), -1);
                    } else {
                        Main.this.showDialog(Main.this.getString(R.string.Failure), Main.this.getString(R.string.Stitch_fail), -1);
                    }
                    if (!Main.this.isFinishing()) {
                        Main.this.refreshDock();
                    }
                }
            });
        }

        @Override
        public final void onFailure(boolean noRetry) {
            // As on success, the state is cleared first, whichever path follows.
            Main.clearStitchStateFailed();
            if (!Main.this.isFinishing() && Main.this.progressDialog != null && Main.this.progressDialog.isShowing()) {
                Main.this.progressDialog.dismiss();
            }
            // This is posted before either dialog, so the capture screen steps back first.
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Main.this.captureControl.handleBack();
                }
            });
            // With noRetry the flow ends with a plain failure notice. Otherwise the user is
            // offered a retry.
            if (noRetry) {
                Main.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Main.this.showDialog(Main.this.getString(R.string.Failure), Main.this.getString(R.string.Stitch_fail), -1);
                    }
                });
                return;
            }
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // filterPanel is cleared by both answers, so a non-null value means the retry
                    // dialog is open.
                    Main.this.filterPanel = new RotateAlertDialog(Main.this, R.d.H);
                    Main.this.filterPanel.rotate(Main.this.screenRotation);
                    Main.this.filterPanel.show(TextFormatter.getPanoramaTypeLabel(Main.this, Main.this.currentMode), Main.this.getString(R.string.Stitch_fail_retry), Main.this.getString(android.R.string.yes), new Runnable() {
                        @Override
                        public final void run() {
                            Main.this.filterPanel = null;
                            // A retry reuses the same callback, so another onStart and onSuccess
                            // or onFailure round follows.
                            if (Main.this.panoramaController != null) {
                                Main.this.panoramaController.stitchCaptured(Main.this.stitchCallback);
                            }
                        }
                    }, Main.this.getString(android.R.string.no), new Runnable() {
                        @Override
                        public final void run() {
                            Main.this.filterPanel = null;
                        }
                    });
                }
            });
        }
    };
    private Runnable dismissDialog = new Runnable() {
        @Override
        public final void run() {
            // Dismiss only when the HUD and its dialog both report showing.
            if (RotationHud.isShowing() && RotationHud.getDialog().isShowing()) {
                RotationHud.getDialog().dismiss();
            }
        }
    };
    long captureIntervalMs = 1000L;
    private Runnable scanStopTask = new Runnable() {
        @Override
        public final void run() {
            Main.this.stopDeviceScan();
        }
    };
    private Object stitchLock = new Object();
    private SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // Ignored entirely when the camera reports no zoom support. The seek bar's auto-hide
            // is then not rearmed either.
            if (Main.this.cameraView.zoomSupported) {
                Main.this.autoHideSeekBar();
                int targetZoom = Main.progressToZoom(Main.this, progress);
                // Parameters are written only when the zoom step actually changes. Repeated
                // progress events on the same step cost no camera call.
                if (targetZoom != Main.this.cameraView.getZoom()) {
                    Main.this.cameraView.setCurrentZoom(targetZoom);
                    Camera.Parameters params = Main.this.cameraView.camera.getParameters();
                    params.setZoom(targetZoom);
                    Main.this.cameraView.camera.setParameters(params);
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar sb) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar sb) {
        }
    };
    private Runnable cancelGuideTask = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once guideTask is null, so running it twice is harmless. The pending
            // guide is unposted before its reference is dropped. Then both awaiting flags, the
            // add-point button and the progress indicator are reset.
            if (Main.this.guideTask != null) {
                Main.this.uiHandler.removeCallbacks(Main.this.guideTask);
                Main.this.awaitingPrimary = false;
                Main.this.awaitingSecondary = false;
                Main.this.guideTask = null;
                Main.this.addPointButton.setEnabled(true);
                WFApp.getInstance().dismissProgress();
            }
        }
    };
    List<ConnectionInfo> segments = new ArrayList<>();
    long pausedDuration = 0;
    private long pauseStartTime = 0;
    // Updates the recording time and blinks the record indicator once per second;
    // with a speed factor above 1 the time is scaled and refreshed every 100 ms.
    Runnable timerTask = new Runnable() {
        @Override
        public final void run() {
            CameraView cv = Main.this.cameraView;
            int blinkState = 0;
            long delay = 1000L;
            // While a recording is paused, the time text is left unchanged and the indicator stays
            // lit. The task keeps polling every second so it picks up again without being
            // reposted.
            if (cv != null && Main.this.cameraView.recording && Main.this.cameraView.isPaused()) {
                Main.setVisibility(Main.this.recordIndicator, View.VISIBLE);
                Main.this.uiHandler.postDelayed(this, 1000L);
                return;
            }
            long now = System.currentTimeMillis();
            // Paused time is left out by subtracting pausedDuration from the time since startTime.
            long elapsed = now - Main.this.startTime - Main.this.pausedDuration;
            // The blink phase is taken from wall-clock seconds before any scaling by counter, so
            // the indicator keeps a one-second rhythm. Example: 7300 ms gives 7 % 2 = 1, an odd
            // second.
            long blinkCycle = elapsed / 1000L % 2L;
            boolean halfSecond = blinkCycle == 1L;
            boolean eightHertz = false;
            // A counter above 1 divides the shown time and refreshes every 100 ms. A counter of 0
            // or 1 leaves the time unscaled and is never used as a divisor. Example: 8000 ms with
            // counter 4 shows 2000 ms.
            if (Main.this.counter > 1) {
                eightHertz = true;
                elapsed /= Main.this.counter;
                delay = 100L;
            }
            Main.this.elapsedMillis = elapsed;
            String timeStr = TextFormatter.formatDuration(elapsed, eightHertz);
            Main.this.timerText.setText(timeStr);
            // 4 equals View.INVISIBLE and 0 equals View.VISIBLE, so the indicator is hidden on
            // even seconds and shown on odd ones.
            if (!halfSecond) {
                blinkState = 4;
            }
            Main.setVisibility(Main.this.recordIndicator, blinkState);
            Main.this.uiHandler.postDelayed(this, delay);
        }
    };
    private long lastTimerTick = 0;
    private VolumeKeyDispatcher.KeyActionListener cameraCallback = new VolumeKeyDispatcher.KeyActionListener() {
        @Override
        public final void onCenterKey() {
            // On the center key, modes 3 and 1 fall back to mode 0.
            if (Main.this.cameraMode == 3 || Main.this.cameraMode == 1) {
                Main.this.setCameraMode(0);
            }
            if (Main.this.cameraView.recording) {
                Main.this.disableCaptureButton();
            }
        }

        @Override
        public final void onLeftKey() {
            // While recording, the left key does not start a new capture.
            if (Main.this.cameraView.recording) {
                Main.this.disableCaptureButton();
                return;
            }
            Main.this.startCapture(1);
        }

        @Override
        public final void onDownKey() {
            Main.handleDownKey(Main.this, true);
        }

        @Override
        public final void onUpKey() {
            Main.handleUpKey(Main.this, true);
        }

        @Override
        public final void onRightKey() {
            // The right key is ignored during recording.
            if (!Main.this.cameraView.recording) {
                Main.this.suspendCamera();
                Main.this.syncSeekBar(true);
            }
        }

        @Override
        public final void onEnterKey() {
            CameraView cameraView = Main.this.cameraView;
        }
    };
}
