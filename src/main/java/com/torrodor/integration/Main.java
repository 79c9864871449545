/*
 * Runs the main camera screen of an app that pairs a phone with a Bluetooth LE dock and remote.
 * initViews wires the preview, the face and object tracking views, the side-bar popups and an
 * optional live-broadcast layer, and the callbacks from setupDeviceCallbacks turn numeric dock and
 * remote codes into photo, video, zoom, panorama, tracking and preset actions. The field
 * cameraMode is the central state (0 home, 1 video ready, 2 starting, 3 recording, 4 and 5 the
 * live layouts); it changes only through setCameraMode, so updateModeViews always shows the
 * matching controls. One containerLayout hosts whichever side-bar popup is open, and its tag names
 * that popup so toggles, rotation and refreshMenuButtons agree. Device orientation is snapped to
 * right angles and spread to views and dialogs by updateRotation, and the device callbacks are
 * cleared in onPause and registered again in onResume.
 */
package com.torrodor.integration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;
import com.torrodor.analytics.ActivityNavigator;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.analytics.GaReporter;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.analytics.VolumeKeyDispatcher;
import com.torrodor.anim.ViewAnimator;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.camare.GestureRecognitionShowView;
import com.torrodor.camare.LayoutAnimator;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.BluetoothScoController;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraUtils;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.CameraMenuBuilder;
import com.torrodor.control.FaceSettings;
import com.torrodor.control.FocusOverlay;
import com.torrodor.control.GestureCaptureHelper;
import com.torrodor.control.PanelItem;
import com.torrodor.control.SensorTracker;
import com.torrodor.control.ThumbController;
import com.torrodor.device.DeviceConnector;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.FaceTrackingDialog;
import com.torrodor.dialog.LoadingDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.gimbal.AngleUtil;
import com.torrodor.gimbal.MoveFastSegment;
import com.torrodor.gimbal.ScanController;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.BubbleAnimator;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.OptionPanel;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.gui.ViewerListAdapter;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.live.LiveAction;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionYt;
import com.torrodor.live.LiveItem;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.panorama.Stitcher;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.ui.TextHelper;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.SoundPlayer;
import com.torrodor.util.StorageDirs;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import com.galnovio.wonderfiedock.model.DockManager;
import com.c.a.b.d_2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters: initViews builds the views and registers the device callbacks, onResume
 * registers them again and restarts scanning and rotation, onPause clears the callbacks and stops
 * scans and any recording, and onDestroy closes the Bluetooth links and drops most view
 * references. finish removes the activity from the ActivityStack it joined in initViews.
 */
public class Main extends CustomActivity implements LifecycleListener {
    /**
     * Row holder for PointAdapter, kept in the row's tag so a recycled row reuses its label and
     * image views instead of searching for them again.
     */
    private static final class ItemHolder {
        ImageView icon;
        TextView label;

        private ItemHolder() {
        }
    }

    /**
     * One move-fast point. startValue holds the pan reading and endValue the tilt reading taken
     * from the dock, and text is the image source PointAdapter hands to the image loader for the
     * row's thumbnail.
     */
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
     * Drives the live-broadcast counter: onLiveConnected posts it, and onLiveEnded and endLive
     * remove it from uiHandler. It reposts itself every intervalMs, so it runs until removed.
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
            // While a recording is paused the counter is frozen: the dot stays visible and the
            // check repeats each second. resumeRecording adds the paused span to pausedDuration,
            // so the time carries on from where it stopped.
            if (Main.this.cameraView != null && Main.this.cameraView.recording && Main.this.cameraView.isPaused()) {
                Main.setVisibility(Main.this.recordIndicator, View.VISIBLE);
                Main.this.uiHandler.postDelayed(this, 1000L);
                return;
            }
            // Example: startTime 10,000 ms, 2,000 ms paused in total and now 25,000 ms give 13,000
            // ms; that is shown formatted, and 13 whole seconds are passed to the live action.
            long elapsed = System.currentTimeMillis() - Main.this.startTime - Main.this.pausedDuration;
            Main.this.elapsedMillis = elapsed;
            String formatted = TextFormatter.formatDuration(elapsed, false);
            Main.this.liveStreamer.setStartTime(Main.this.elapsedMillis / 1000L);
            timeView.setText(formatted);
            Main.this.uiHandler.postDelayed(this, intervalMs);
        }
    }

    /**
     * Read once when the class loads. The value PicBot changes which icons show in video mode,
     * marks video options in the video menu and makes tracking choices return to the home mode.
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
    ImageView exitVideoButton;
    ImageView recordIndicator, viewNarrow, viewWide, stopRecordButton;
    TextView timerText;
    /**
     * Wall-clock start of the current recording or live, set by startCaptureNow and
     * onLiveConnected; the timers and stopRecording take now minus this value minus
     * pausedDuration.
     */
    long startTime;
    /**
     * Speed factor of the current recording, copied from the mode passed to startCaptureNow;
     * timerTask divides the elapsed time by it when it is above 1.
     */
    int recordSpeed;
    boolean startedOnFrontCamera;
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
    AuxiliaryManager auxiliaryManager;
    FaceTrackingDialog faceTrackingDialog;
    private long lastTapTime;
    CaptureController captureController;
    private TextView statusText2Holder;
    private ImageView statusIcon;
    ObjectTrackView objectTrackView;
    FaceSurfaceView faceSurfaceView;
    ImageLoaderWrapper imageLoader;
    boolean childReparented;
    ImageView flipButton;
    private TextView labelText;
    DisplayMetrics displayMetrics;
    /**
     * Width in pixels of each side bar (homeLayout and bottomBar3) and of the main rotate layout's
     * side margins. It is computed once in initViews and is also the square target size for
     * gallery and video thumbnails.
     */
    int previewSize = 0;
    /**
     * Panorama mode chosen last: 10, 20 or 40. showPanoramaHint and the stitch dialogs use it for
     * their label and hint text.
     */
    private int currentMode;
    Handler uiHandler = new Handler();
    CameraMenuBuilder cameraHelper;
    private GestureCaptureHelper gestureCaptureHelper;
    FocusOverlay captureControl;
    OptionPanel bottomPanelController;
    /**
     * Flash mode: 1 auto, 2 on, 3 off, the values the flash menu assigns and toggleFlash cycles
     * through. initViews restores it from preferences.
     */
    int flashMode = 1;
    Handler delayHandler = new Handler();
    private long lastPressTime;
    private Thread focusThread;
    Runnable focusTask;
    PopupWindow filterPopup, modePopup;
    ListView filterList;
    View addPointButton;
    PointAdapter menuAdapter;
    /**
     * Set together when the add-point button asks the dock for both angle readings. Dock commands
     * 261 and 262 each clear one, and the point is added only after both are clear.
     */
    private boolean awaitingPrimary, awaitingSecondary;
    private boolean isBusy;
    boolean skipMenuOnDismiss;
    /**
     * First reading, stored by dock command 261 and passed to addMovePoint as the pan value.
     */
    private int pendingX;
    /**
     * Second reading, stored by dock command 262 and passed to addMovePoint as the tilt value.
     */
    private int lastStatus;
    private TextView debugText;
    private Runnable guideTask;
    private RelativeLayout bottomOverlay;
    BubbleAnimator commentBarController;
    /**
     * True from startLiveConnecting until endLive; while it is set, onPause and back end the live
     * instead of only stopping the recording.
     */
    boolean liveActive;
    /**
     * Set while a live connects; startScan and startDeviceScan start nothing while it is set
     * unless they are forced.
     */
    boolean connecting;
    boolean hasFaceSupport, liveThumbnailPending;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private Toast toast;
    /**
     * Tracking command to restore: showObjectTrack sets it to 505, and onPause copies it into
     * rotationDegrees when the face icon is selected.
     */
    int lastMode;
    /**
     * Time of the last remote connection attempt started from an LE scan result, used to keep
     * those attempts at least captureIntervalMs apart.
     */
    long lastFrameMillis;
    long lastCaptureMillis;
    /**
     * Device panel shown over bottomFrame when the config uses the connect popup; the
     * connection-state listeners stop it and null it through clearDeviceConnector.
     */
    DeviceConnector deviceConnector;
    private BluetoothDeviceScanner bleScanner;
    CameraView cameraView;
    /**
     * cameraMode is the screen state updateModeViews shows; cameraSubMode is the last speed or
     * sub-mode passed to selectCameraMode.
     */
    int cameraMode, cameraSubMode;
    long elapsedMillis;
    private ThumbController releaseUiState;
    /**
     * Holds a tracking command code, not an angle: onPause stores lastMode here when the face icon
     * is selected and 0 otherwise, and onResume replays it through handleCameraCommand, where 0
     * does nothing.
     */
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
    View buttonTop;
    private ImageView picBotIcon;
    private View captureButtonBox2, buttonBottom, buttonLeft, buttonRight;
    private RotateLayout mainRotateLayout, bottomRotateLayout;
    private RelativeLayout panelLayout;
    /**
     * Device orientation last accepted by handleOrientationChanged, snapped to 0, 90, 180 or 270.
     */
    private int lastOrientation = 0;
    private OrientationEventListener orientationListener = null;
    /**
     * dialogStyle is the counter-rotation given to single icons and tracking views, and
     * screenRotation the rotation given to whole rotate layouts and dialogs; updateRotation sets
     * them so that they add up to a multiple of 360.
     */
    int dialogStyle = 0;
    int screenRotation = 0;
    private View overlayView = null;
    private View exposurePanel = null;
    /**
     * updateRotation rotates each of these dialogs that is non-null to screenRotation. The connect
     * dialog and the stitch retry dialog null their own field from their buttons.
     */
    private RotateAlertDialog confirmDialog = null;
    RotateAlertDialog faceRecDialog = null;
    private RotateAlertDialog exitDialog = null;
    private RotateAlertDialog filterPanel = null;
    RotateAlertDialog networkErrorDialog = null;
    RotateAlertDialog beautyPanel = null;
    /**
     * Set by remote command 60, which turns infrared mode on, and cleared by 61; stopCapture asks
     * the remote for data while it is set.
     */
    private boolean isLandscape = false;
    int pendingRequest = 0;
    private Toast debugToast = null;
    /**
     * Guarded by stitchLock; clearStitchState resets it when a stitch ends either way.
     */
    private boolean isFinishingCapture = false;
    private Timer uiTimer = new Timer(true);
    List<LiveItem> liveEntries = new ArrayList<>();
    private boolean isAudioEnabled = false;
    boolean isFacebookLive = false;
    boolean isYouTubeLive = false;
    /**
     * Posted by checkDeviceAfterDelay 1.5 s after the permissions are granted; it starts tracking
     * through command 501 only if the dock is connected by then.
     */
    private Runnable delayedCapture = new Runnable() {
        @Override
        public final void run() {
            if (Main.this.videoController.getDockManager().connected) {
                Main.this.handleCameraCommand(501);
            }
        }
    };
    /**
     * Guards bluetoothAdapter and scanCallback, which startScan, stopScan and the LE scan callback
     * can all reach.
     */
    private final Object lock = new Object();
    /**
     * Posted by startScan to stop the LE scan 3.5 s later; each post first removes the older copy,
     * so the window restarts from the latest call.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public final void run() {
            if (Main.this.bluetoothAdapter != null) {
                Main.this.stopScan();
            }
        }
    };
    private SparseArray<IntPair> pendingSlots = new SparseArray<>();
    /**
     * One listener serves both the first stitch and every retry, so a failed retry comes back to
     * onFailure and can offer another retry.
     */
    private Stitcher.Listener stitchCallback = new Stitcher.Listener() {
        @Override
        public final void onStart() {
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (!Main.this.isFinishing()) {
                        // The title is the label of the current panorama mode and the message is
                        // the two strings joined.
                        Main.this.progressDialog = LoadingDialog.create(Main.this, TextFormatter.getPanoramaTypeLabel(Main.this, Main.this.currentMode), Main.this.getString(R.string.Stitching) + Main.this.getString(R.string.Please_wait_a_minute), Main.this.dialogStyle);
                        Main.this.progressDialog.show();
                        Main.this.refreshDock();
                    }
                }
            });
        }

        @Override
        public final void onSuccess(final Bitmap bitmap) {
            // The stitch flag is cleared before the progress dialog is dismissed and the result is
            // shown.
            Main.this.clearStitchState();
            if (!Main.this.isFinishing() && Main.this.progressDialog != null && Main.this.progressDialog.isShowing()) {
                Main.this.progressDialog.dismiss();
            }
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Main.this.captureControl.refocus();
                    // A null bitmap is reported as a failure rather than saved.
                    if (bitmap != null) {
                        Main.saveSnapshot(Main.this, bitmap);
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
            Main.this.clearStitchState();
            if (!Main.this.isFinishing() && Main.this.progressDialog != null && Main.this.progressDialog.isShowing()) {
                Main.this.progressDialog.dismiss();
            }
            Main.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Main.this.captureControl.refocus();
                }
            });
            // With noRetry only the failure HUD shows; otherwise the user is asked whether to
            // stitch the captured frames again.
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
                    // The retry dialog is kept in filterPanel so updateRotation can rotate it
                    // while it is open; both buttons null the field again, and yes restarts the
                    // stitch with this same listener.
                    Main.this.filterPanel = new RotateAlertDialog(Main.this, R.d.H);
                    Main.this.filterPanel.rotate(Main.this.screenRotation);
                    Main.this.filterPanel.show(TextFormatter.getPanoramaTypeLabel(Main.this, Main.this.currentMode), Main.this.getString(R.string.Stitch_fail_retry), Main.this.getString(android.R.string.yes), new Runnable() {
                        @Override
                        public final void run() {
                            Main.this.filterPanel = null;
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
    /**
     * Posted by showDialogTimed to close the HUD once its time is up.
     */
    private Runnable dismissDialog = new Runnable() {
        @Override
        public final void run() {
            if (RotationHud.isShowing() && RotationHud.getDialog().isShowing()) {
                RotationHud.getDialog().dismiss();
            }
        }
    };
    /**
     * Minimum gap in milliseconds between two connection attempts started from LE scan results,
     * kept separately for the dock and for the remote.
     */
    long captureIntervalMs = 1000L;
    /**
     * Posted by startDeviceScan to end the scanner's run 3.5 s later.
     */
    private Runnable scanStopTask = new Runnable() {
        @Override
        public final void run() {
            Main.this.stopDeviceScan();
        }
    };
    private Object stitchLock = new Object();
    /**
     * Maps drags on the vertical zoom bar to camera zoom. syncZoomBar and syncSeekBar detach it
     * while they set the progress, so moving the bar from code does not write the zoom back to the
     * camera.
     */
    private SeekBar.OnSeekBarChangeListener zoomChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (Main.this.cameraView.zoomSupported) {
                Main.this.autoHideSeekBar();
                // Example: progress 50 on a bar of 100 with a camera maximum of 60 gives zoom 30.
                int targetZoom = progressToZoom(progress);
                // Camera parameters are written only when the level changes, so progress steps
                // that round to the same zoom cost no camera call.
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
    /**
     * Posted for 5 s when the add-point button asks for readings; countdownTask removes it when
     * both readings arrive first, and releaseGuidePopup runs it at once when the popup closes.
     */
    private Runnable cancelGuideTask = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once countdownTask is null, so running it twice is harmless. The pending
            // point is unposted before its reference is dropped. Then both awaiting flags, the
            // add-point button and the progress indicator are reset.
            if (Main.this.countdownTask != null) {
                Main.this.uiHandler.removeCallbacks(Main.this.countdownTask);
                Main.this.awaitingPrimary = false;
                Main.this.awaitingSecondary = false;
                Main.this.countdownTask = null;
                Main.this.addPointButton.setEnabled(true);
                WFApp.getInstance().dismissProgress();
            }
        }
    };
    /**
     * The move-fast points in the order they were added. showMenuPopup clears it when it builds
     * the popup, dock command 104 clears it through clearItemsList, and the popup's start button
     * needs at least two entries.
     */
    List<ConnectionInfo> segments = new ArrayList<>();
    /**
     * Total milliseconds the current recording has spent paused; resumeRecording adds each pause
     * span, and the timers and stopRecording subtract it.
     */
    long pausedDuration = 0;
    /**
     * Start of the current pause, set by pauseRecording and read by resumeRecording.
     */
    private long pauseStartTime = 0;
    // Updates the recording time and blinks the record indicator once per second;
    // with a speed factor above 1 the time is scaled and refreshed every 100 ms.
    Runnable timerTask = new Runnable() {
        @Override
        public final void run() {
            CameraView cv = Main.this.cameraView;
            int blinkState = 0;
            long delay = 1000L;
            // A paused recording keeps the dot on and checks again a second later without updating
            // the time.
            if (cv != null && Main.this.cameraView.recording && Main.this.cameraView.isPaused()) {
                Main.setVisibility(Main.this.recordIndicator, View.VISIBLE);
                Main.this.uiHandler.postDelayed(this, 1000L);
                return;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - Main.this.startTime - Main.this.pausedDuration;
            // The blink phase is taken from wall-clock seconds before any scaling by recordSpeed, so
            // the indicator keeps a one-second rhythm. Example: 7300 ms gives 7 % 2 = 1, an odd
            // second.
            long blinkCycle = elapsed / 1000L % 2L;
            boolean halfSecond = blinkCycle == 1L;
            boolean eightHertz = false;
            // A recordSpeed above 1 divides the shown time and refreshes every 100 ms. A recordSpeed of 0
            // or 1 leaves the time unscaled and is never used as a divisor. Example: 8000 ms with
            // recordSpeed 4 shows 2000 ms.
            if (Main.this.recordSpeed > 1) {
                eightHertz = true;
                elapsed /= Main.this.recordSpeed;
                delay = 100L;
            }
            // elapsedMillis keeps the value as shown, already divided by recordSpeed.
            Main.this.elapsedMillis = elapsed;
            String timeStr = TextFormatter.formatDuration(elapsed, eightHertz);
            Main.this.timerText.setText(timeStr);
            if (!halfSecond) {
                blinkState = 4;
            }
            // blinkState 0 is View.VISIBLE and 4 is View.INVISIBLE, so the dot shows in odd
            // seconds and hides in even ones while keeping its place in the layout.
            Main.setVisibility(Main.this.recordIndicator, blinkState);
            // Reposts itself; resetMenuState, stopCapture and startCaptureNow remove it from
            // uiHandler.
            Main.this.uiHandler.postDelayed(this, delay);
        }
    };
    private long lastTimerTick = 0;
    /**
     * Key actions from VolumeKeyDispatcher: center leaves the video modes and stops a recording,
     * left toggles a normal-speed recording, up and down zoom in large steps, right switches
     * camera when idle.
     */
    private VolumeKeyDispatcher.KeyActionListener cameraCallback = new VolumeKeyDispatcher.KeyActionListener() {
        @Override
        public final void onCenterKey() {
            // Modes 1 (video ready) and 3 (recording) return home first; a recording still running
            // is then stopped.
            if (Main.this.cameraMode == 3 || Main.this.cameraMode == 1) {
                Main.this.setCameraMode(0);
            }
            if (Main.this.cameraView.recording) {
                Main.this.requestStopRecording();
            }
        }

        @Override
        public final void onLeftKey() {
            if (Main.this.cameraView.recording) {
                Main.this.requestStopRecording();
                return;
            }
            // Speed 1 starts a normal recording; startCapture ignores it while a recording is
            // starting or running.
            Main.this.startCapture(1);
        }

        @Override
        public final void onDownKey() {
            Main.zoomOut(Main.this, true);
        }

        @Override
        public final void onUpKey() {
            Main.zoomIn(Main.this, true);
        }

        @Override
        public final void onRightKey() {
            if (!Main.this.cameraView.recording) {
                Main.this.switchCamera();
                // The zoom bar is synced again after the switch, since its position comes from the
                // zoom and maximum of the camera now in use.
                Main.this.syncSeekBar(true);
            }
        }

        @Override
        public final void onEnterKey() {
            CameraView cameraView = Main.this.cameraView;
        }
    };
    ImageView recordButton;
    ImageView captureButton2;
    private RelativeLayout emoticonLayout;
    private SoundPlayer soundPlayer;
    TextView statusText2;
    private ImageView closerIcon;
    ThumbController orientationTracker;
    ImageView betaIcon;
    private ImageView exitButton;
    View lockButton;
    boolean liveReady;
    boolean liveRunning;
    boolean livePaused;
    boolean liveStopping;
    int modeIndex;

    /**
     * Builds the screen once. Later steps read views found by earlier ones, and the device
     * callbacks are registered before the start-up commands are written to a connected dock or
     * remote, so the order of these steps matters.
     */
    @Override
    protected final void initViews() {
        if (Build.VERSION.SDK_INT > 18) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Task comes from the launching intent; LiveFacebook or LiveYouTube, in any letter case,
        // marks a live start.
        String taskType = getIntent().getStringExtra("Task");
        if ("LiveFacebook".equalsIgnoreCase(taskType)) {
            isFacebookLive = true;
        } else if ("LiveYouTube".equalsIgnoreCase(taskType)) {
            isYouTubeLive = true;
        }
        // isAudioEnabled is true only for a live start, and then checkDeviceAfterDelay skips
        // automatic face tracking.
        isAudioEnabled = isFacebookLive || isYouTubeLive;
        // Without camera permission both camera and audio are requested; with it, only audio is
        // checked under request code 1001. Each grant path ends in checkDeviceAfterDelay, and
        // onRequestPermissionsResult handles the results by code.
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
        setContentView(R.layout.main);
        // When true, popups are rotated as one block and placed again on rotation; when false,
        // each popup button is rotated on its own. Every popup builder checks it.
        childReparented = AppConfig.getInstance().isRotateAlertLinLay();
        imageLoader = new ImageLoaderWrapper();
        // Pairs with finish, which removes the activity from the stack again.
        ActivityStack.getInstance().pushActivity(this);
        StorageDirs.init(
                Environment.getExternalStorageDirectory() + "/Fiedora",
                FileStorage.getAppVideoDirPath(),
                FileStorage.getAppVideoIconDirPath(),
                FileStorage.getAppImageDirPath(),
                FileStorage.getFilesDirPath() + "ImageIcon",
                FileStorage.getFilesDirPath() + "Capture",
                FileStorage.getAppImageDirPath());
        displayMetrics = CameraUtils.getDisplayMetrics2(this);
        soundPlayer = new SoundPlayer(this);
        // Sound ids 1 and 2 key the two loaded clips; the camera view and the capture controller
        // receive this same player.
        soundPlayer.loadSound(1, R.raw.sound_primary);
        soundPlayer.loadSound(2, R.raw.sound_secondary);
        // Side bar width: the gap between a 16:9 frame and a frame 1.33 times the screen height,
        // split over both sides, plus one density unit. Example: height 1080 and density 3 give
        // (1920 - 1436) / 2 + 3 = 245 pixels.
        previewSize = (displayMetrics.heightPixels * 16 / 9 - (int) (displayMetrics.heightPixels * 1.33f)) / 2 + (int) (displayMetrics.density * 1.0f);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // Set only for the gimbal family when the config makes the back camera the default.
        cameraView.forceBackCamera = ProductPrefs.isGimbalFamilyChoice(this) && AppConfig.getInstance().isGimbalDefaultCameraFacingBack();
        cameraView.setShutterSoundPlayer(soundPlayer);
        cameraView.setVideoStatusListener(new MainLiveStatusListener(this));
        cameraView.setCaptureListener(new MainCaptureListener(this));
        cameraView.setZoomListener(new MainZoomListener(this));
        cameraView.setRecordListener(new MainRecordListener(this));
        cameraView.setRecordStateListener(new MainRecordStateListener(this));
        cameraView.setFaceStateListener(new MainFaceStateListener(this));
        homeLayout = (ViewGroup) findViewById(R.id.home_layout);
        // Both side bars take the computed width, and the main rotate layout gets the same width
        // as its left and right margins below, so the panel sits between the bars.
        homeLayout.getLayoutParams().width = previewSize;
        bottomBar3 = (ViewGroup) findViewById(R.id.bottom_bar3);
        bottomBar3.getLayoutParams().width = previewSize;
        backButton = (ImageView) findViewById(R.c.bc);
        flashIcon = (ImageView) findViewById(R.c.aM);
        detectIcon = (ImageView) findViewById(R.id.detect_icon);
        // Saved photos and videos show their thumbnail on the gallery icon.
        imageView = detectIcon;
        flashMenuView = findViewById(R.id.flash_menu_view);
        gridButton2 = (ImageView) findViewById(R.c.aP);
        faceIcon = (ImageView) findViewById(R.c.am);
        // The face icon is the button the face tracking menu toggles and selects.
        faceTrackingButton = faceIcon;
        picBotIcon = (ImageView) findViewById(R.c.an);
        flashImage = (ImageView) findViewById(R.c.ax);
        // The fun (panorama) menu opens beside flashImage, and the video menu beside exitToggle.
        funButton = flashImage;
        exitToggle = (ImageView) findViewById(R.c.aB);
        videoButton = exitToggle;
        autoModeButton = (ImageView) findViewById(R.id.auto_mode_button);
        exitButton = (ImageView) findViewById(R.c.aq);
        lockButton = findViewById(R.c.aL);
        View extraButton = findViewById(R.c.ai);
        flashButton = (ImageView) findViewById(R.c.dM);
        // The beta tracking button exists only when the config opens the beta option; otherwise
        // its view is hidden and betaIcon stays null.
        if (AppConfig.getInstance().isBetaOptionOpen()) {
            betaIcon = (ImageView) findViewById(R.c.T);
            betaIcon.setVisibility(View.VISIBLE);
        } else {
            setVisibilityById(R.c.T, View.GONE);
        }
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            liveIcon = (ImageView) findViewById(R.id.live_icon);
            liveBroadcastButton = liveIcon;
            // With exactly one live platform the button shows that platform's icon; with more it
            // keeps the layout's icon and opens a choice menu.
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
        // If flashImage sits directly in a side bar it is shown itself; otherwise its parent group
        // is the view made visible.
        ImageView flashImageView = flashImage;
        View targetView = (flashImageView.getParent() == bottomBar3 || flashImage.getParent() == homeLayout)
                ? flashImageView : (ViewGroup) flashImageView.getParent();
        AppConfig.getInstance();
        setVisibility(targetView, View.VISIBLE);
        flashMode = PrefsHelper.getFlashMode(this);
        updateFlashIcon();
        loadGalleryThumbnail();
        // A single listener handles all these toolbar buttons; several lookups are optional and
        // are skipped when the layout lacks them.
        MainMenuClickListener clickListener = new MainMenuClickListener(this);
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
        // The lock button shows only when manual control is enabled in the config.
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
        layoutParams.setMargins(previewSize, 0, previewSize, 0);
        panelLayout = (RelativeLayout) mainRotateLayout.findViewById(R.id.panel_layout);
        bottomRotateLayout = (RotateLayout) findViewById(R.id.bottom_rotate_layout);
        controlBar = (RelativeLayout) bottomRotateLayout.findViewById(R.id.control_bar);
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.zoom_seek_bar);
        // Zoom starts at 0, and syncSeekBar(false) positions the bar without showing it.
        cameraView.setCurrentZoom(0);
        syncSeekBar(false);
        // gestureCaptureHelper exists only with manual control; refreshDock, toggleDockState and
        // onDockReady check it for null.
        if (AppConfig.getInstance().isManualEnable()) {
            gestureCaptureHelper = new GestureCaptureHelper(this, panelLayout, cameraView);
            gestureCaptureHelper.setResetListener(new GestureListener(this));
        }
        captureControl = new FocusOverlay(this, cameraView);
        captureControl.setListener(new FocusGestureListener(this));
        captureControl.attach();
        bottomPanelController = new OptionPanel(this, controlBar);
        containerLayout = (RelativeLayout) findViewById(R.id.container_layout);
        statusText = (TextView) findViewById(R.id.status_text);
        PrefsHelper.applyTextStyle(statusText);
        rotateLayout = (RotateLayout) findViewById(R.id.rotate_layout);
        recordIndicator = (ImageView) findViewById(R.id.record_indicator);
        timerText = (TextView) findViewById(R.id.timer_text);
        exitVideoButton = (ImageView) findViewById(R.id.capture_button);
        exitVideoButton.setOnClickListener(new MainModeResetClickListener(this));
        recordButton = (ImageView) findViewById(R.id.delete_icon);
        recordButton.setOnClickListener(new MainStartCaptureClickListener(this));
        stopRecordButton = (ImageView) findViewById(R.id.mode_toggle);
        stopRecordButton.setOnClickListener(new MainStopRecordingClickListener(this));
        secondaryRotateLayout = (RotateLayout) findViewById(R.id.secondary_rotate_layout);
        captureButton2 = (ImageView) findViewById(R.id.capture_button2);
        flipButton = (ImageView) findViewById(R.id.flip_button);
        // The flip button toggles object tracking during video.
        mObjectTrackButton = flipButton;
        captureButton2.setOnClickListener(new MainFaceTrackingClickListener(this));
        if (flipButton != null) flipButton.setOnClickListener(new MainObjectTrackingClickListener(this));

        // Rotation
        cameraRotateLayout = (RotateLayout) findViewById(R.id.camera_rotate_layout);
        // orientationTracker exists only when the layout has the camera rotate layout;
        // disableControls does nothing without it.
        if (cameraRotateLayout != null) {
            orientationTracker = new ThumbController(cameraRotateLayout, false);
            orientationTracker.setListener(new MainThumbControlListener(this));
        }
        bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
        containerLayout2 = (FrameLayout) findViewById(R.id.container_layout2);
        // The device controller is built and its callbacks registered before the start-up commands
        // below are written.
        videoController = new BleDeviceController(this);
        setupDeviceCallbacks();

        // A dock already connected receives a start-up command and lastTapTime records when; a
        // connected remote receives its own start-up command.
        if (videoController.getDockManager().connected) {
            videoController.getDockManager().writeCommand(CommandBytes.commandSlot05);
            lastTapTime = System.currentTimeMillis();
        }
        if (videoController.getRemoteManager().connected) {
            videoController.getRemoteManager().writeCommand(CommandBytes.commandSlot47);
        }

        captureController = new CaptureController(this, soundPlayer, cameraView);
        // The countdown overlay is added over the whole content at full size, so its text and the
        // closer icon show above any mode.
        View overlayView = LayoutInflater.from(this).inflate(R.layout.countdown_overlay, null);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-1, -1);
        overlayParams.gravity = Gravity.CENTER;
        addContentView(overlayView, overlayParams);
        auxiliaryManager = AuxiliaryManager.create(this, getString(R.string.Closer));
        statusText2 = (TextView) overlayView.findViewById(R.id.countdown_text);
        PrefsHelper.applyTextStyle(statusText2);
        closerIcon = (ImageView) overlayView.findViewById(R.id.closer_icon);

        // Padding is 8% of the longer screen side on each edge. Example: 1920 by 1080 gives 153
        // pixels.
        int maxDimension = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int padding = (int) (maxDimension * 0.08f);
        closerIcon.setPadding(padding, padding, padding, padding);

        faceView = (FaceView) findViewById(R.id.face_view);
        faceView.setCameraView(cameraView);
        faceView.setCameraController(videoController);
        faceView.setCountdownText(statusText2);
        // With the double-mode frame turned off in the config, no hint icon is given to either
        // face view.
        if (AppConfig.getInstance().isDoubleModeFrameOff()) {
            faceView.setFaceIcon((ImageView) null);
        } else {
            faceView.setFaceIcon(closerIcon);
        }
        faceView.setCountdownListener(captureController);
        faceView.setFaceStateCallback(new MainFaceViewFocusCallback(this));
        if (Preferences.isLateBeautyEnabled()) {
            faceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.face_tracking_frame_alt, null));
        } else {
            faceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.face_tracking_frame, null));
        }
        cameraView.setFaceListener(new MainFaceListener(this));
        faceView.setStateListener(new MainFaceViewStateListener(this));
        faceView.setCaptureListener(new MainFaceViewCaptureListener(this));
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.face_surface_view);
        // Drawn above the window with a transparent pixel format, so only what the surface view
        // paints covers the preview.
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
        faceSurfaceView.setCountListener(captureController);
        faceSurfaceView.setStateListener(new MainFaceSurfaceFocusCallback(this));
        if (Preferences.isLateBeautyEnabled()) {
            faceSurfaceView.setOverlayView(LayoutInflater.from(this).inflate(R.layout.surface_tracking_frame_alt, null));
        } else {
            // The overlay layout is looked up by name at run time; when the lookup gives no
            // positive id, no overlay is set.
            int layoutId = WFApp.getInstance().getResourceId("layout", "gw_swfacetracking_frame");
            if (layoutId > 0) {
                faceSurfaceView.setOverlayView(LayoutInflater.from(this).inflate(layoutId, null));
            }
        }
        cameraView.setFaceRectListener(new MainFaceRectListener(this));
        cameraView.setPreviewSizeListener(new MainPreviewSizeListener(this));
        faceSurfaceView.setFaceListener(new MainFaceSurfaceListener(this));
        // The controller receives both face views; useSurfaceFaceDetection and
        // useViewFaceDetection later decide which of them it drives.
        cameraController = new CameraController(this, videoController, cameraView, faceView, faceSurfaceView);
        cameraController.setListener(new FaceTrackingCallback(this));
        panoramaController = new PanoramaCapture(this, cameraView, videoController);
        // For the gimbal family the config decides whether the panorama capture is enabled.
        if (ProductPrefs.isGimbalFamilyChoice(this)) {
            panoramaController.setEnabled(AppConfig.getInstance().isGimbalPanoramaRecoverCameraFacing());
        }
        panoramaController.setCallback(new PanoramaDoneCallback(this));
        initTrackViews();
        GestureRecognitionShowView gestureView = (GestureRecognitionShowView) findViewById(R.id.gesture_view);
        TrackingManager.getInstance().setup(this, cameraView, statusText2, captureController);
        TrackingManager.getInstance().setGestureView(gestureView);
        // The framing buttons, ratio animator and sensor tracker are created only with photo scale
        // enabled; showControls and hideControls check the same flag before touching buttonLeft.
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
            cameraStatus.setRatioListener(captureHelper);
            cameraStatus.createViews();
        }
        // The live layer is added to the control bar once and kept hidden; updateModeViews shows
        // it in the live modes.
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            liveLayer = LayoutInflater.from(this).inflate(R.layout.live_layer, controlBar, false);
            controlBar.addView(liveLayer);
            liveLayer.setVisibility(View.GONE);
            bottomBar2 = (RelativeLayout) liveLayer.findViewById(R.id.bottom_bar2);
            emoticonLayout = (RelativeLayout) liveLayer.findViewById(R.id.emoticon_layout);
            connectingText = (TextView) bottomBar2.findViewById(R.id.connecting_text);
            liveStatusText = connectingText;
            counterText = (TextView) bottomBar2.findViewById(R.id.counter_text);
            effectButton = (ImageView) bottomBar2.findViewById(R.id.effect_button);
            connectingIcon = (ImageView) bottomBar2.findViewById(R.id.connecting_icon);
            commentIcon = (ImageView) bottomBar2.findViewById(R.id.comment_icon);
            View liveOption = bottomBar2.findViewById(R.id.live_option);
            mLivePrivacyLayout = (ViewGroup) liveLayer.findViewById(R.id.live_privacy_layout);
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
            controlContainer.setOnTouchListener(new MainControlTouchListener(this));
            MainLiveControlClickListener emoticonClick = new MainLiveControlClickListener(this);
            effectButton.setOnClickListener(emoticonClick);
            connectingIcon.setOnClickListener(emoticonClick);
            emoticonTwo.setOnClickListener(emoticonClick);
            emoticonOne.setOnClickListener(emoticonClick);
            commentIcon.setOnClickListener(emoticonClick);
            liveOption.setOnClickListener(emoticonClick);
            gridButton.setOnClickListener(emoticonClick);
            emoticonGroup.setOnClickListener(emoticonClick);
            // Messages 101 and 102 are sent by onLiveConnected and removed by endLive.
            liveHandler = new LiveHandler(this);
            // Reaction names map to the drawables the bubble animator floats over the live view,
            // each drawn 40 dp square.
            HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
            drawables.put("LIKE", getResources().getDrawable(R.drawable.fb_emot_like));
            drawables.put("LOVE", getResources().getDrawable(R.drawable.fb_emot_bigheart));
            drawables.put("HAHA", getResources().getDrawable(R.drawable.fb_emot_ha));
            drawables.put("ANGRY", getResources().getDrawable(R.drawable.fb_emot_angry));
            drawables.put("WOW", getResources().getDrawable(R.drawable.fb_emot_wa));
            drawables.put("SAD", getResources().getDrawable(R.drawable.fb_emot_wu));
            commentBarController.setDrawables(drawables);
            commentBarController.setItemSize(CommonUtils.dpToPx(this, 40.0f), CommonUtils.dpToPx(this, 40.0f));
        }
        // Enabled in onResume and disabled in onPause; each reading may update the snapped
        // rotation and is also passed raw to the camera view.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChanged(Main.this, orientation);
                cameraView.setDeviceOrientation(orientation);
            }
        };
        DeviceInfo.saveDeviceInfo(this);
        // Created once; dock command 105 shows it and 104 cancels it.
        if (debugToast == null) {
            debugToast = Toast.makeText(this, getString(R.string.infrared_debug_close), Toast.LENGTH_LONG);
        }
        PreferenceStore.defaultChoiceVideoFaceTracking = AppConfig.getInstance().isVideoFaceTrackingDefault();
        // A default mode of 1 opens in video through selectCameraMode and marks the video icon as
        // current.
        if (AppConfig.getInstance().getDefMode() == 1) {
            selectCameraMode(1);
            pendingRequest = 1;
            updateModeIcons(665);
        }
    }

    /**
     * Starts automatic face tracking 1.5 s later, except for a live start or when the config does
     * not ask for it.
     */
    public final void checkDeviceAfterDelay() {
        if (!isAudioEnabled && AppConfig.getInstance().isFiebotAutoStartFaceTracking()) {
            delayHandler.postDelayed(delayedCapture, 1500L);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window gains focus.
        if (Build.VERSION.SDK_INT >= 19) {
            // immersive sticky full screen
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Code 1000 is the camera request: when granted the camera opens and auto tracking is
     * scheduled, when refused the screen closes. Code 1001, the audio check, continues either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000:
                if (PermissionUtils.hasPermission(this, "android.permission.CAMERA")) {
                    cameraView.openCamera();
                    checkDeviceAfterDelay();
                    return;
                }
                finish();
                return;
            case 1001:
                checkDeviceAfterDelay();
                return;
            default:
                return;
        }
    }

    /**
     * Combines the snapped device orientation with the display rotation, rotates open dialogs, and
     * applies view rotation only in supported angles; the others get the warning overlay. Example:
     * lastOrientation 90 and display rotation 0 give screenRotation 90 and dialogStyle 270, a
     * supported case.
     */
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
        screenRotation = (lastOrientation + angle) % 360;
        // dialogStyle is the inverse angle: screenRotation 90 gives 270, 180 gives 180 and 0 stays
        // 0.
        dialogStyle = (360 - screenRotation) % 360;
        new StringBuilder("ui_rotation:").append(dialogStyle);
        if (confirmDialog != null) {
            confirmDialog.rotate(screenRotation);
        }
        if (beautyPanel != null) {
            beautyPanel.rotate(screenRotation);
        }
        if (faceRecDialog != null) {
            faceRecDialog.rotate(screenRotation);
        }
        if (exitDialog != null) {
            exitDialog.rotate(screenRotation);
        }
        if (filterPanel != null) {
            filterPanel.rotate(screenRotation);
        }
        if (networkErrorDialog != null) {
            networkErrorDialog.rotate(screenRotation);
        }
        // 270 and 0 are supported: views rotate, the dock learns the orientation and any overlay
        // is removed. 180 counts as supported only for an opposite-mounted gimbal in the config;
        // 90 and the other 180 cases show the overlay and leave the views as they were.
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

    /**
     * Spreads the current rotation to every rotating part: tracking views and icons take
     * dialogStyle, whole rotate layouts take screenRotation, and an open popup in containerLayout
     * is handled by its tag.
     */
    private void applyRotationToViews() {
        if (faceView != null) {
            faceView.setDisplayRotation(dialogStyle);
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setDisplayRotation(dialogStyle);
        }
        if (objectTrackView != null) {
            objectTrackView.setOrientation(dialogStyle);
        }
        if (orientationTracker != null) {
            orientationTracker.setRotation(screenRotation);
        }
        if (mainRotateLayout != null) {
            mainRotateLayout.setOrientation(screenRotation);
        }
        if (bottomRotateLayout != null) {
            bottomRotateLayout.setOrientation(screenRotation);
        }
        // The config can keep the video area unrotated.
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
        if (containerLayout.getTag() != null && containerLayout.getTag().equals("Video") && containerLayout.getVisibility() == View.VISIBLE) {
            // With whole-popup rotation the open popup is taken out and placed again by
            // positionPopup, which recomputes its margins and rotation for the new angle.
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(exitToggle, child);
            } else {
                rotateViewById(R.id.video_option_one, dialogStyle);
                rotateViewById(R.id.video_option_two, dialogStyle);
                rotateViewById(R.id.video_option_three, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("FaceTracking") && containerLayout.getVisibility() == View.VISIBLE) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                // The selected entry is noted by index before the popup is removed and selected
                // again once it is placed back.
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
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("Fun") && containerLayout.getVisibility() == View.VISIBLE) {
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
            // A panorama running when the device turns is cancelled and its buttons are cleared.
            if (panoramaController.isCapturing()) {
                findViewById(R.c.aR).setSelected(false);
                findViewById(R.c.aS).setSelected(false);
                findViewById(R.c.aT).setSelected(false);
                panoramaController.cancel();
            }
        } else if (containerLayout.getTag() != null && containerLayout.getTag().equals("FlashLight") && containerLayout.getVisibility() == View.VISIBLE) {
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
        } else if (containerLayout.getTag() != null && "Beta".equals(containerLayout.getTag()) && containerLayout.getVisibility() == View.VISIBLE) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(betaIcon, child);
            } else {
                rotateViewById(R.c.Q, dialogStyle);
                rotateViewById(R.c.R, dialogStyle);
                rotateViewById(R.c.S, dialogStyle);
            }
        } else if (containerLayout.getTag() != null && "Live".equals(containerLayout.getTag()) && containerLayout.getVisibility() == View.VISIBLE) {
            if (childReparented) {
                View child = containerLayout.getChildAt(0);
                containerLayout.removeAllViews();
                positionPopup(liveIcon, child);
            } else {
                rotateViewById(R.c.aC, dialogStyle);
                rotateViewById(R.c.aD, dialogStyle);
            }
        }
        // The HUD, the device panel and the settings panel rotate too when present.
        if (RotationHud.isShowing()) {
            RotationHud.rotate(dialogStyle);
        }
        if (deviceConnector != null) {
            deviceConnector.setRotation(dialogStyle);
        }
        if (mSettingsPanel != null) {
            mSettingsPanel.rotateButton(dialogStyle);
        }
    }

    private void rotateViewById(int viewId, int rotation) {
        setViewRotation(findViewById(viewId), rotation);
    }

    /**
     * Null-tolerant, so optional views absent from some layouts can be passed straight in; the
     * other small helpers here follow the same rule.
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

    /**
     * Shows who can see the live. With scope sharing, privacy index 0, 1 and 2 pick the all,
     * private and friends icon and text, and any other index leaves them; without it, a grey
     * placeholder shows until the cover image loads, when a cover URL exists, and the share name
     * is the text.
     */
    final void refreshLiveShareInfo() {
        ImageView shareIcon = (ImageView) ((ViewGroup) liveLayer.findViewById(R.c.f)).findViewById(R.c.ab);
        TextView shareText = (TextView) ((ViewGroup) liveLayer.findViewById(R.c.f)).findViewById(R.c.cU);
        if (liveStreamer != null) {
            if (liveStreamer.isScopeShare()) {
                switch (liveStreamer.getPrivacyIndex()) {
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
                shareIcon.setImageDrawable(new ColorDrawable(Color.parseColor("#e7e7e7")));
                if (!TextUtils.isEmpty(thumb)) {
                    d_2.a().a(thumb, new com.c.a.b.e.b(shareIcon), null, null);
                }
                shareText.setText(liveStreamer.getShareName());
            }
        }
    }

    /**
     * Rebuilds the orientation overlay for the current dialogStyle; the old one is removed first,
     * so its texts always match the new angle.
     */
    private void updateRecommendOverlay() {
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

    /**
     * Fills the overlay for the given angle: 270 says not recommended and can be dismissed by a
     * tap, while 90 and 180 say not supported and stay until the device turns back. The angle is
     * kept as the overlay's tag.
     */
    private void showOrientationOverlay(final int i) {
        overlayView = LayoutInflater.from(this).inflate(R.d.i, null);
        TextView errorTitle = (TextView) overlayView.findViewById(R.c.cJ);
        TextView errorMsg = (TextView) overlayView.findViewById(R.c.bF);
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
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (i == 270) {
                    removeOverlayView(view);
                }
            }
        });
        overlayView.setTag(i);
    }

    /**
     * Clears overlayView whenever a view is removed; the tap handler passes the overlay itself, so
     * both paths reset the field.
     */
    private void removeOverlayView(View view) {
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            overlayView = null;
        }
    }
	private RotateLayout firstForAllRotateLayout;
	RotateLayout secondForIndicatorRotateLayout;
	ImageView modeButton;
	RelativeLayout rotateParent;
	/**
	 * Start time for the transmission log of dock command 260.
	 */
	private long lastReset;
	boolean controlsEnabled;
	private boolean awaitingFirstReading;
	private boolean awaitingSecondReading;
	private int firstReading;
	private int secondReading;
	private Runnable readingsReadyTask;
	int lastCameraMode;
	ImageView itemsButton;
	ImageView filterButton;
	private View popupView;
	ViewGroup toolbarGroup;
	private ImageView exposureButton;
	private View topBar;
	private View rightPanel;
	int layoutMode = 1;
	private int cameraZoomStep = 0;
	private RotateAlertDialog dockDialog = null;
	private RotateAlertDialog remoteDialog = null;
	/**
	 * isClickPauseTime is true during the one-second window after a first shutter press while
	 * recording in remote capture mode 2; clickTimer holds the timer for that window.
	 */
	private boolean isClickPauseTime = false;
	private Timer clickTimer = new Timer(true);
	private Runnable dismissDialogTask = new Runnable() {
		@Override
		public final void run() {
			if (RotationHud.isShowing() && RotationHud.getDialog().isShowing()) {
				RotationHud.getDialog().dismiss();
			}
		}
	};

	final class OptionItem {
		String label;
		int iconId;
		int value;

		private OptionItem() {}
	}

	/**
	 * Registers the four device callbacks: dock commands, remote commands, and the dock and remote
	 * connection-state listeners. Called from initViews and again from onResume after onPause
	 * cleared them; each call builds new callback objects with their own held-zoom flags.
	 */
	private void setupDeviceCallbacks() {
		// 控制接收到的指令
		videoController.setDockStateCallback(new BleDeviceController.CommandCallback() {
			// Volatile because the held-zoom worker threads read them while the command callback
			// writes them; 404 and 406 set one and 407 clears both.
			volatile boolean zoomOutHeld;
			volatile boolean zoomInHeld;

			@Override
			public void onCommand(int command, byte[] data) {
				// cameraView is null after onDestroy, so late commands are dropped.
				if (cameraView == null) return;
				switch (command) {
				// 104 closes menus, stops tracking and gestures and empties the move-fast points,
				// then passes sub-mode 0 to selectCameraMode, which by product and config may
				// start a recording or enter video-ready mode.
				case 104:
					debugToast.cancel();
					resetIdleTimer();
					resumeViews();
					containerLayout.removeAllViews();
					hideToolbar();
					pauseViews();
					TrackingManager.getInstance().stop();
					clearItemsList();
					selectCameraMode(0);
					break;
				// 105 shows the debug toast and toggles the exposure panel when the layout has
				// one.
				case 105:
					debugToast.show();
					toggleVisibility(exposurePanel);
					break;
				// 200 shows the panorama hint and starts its capture unless the face icon is
				// selected.
				case 200:
					if (!faceIcon.isSelected()) {
						showPanoramaHint();
					}
					break;
				// 210 moves a running panorama capture on to its next step.
				case 210:
					if (panoramaController.isCapturing()) {
						panoramaController.advance();
					}
					break;
				// 220 offers a dock firmware update; remote command 90 offers the remote one.
				case 220:
					showIspUpdateDialog(Main.this, false);
					break;
				case 230:
					handleDockShortcut();
					break;
				// 240 answers a status request with the current cameraMode.
				case 240:
					videoController.sendDockReply(getStatusReply());
					break;
				case 250:
					break;
				// 410 carries the stabilizer state: byte 3 is the status, and byte 4 zero means
				// normal while non-zero means a fault shown in the HUD. The data must hold at
				// least five bytes.
				case 410:
					byte status = data[3];
					if (data[4] == 0) {
						updateStabilizerStatus(status);
					} else {
						updateStabilizerFault(status);
					}
					break;
				case 300:
					traceDockCommand();
					break;
				// 301 refreshes the tracking icons and bottom frame, closes the dock dialog, and
				// stops and drops the device connector after clearing its dock address.
				case 301:
					updateTrackIcons();
					setWrapContent();
					if (dockDialog != null) {
						dockDialog.hide();
						clearDockDialog();
					}
					if (deviceConnector != null) {
						deviceConnector.setDockAddress((String) null);
						deviceConnector.stop();
						clearDeviceConnector();
					}
					break;
				case 260:
					DeviceInfo.appendToDeviceFile("BLE Command Transmission:"
							+ (System.currentTimeMillis() - lastReset) + "ms\n");
					break;
				// 261 and 262 deliver the two readings. While the add-point flow waits, each
				// clears its flag and stores its value, and whichever arrives second posts
				// countdownTask; otherwise the reading goes to the running move-fast sweep, if
				// there is one.
				case 261:
					if (awaitingPrimary) {
						awaitingPrimary = false;
						pendingX = AngleUtil.parseDegreeFirst(data);
						// both readings have arrived
						if (!awaitingSecondary && countdownTask != null) {
							uiHandler.post(countdownTask);
						}
						break;
					}
					if (bleListener != null) {
						bleListener.onFirstReading(data);
					}
					break;
				case 262:
					if (awaitingSecondary) {
						awaitingSecondary = false;
						lastStatus = AngleUtil.parseDegreeSecond(data);
						if (!awaitingPrimary && countdownTask != null) {
							uiHandler.post(countdownTask);
						}
						break;
					}
					if (bleListener != null) {
						bleListener.onSecondReading(data);
					}
					break;
				// 263 and 264 are passed on to a running move-fast sweep.
				case 263:
					if (bleListener != null) {
						bleListener.onAckA();
					}
					break;
				case 264:
					if (bleListener != null) {
						bleListener.onAckB();
					}
					break;
				case 265:
					showDockWarning();
					break;
				case 266:
					hideDockWarning();
					break;
				case 267:
					updateDockState();
					break;
				// 271 toggles face tracking while recording, unless a move-fast sweep runs; when
				// idle it returns home, enables the controls and opens the face tracking menu.
				case 271:
					resetIdleTimer();
					traceFaceTracking();
					if (cameraView.recording) {
						traceFaceTrackingRecording();
						if (bleListener == null) {
							toggleTracking(Main.this);
							GaReporter.getInstance().reportRemoteFaceTracking(videoController.getDockManager(),
									isCameraActive());
						}
						break;
					}
					traceFaceTrackingIdle();
					enableControls();
					resetCaptureMode();
					containerLayout.removeAllViews();
					hideToolbar();
					pauseViews();
					showFaceTrackingMenu();
					if (findViewById(R.id.first_menu) != null) {
						refreshFirstMenu();
					}
					GaReporter.getInstance().reportRemoteFaceTracking(videoController.getDockManager(),
							isCameraActive());
					break;
				// 272 switches camera only when not recording, then updates the face views' scale.
				case 272:
					resetIdleTimer();
					traceSwitchCamera();
					if (cameraView.recording) break;
					switchCamera();
					releaseFaceViews();
					GaReporter.getInstance().reportRemoteSwitchCamera(videoController.getDockManager(), isFrontCamera());
					break;
				// 273, 274 and 275 first enable the controls and leave video-ready mode; nothing
				// happens while recording.
				case 273:
					resetIdleTimer();
					tracePanorama360();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					// Commands 273, 274 and 275 start the panorama with 20, 10 and 40
					// respectively.
					selectShootMode(20);
					GaReporter.getInstance().reportRemotePanorama360(videoController.getDockManager());
					break;
				case 274:
					resetIdleTimer();
					tracePanorama180();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					selectShootMode(10);
					GaReporter.getInstance().reportRemotePanorama180(videoController.getDockManager());
					break;
				case 275:
					resetIdleTimer();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					selectShootMode(40);
					GaReporter.getInstance().reportRemotePanorama180Center(videoController.getDockManager());
					break;
				case 310:
				case 311:
				case 312:
					showPanoramaHint();
					break;
				// 400 is the shutter. In video-ready mode it returns to the previous mode; while
				// recording, remote capture mode 1 stops the recording and mode 2 waits for a
				// second press; otherwise it takes a photo, or a frame from the running recording.
				case 400:
					videoController.onShutterCommand();
					resetIdleTimer();
					if (cameraMode == 1) {
						setCameraMode(lastCameraMode);
						break;
					}
					if (cameraView.recording && AppConfig.getInstance().getRemoteCaptureMode() == 1) {
						// Stop-video mode 1 uses the 408 path, which returns to video-ready mode
						// after stopping; otherwise the screen returns home.
						if (AppConfig.getInstance().getStopVideoMode() == 1) {
							stopRecording(408, false);
							break;
						}
						requestStopRecording();
						break;
					}
					if (cameraView.recording && AppConfig.getInstance().getRemoteCaptureMode() == 2) {
						// a second press within one second takes a photo, otherwise the timer handles a single press
						if (isClickPauseTime) {
							clickTimer.cancel();
							clickTimer = null;
							takeVideoPhotoHandler(command);
							GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(),
									isFrontCamera());
							isClickPauseTime = false;
							break;
						}
						isClickPauseTime = true;
						// Example: a press at 0 s opens the window; a second press at 0.6 s
						// cancels the timer and saves a frame; with no second press the task stops
						// the recording at 1 s.
						final Timer pressTimer = new Timer(true);
						clickTimer = pressTimer;
						TimerTask singlePressTask = new TimerTask() {
							@Override
							public final void run() {
								// The timer has run its only task, so its thread is released.
								pressTimer.cancel();
								isClickPauseTime = false;
								Main.this.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										requestStopRecording();
									}
								});
							}
						};
						clickTimer.schedule(singlePressTask, 1000L);
						break;
					}
					takeVideoPhotoHandler(command);
					GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(), isFrontCamera());
					break;
				// 401 is the video key: it stops a running recording; otherwise it prepares video
				// and either starts recording at once from home (remote video prepare config) or
				// enters video-ready mode, asking the remote to reset 2 s later when auto face
				// tracking is set.
				case 401:
					resetIdleTimer();
					if (cameraView.recording) {
						requestStopRecording();
						break;
					}
					cameraController.prepareVideo();
					reset();
					if (AppConfig.getInstance().isRemoteVideoPrepare()) {
						if (cameraMode == 0) {
							startCapture(1);
						} else if (cameraMode == 1) {
							selectCameraMode(0);
						}
						break;
					}
					setCameraMode(1);
					if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
						delayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								videoController.requestRemoteReset();
							}
						}, 2000L);
					}
					GaReporter.getInstance().reportRemoteVideo(videoController.getDockManager(), isFrontCamera());
					break;
				// 402 toggles pause and resume, and only while recording.
				case 402:
					if (cameraView.recording) {
						if (!cameraView.isPaused()) {
							pauseRecording(Main.this);
						} else {
							resumeRecording(Main.this);
						}
					}
					break;
				// 403 and 405 are single large zoom steps.
				case 403:
					resetIdleTimer();
					zoomIn(Main.this, true);
					GaReporter.getInstance().reportRemoteZoomClick(videoController.getDockManager(), true);
					break;
				// 404 starts a worker that zooms in one small step every 50 ms until 407 clears
				// the flag. Example: holding for 1 s gives about 20 steps.
				case 404:
					resetIdleTimer();
					zoomInHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomInHeld) {
								zoomIn(Main.this, false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomLongClick(videoController.getDockManager(), true);
					break;
				case 405:
					resetIdleTimer();
					zoomOut(Main.this, true);
					GaReporter.getInstance().reportRemoteZoomClick(videoController.getDockManager(), false);
					break;
				case 406:
					resetIdleTimer();
					zoomOutHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomOutHeld) {
								zoomOut(Main.this, false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomLongClick(videoController.getDockManager(), false);
					break;
				// 407 ends either held zoom of this callback.
				case 407:
					resetIdleTimer();
					zoomInHeld = false;
					zoomOutHeld = false;
					break;
				// 408 stops a running recording and returns to video-ready mode.
				case 408:
					resetIdleTimer();
					handleRemoteKey(command);
					break;
				default:
					break;
				}
			}
		});

		// Remote commands. Its held-zoom flags are separate from the dock's, so 50 ends only a
		// zoom started from the remote.
		videoController.setRemoteCallback(new BleDeviceController.CommandCallback() {
			volatile boolean zoomOutHeld;
			volatile boolean zoomInHeld;

			@Override
			public void onCommand(int command, byte[] data) {
				if (cameraView == null) return;
				switch (command) {
				// 10 is the remote shutter: in video-ready mode it returns to the previous mode,
				// otherwise it takes a photo or a frame from the recording.
				case 10:
					resetIdleTimer();
					if (cameraMode == 1) {
						setCameraMode(lastCameraMode);
						break;
					}
					takeVideoPhotoHandler(command);
					GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(), isFrontCamera());
					break;
				// 20 is the remote video key, like dock 401, but it also enables the controls and
				// leaves video-ready mode before preparing.
				case 20:
					resetIdleTimer();
					if (cameraView.recording) {
						requestStopRecording();
						break;
					}
					enableControls();
					resetCaptureMode();
					cameraController.prepareVideo();
					reset();
					if (!AppConfig.getInstance().isRemoteVideoPrepare()) {
						setCameraMode(1);
						if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									videoController.requestRemoteReset();
								}
							}, 2000L);
						}
						GaReporter.getInstance().reportRemoteVideo(videoController.getDockManager(), isFrontCamera());
						break;
					}
					if (cameraMode == 0) {
						startCapture(1);
					} else if (cameraMode == 1) {
						selectCameraMode(0);
					}
					break;
				// 50 ends any held zoom started by 31 or 41.
				case 50:
					resetIdleTimer();
					zoomInHeld = false;
					zoomOutHeld = false;
					break;
				case 90:
					showIspUpdateDialog(Main.this, true);
					break;
				case 92:
					break;
				// 30 and 40 are single zoom steps; 31 and 41 start a held zoom as dock 404 and 406
				// do.
				case 30:
					resetIdleTimer();
					zoomIn(Main.this, true);
					GaReporter.getInstance().reportRemoteZoomClick(videoController.getDockManager(), true);
					break;
				case 31:
					resetIdleTimer();
					zoomInHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomInHeld) {
								zoomIn(Main.this, false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomLongClick(videoController.getDockManager(), true);
					break;
				case 40:
					resetIdleTimer();
					zoomOut(Main.this, true);
					GaReporter.getInstance().reportRemoteZoomClick(videoController.getDockManager(), false);
					break;
				case 41:
					resetIdleTimer();
					zoomOutHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomOutHeld) {
								zoomOut(Main.this, false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomLongClick(videoController.getDockManager(), false);
					break;
				// 60 turns infrared mode on: the status text is cleared, and face or object
				// tracking that is selected is stopped with a HUD saying infrared mode took over.
				case 60:
					resetIdleTimer();
					if (cameraController.isStatusShown()) {
						statusText.setText("");
						statusText.setVisibility(View.GONE);
					}
					cameraController.enableIrMode();
					isLandscape = true;
					if (isLandscape && captureButton2.isSelected()) {
						pauseTracking();
						showDialog(getString(R.string.IR_Mode),
								getString(R.string.Auto_tracking_remotes_IR),
								R.drawable.allproj_connection_02_hover);
					}
					if (isLandscape && flipButton.isSelected()) {
						hideObjectTrack();
						showDialog(getString(R.string.IR_Mode),
								getString(R.string.Auto_tracking_remotes_IR),
								R.drawable.allproj_connection_02_hover);
					}
					GaReporter.getInstance().reportRemoteIr(videoController.getDockManager(), true);
					break;
				// 61 turns infrared mode off, but not while face tracking is selected.
				case 61:
					resetIdleTimer();
					if (captureButton2.isSelected()) break;
					cameraController.disableIrMode();
					isLandscape = false;
					GaReporter.getInstance().reportRemoteIr(videoController.getDockManager(), false);
					break;
				// 70 to 78 are arrow keys: 70 to 73 recall presets 1 to 4 and 74 to 77 store them,
				// through handleRemoteKey; 78 only refreshes the dock state. Example: 72 recalls
				// preset 3.
				case 70:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowClickLeft(videoController.getDockManager());
					break;
				case 71:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowClickUp(videoController.getDockManager());
					break;
				case 72:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowClickRight(videoController.getDockManager());
					break;
				case 73:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowClickDown(videoController.getDockManager());
					break;
				case 74:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowLongClickLeft(videoController.getDockManager());
					break;
				case 75:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowLongClickUp(videoController.getDockManager());
					break;
				case 76:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowLongClickRight(videoController.getDockManager());
					break;
				case 77:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteArrowLongClickDown(videoController.getDockManager());
					break;
				case 78:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					break;
				// 100 restores the bottom frame and stops and drops the device connector after
				// clearing its remote address.
				case 100:
					setWrapContent();
					if (deviceConnector != null) {
						deviceConnector.setRemoteAddress(null);
						deviceConnector.stop();
						clearDeviceConnector();
					}
					break;
				// 101 answers a status request with the current cameraMode, as dock 240 does.
				case 101:
					videoController.sendRemoteReply(getStatusReply());
					break;
				case 102:
					break;
				default:
					break;
				}
			}
		});

		// The work is posted to delayHandler, which was created on the main thread with the
		// activity, so the views are touched from there.
		videoController.setDockStateListener(new GattClient.StateListener() {
			@Override
			public void onStateChanged(int status) {
				// Skipped once finishing, or after onDestroy cleared delayHandler.
				if (isFinishing() || delayHandler == null) return;
				delayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bleScanner != null) {
							bleScanner.removeDeviceByAddress(videoController.getDockManager().getCurrentAddress());
						}
						if (deviceConnector != null) {
							deviceConnector.setDockAddress((String) null);
							deviceConnector.stop();
							clearDeviceConnector();
						}
						// With the dock not connected, a recording with face tracking outside a
						// sweep loses its tracking, and the connect dialog is offered unless the
						// connector is already connecting.
						if (!isDeviceConnected()) {
							resetIdleTimer();
							if (cameraView != null && cameraView.recording &&
									bleListener == null) {
								captureButton2.setSelected(false);
								pauseTracking();
							}
							if (deviceConnector == null || !deviceConnector.isConnecting()) {
								showConnectDialog();
							}
						}
						updateTrackIcons();
						setWrapContent();
					}
				});
			}
		});

		// Remote connection changes only refresh the scan list, the device connector and the
		// bottom frame.
		videoController.setRemoteStatusListener(new GattClient.StateListener() {
			@Override
			public void onStateChanged(int status) {
				if (isFinishing() || delayHandler == null) return;
				delayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bleScanner != null) {
							bleScanner.removeDeviceByAddress(videoController.getRemoteManager().getCurrentAddress());
						}
						if (deviceConnector != null) {
							deviceConnector.setRemoteAddress((String) null);
							deviceConnector.stop();
							clearDeviceConnector();
						}
						setWrapContent();
					}
				});
			}
		});
	}
    FrameLayout previewFrame;
    FrameLayout overlayFrame;
    private RotateLayout topRotateLayout;
    private RotateLayout centerRotateLayout;
    ImageView thumbnailImage;
    ImageView modeIcon;
    ImageView settingsIcon;
    TextView recordTimeText;
    int recordMode;
    BleDeviceController deviceController;
    View liveMenuView;
    ImageView liveBroadcastButton;
    private long lastActionTime;
    long lastDockScan;
    ImageView optionsButton;
    private View rootView;
    ViewGroup contentGroup;
    ImageView obstacleButton;
    private ImageView waypointButton;
    private View topShade;
    private View bottomShade;
    private boolean dialogVisible = false;

    /**
     * Recomputes both face views' scale factors; run after a camera switch, on resume and when the
     * tracking speed setting changes.
     */
    private void releaseFaceViews() {
        if (this.faceView != null) {
            this.faceView.updateScaleFactor();
        }

        if (this.faceSurfaceView != null) {
            this.faceSurfaceView.updateScaleFactor();
        }
    }

    /**
     * Camera id 1 counts as the front camera; with no camera view the answer is false.
     */
    final boolean isFrontCamera() {
        if (this.cameraView == null) {
            return false;
        }
        return 1 == this.cameraView.getCameraId();
    }

    /**
     * Opens the live platform menu beside the live button; with per-button rotation both entries
     * are turned to dialogStyle.
     */
    final void setupLiveButtons() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.live_menu, containerLayout, false);

        positionPopup(liveBroadcastButton, layout);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.broadcast_live) {
                    startBroadcastLive();
                } else if (id == R.id.youtube_live) {
                    startYoutubeLive();
                }
            }
        };


        this.findViewById(R.id.broadcast_live).setOnClickListener(listener);

        this.findViewById(R.id.youtube_live).setOnClickListener(listener);
        if (!this.childReparented) {
            this.rotateViewById(R.id.broadcast_live, this.dialogStyle);
            this.rotateViewById(R.id.youtube_live, this.dialogStyle);
        }
    }

    /**
     * The camera is released first so the live activity can open it; the result comes back under
     * request code 101, read as a Facebook live action, and the switch happens without a
     * transition animation.
     */
    final void startBroadcastLive() {
        if (this.cameraView != null) {
            this.cameraView.releaseCamera();
        }

        Intent intent = new Intent(this, BroadcastLiveActivity.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), this.cameraView.buildCameraParams());
        this.startActivityForResult(intent, 101);
        this.overridePendingTransition(0, 0);
    }

    /**
     * As startBroadcastLive, but for the YouTube live under request code 102.
     */
    final void startYoutubeLive() {
        if (this.cameraView != null) {
            this.cameraView.releaseCamera();
        }

        Intent intent = new Intent(this, CreateYtLiveActivity.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), this.cameraView.buildCameraParams());
        this.startActivityForResult(intent, 102);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Clears only the selected state of the toolbar buttons; callers empty or hide containerLayout
     * themselves.
     */
    final void hideToolbar() {
        Main.setViewSelected(this.gridButton2, false);
        Main.setViewSelected(this.faceIcon, false);
        Main.setViewSelected(this.flashImage, false);
        Main.setViewSelected(this.obstacleButton, false);
        Main.setViewSelected(this.waypointButton, false);
        Main.setViewSelected(this.optionsButton, false);
        Main.setViewSelected(this.liveBroadcastButton, false);
        Main.setViewSelected(this.bottomPanel, false);
    }

    /**
     * Replays a tracking command: 501 to 504 go to the camera controller and 505 starts object
     * tracking; any other value, including the 0 onResume passes when nothing was saved, does
     * nothing.
     */
    void handleCameraCommand(int cmd) {
        if (this.cameraController != null) {
            if (cmd == 501) {
                this.cameraController.onCommand501();
                return;
            } else if (cmd == 502) {
                this.cameraController.onCommand502();
                return;
            } else if (cmd == 503) {
                this.cameraController.onCommand503();
                return;
            } else if (cmd == 504) {
                this.cameraController.onCommand504();
                return;
            } else if (cmd == 505) {
                this.showObjectTrack();
                return;
            }
        }
        return;
    }

    /**
     * A connected dock gets the active menu icons, and the face and object views are set by
     * whether it is a dock device; otherwise the icons turn off and any panorama capture is
     * cancelled.
     */
    private void updateTrackIcons() {
        if ((this.videoController.getDockManager() != null) && (this.videoController.getDockManager().connected)) {
            if (this.gridButton2 != null) {
                this.gridButton2.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
            }

            if (this.gridButton != null) {
                this.gridButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
            }

            if (this.faceView != null) {
                this.faceView.setFitPreview(DeviceModels.isDockDevice(this.videoController));
            }

            if (this.faceSurfaceView != null) {
                this.faceSurfaceView.setFitMode(DeviceModels.isDockDevice(this.videoController));
            }

            if (this.objectTrackView != null) {
                this.objectTrackView.setMirror(DeviceModels.isDockDevice(this.videoController));
            }
        } else {
            if (this.gridButton2 != null) {
                this.gridButton2.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
            }

            if (this.gridButton != null) {
                this.gridButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
            }

            this.cancelPanorama();
        }
        return;
    }
    
    /**
     * Runs the device connector's scanner for 3.5 s. The scanner is built on first use and only
     * while the connector exists and is available; without force, no scan starts while a live
     * connects.
     */
    void startDeviceScan(boolean force) {
    	if (this.deviceConnector != null && this.deviceConnector.isAvailable()) {
	    	if (this.bleScanner == null) {
	    		this.bleScanner = new BluetoothDeviceScanner(this, ProductPrefs.getChoiceProduct(this));
	    		this.bleScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
					
					@Override
					public void onScanUpdated(Map<String, BluetoothDevice> docks,
							Map<String, BluetoothDevice> remotes) {
						// Scan results go to the connector, which lists them.
						AppLog.info(getClass(), "ScanResult docks:"+docks.size()+" remote:"+remotes.size());
						if (deviceConnector != null) {
							deviceConnector.onScanResult(docks, remotes);
						}
					}
					
					@Override
					public void onScanUnavailable(boolean isBleEnabled, boolean isBluetoothEnabled) {
						// No BLE shows a message; Bluetooth unsupported also closes the screen;
						// otherwise the Bluetooth audio setting is applied.
						if (!isBleEnabled) {
        					Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
        				} else if (!isBluetoothEnabled) {
        					Toast.makeText(Main.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
        					Main.this.finish();
        				} else {
        					Main.initAudioCues(Main.this);
        				}
					}
					
					@Override
					public void onBluetoothReady() {
						
					}
				});
	    	}
	    	if (!force) {
	    		if (this.connecting) {
	    			return;
	    		}
	    	}
	    	this.bleScanner.startScan();
	    	if (this.deviceConnector != null) {
	    		this.deviceConnector.prepare();
	    	}
	        // Reposting restarts the 3.5 s window from this call.
	        this.delayHandler.removeCallbacks(this.scanStopTask);
	        this.delayHandler.postDelayed(this.scanStopTask, 3500L);
    	}
    }
    
    final void stopDeviceScan() {
    	if (this.bleScanner != null) {
    		this.bleScanner.stopScan();
    	}
    	if (this.deviceConnector != null) {
    		this.deviceConnector.onScanStopped();
    	}
    }

    /**
     * Cancels a running panorama capture and refocuses, unless the activity is finishing.
     */
    final void cancelPanorama() {
        if ((this.panoramaController != null) && (this.panoramaController.isCapturing())) {
            this.panoramaController.cancel();
            // refocus is skipped while finishing, since the capture UI is being torn down
            // anyway.
            if (!this.isFinishing()) {
                this.captureControl.refocus();
            }
        }
        return;
    }

	/**
	 * Scans for a dock, and for plain models a remote, and connects to the first match. It runs
	 * only while resumed and holds lock over the adapter fields; a scan already running (adapter
	 * set) is not restarted, only its stop is pushed back.
	 */
	private void startScan(final boolean force) {
		if (this.isFinishing() || !isResumed()) {
			return;
		}
		synchronized (lock) {
			if (this.bluetoothAdapter == null) {
				if (force || !this.connecting) {
					// The adapter is fetched only while something is left to connect: the dock, or
					// for plain models the remote.
					if ((this.videoController.getDockManager() != null && !this.videoController.getDockManager().connected)
							|| (DeviceModels.isPlainModelType(ProductPrefs.getChoiceProduct(this)) && this.videoController.getRemoteManager() != null && !this.videoController.getRemoteManager().connected)) {
						BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
						this.bluetoothAdapter = manager.getAdapter();
					}
					if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
						if (this.scanCallback == null) {
							this.scanCallback = new BluetoothAdapter.LeScanCallback() {

								@Override
								public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
									final boolean isPlainType = DeviceModels.isPlainModelType(ProductPrefs.getChoiceProduct(Main.this));
									// Once the dock is connected, and for plain models the remote
									// too, the scan stops itself.
									if (videoController == null || (videoController.isDockConnected() && (!isPlainType || videoController.isRemoteConnected()))) {
										stopScan();
									} else if (DeviceModels.isMatchingDevice(Main.this, ProductPrefs.getChoiceProduct(Main.this), device)) {
									
										if (videoController.getDockManager() == null || videoController.getDockManager().connected) {
											return;
										}
										// Attempts are at least captureIntervalMs apart. Example:
										// a match 400 ms after the last attempt is ignored; one
										// 1,200 ms after starts an attempt 100 ms later.
										if (!isFinishing() && delayHandler != null && isResumed() && System.currentTimeMillis() - lastDockScan > captureIntervalMs) {
											lastDockScan = System.currentTimeMillis();
											delayHandler.postDelayed(new Runnable() {
			
										        @Override
												public void run() {
										            // The state is checked again when the delayed
										            // attempt runs, since the dock may have connected or
										            // the screen paused in those 100 ms.
										            if (!isFinishing() && isResumed() && videoController != null && videoController.getDockManager() != null && !videoController.getDockManager().connected) {
										            	com.torrodor.ble.DeviceInfo info = new com.torrodor.ble.DeviceInfo();
														info.setAddress(device.getAddress());
														info.setDisplayName(BleDeviceController.getDeviceName(Main.this, device));
														// Slot 1 is the dock and slot 2 the remote; enabled
														// comes from whether this address was selected
														// before.
														info.setSlotId("1");
														info.setEnabled(PrefsHelper.isSelectedDock(Main.this, device.getAddress()));
										                if (videoController.initBluetooth()) {
										                	// Both scans stop before the connection starts, and
										                	// the connector is told the new address and
										                	// reconnects.
										                	stopDeviceScan();
										                	Main.this.stopScan();
										                	videoController.connectDock(info, new BleDeviceController.ConnectCallback() {
																
																@Override
																public void onResult(boolean success) {
																	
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
									} else if (DeviceModels.isRemoteDevice(Main.this, ProductPrefs.getChoiceProduct(Main.this), device) && isPlainType && (videoController.getRemoteManager() != null && !videoController.getRemoteManager().connected) && System.currentTimeMillis() - lastFrameMillis > captureIntervalMs) {
										// Remote matches use their own throttle time,
										// lastFrameMillis, and count only for plain models whose
										// remote is not connected yet.
										lastFrameMillis = System.currentTimeMillis();
			
										if (!isFinishing() && delayHandler != null && isResumed()) {
											delayHandler.postDelayed(new Runnable() {
			
										        @Override
												public void run()
										        {
										            if (!isFinishing() && isResumed() && videoController != null && videoController.getRemoteManager() != null && !videoController.getRemoteManager().connected) {
										            	com.torrodor.ble.DeviceInfo info = new com.torrodor.ble.DeviceInfo();
														info.setAddress(device.getAddress());
														info.setDisplayName(BleDeviceController.getDeviceName(Main.this, device));
														info.setSlotId("2");
														info.setEnabled(PrefsHelper.isSelectedRemote(Main.this, device.getAddress()));
										                if (videoController.initBluetooth()) {
										                	stopDeviceScan();
										                	Main.this.stopScan();
										                	videoController.connectRemote(info, new BleDeviceController.ConnectCallback() {
																
																@Override
																public void onResult(boolean success) {
																	
																}
															});
										                	if (deviceConnector != null) {
										                		deviceConnector.setRemoteAddress(info.getAddress());
																deviceConnector.reconnect();
															}
									                	}
									            	}
										        }
										    }, 100L);
										}
									}
								}
						    };
						}
						// The same callback object is reused until stopScan clears it.
						this.bluetoothAdapter.startLeScan(this.scanCallback);
					} else {
						// A missing or disabled adapter is dropped, so a later call fetches it
						// again.
						this.bluetoothAdapter = null;
					}
				}
			}
			// A running scan stops after 3.5 s; each call restarts that window.
			if (this.bluetoothAdapter != null) {
				this.delayHandler.removeCallbacks(this.reloadTask);
				this.delayHandler.postDelayed(this.reloadTask, 3500L);
			}
		}
	}

	/**
	 * Stops the LE scan and clears both fields under lock, so startScan can begin a fresh scan;
	 * with no scan running it does nothing.
	 */
	@SuppressWarnings("deprecation")
	final void stopScan() {
		synchronized (lock) {
			if (this.bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
				bluetoothAdapter = null;
				scanCallback = null;
			}
		}
	}

	/**
	 * Zoom commands can come from held-zoom worker threads, so the toast is shown directly only on
	 * the main thread and posted there otherwise.
	 */
	private void notifyZoomUnsupported() {
		if (com.galnovio.wonderfie.util.DeviceInfo.isMainThread()) {
			this.showZoomToast();
		} else if (!this.isFinishing() && this.delayHandler != null) {
			this.delayHandler.post(new Runnable() {

				@Override
				public void run() {
					showZoomToast();
				}
			});
		}
	}

	/**
	 * The previous toast is cancelled first, so repeated zoom attempts show one message instead of
	 * a queue.
	 */
	private void showZoomToast() {
		if (this.toast != null) {
			this.toast.cancel();
		}

		this.toast = Toast.makeText(Main.this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
		this.toast.show();
	}

	/**
	 * Same thread rule as notifyZoomUnsupported, for moving the zoom bar after a zoom step.
	 */
	private void refreshZoomBar() {
		if (this.zoomSeekBar == null) {
			return;
		} else if (com.galnovio.wonderfie.util.DeviceInfo.isMainThread()) {
			this.syncZoomBar();
		} else if (!this.isFinishing() && this.delayHandler != null) {
			this.delayHandler.post(new Runnable() {
				@Override
				public void run() {
					syncZoomBar();
				}
			});
		}
	}

	/**
	 * The listener is detached while the progress is set, so the change is not written back to the
	 * camera; the bar is then shown and its hide timer restarted.
	 */
	private void syncZoomBar() {
		if (this.zoomSeekBar != null) {
			this.zoomSeekBar.setOnSeekBarChangeListener(null);
			this.zoomSeekBar.setProgress(this.computeProgress());
			this.zoomSeekBar.setOnSeekBarChangeListener(this.zoomChangeListener);
			this.autoHideSeekBar();
		}
	}



	/**
	 * Shows the hint for the current panorama mode and starts the capture. A dock of the gimbal or
	 * record type gets dock hints, but none with the front camera; other setups get phone hints.
	 * Modes 10, 40 and 20 have their own texts, and any other falls back to the general hint.
	 */
	private void showPanoramaHint() {
		String panoramaLabel = TextFormatter.getPanoramaTypeLabel(this, this.currentMode);
		int mode = this.currentMode;
		boolean isDock = DeviceModels.isGimbalOrD1Record(this.videoController.getDockManager());

        boolean isFrontCamera = this.isFrontCamera();
		String hint = null;
        if (isDock) {
            if (!isFrontCamera) {
                if (mode == 10) {
                    hint = this.getString(R.string.gw_panorama_180_gimbal_hint);
                } else if (mode == 40) {
                    hint = this.getString(R.string.gw_panorama_180_center_gimbal_hint);
                } else if (mode == 20) {
                    hint = this.getString(R.string.gw_panorama_360_gimbal_hint);
                }

                if (TextUtils.isEmpty(hint)) {
                    hint = this.getString(R.string.Panorama_gimbal_hint);
                }
            }
        } else {
            if (mode == 10) {
                hint = this.getString(R.string.gw_panorama_180_hint);
            } else if (mode == 40) {
                hint = this.getString(R.string.gw_panorama_180_center_hint);
            } else if (mode == 20) {
                hint = this.getString(R.string.gw_panorama_360_hint);
            }

            if (TextUtils.isEmpty(hint)) {
                hint = this.getString(R.string.Panorama_hint);
            }
        }

        this.videoController.requestRemoteData();
		Main.this.showDialog(panoramaLabel, hint, -1);

        AppConfig.getInstance();
        // The newer panorama opens its own activity 1.6 s later, after the camera is released and
        // after the 1 s hint has ended; the older one captures here with stitchCallback.
        if (AppConfig.isNewPanorama()) {
            this.delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.releaseCamera();

                    Intent intent = new Intent(Main.this, PanoramaActivity.class);
                    intent.putExtra("mode", panoramaController.getAngle());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }, 1600L);
        } else {
            Main.this.captureControl.refocus();
            Main.this.panoramaController.startCapture(stitchCallback);
        }
	}

    /**
     * True only when the dock manager exists and reports connected.
     */
    final boolean isDeviceConnected() {
        return (this.videoController.getDockManager() != null) && (this.videoController.getDockManager().connected);
    }

    /**
     * Offered when the dock drops and when object tracking starts without a dock.
     */
    final void showConnectDialog() {
        // The dialog is built only while confirmDialog is null, so repeated calls do not stack
        // dialogs. Both buttons call clearConfirmDialog, and Connect first starts BLE.
        if (this.confirmDialog == null) {
            this.confirmDialog = new RotateAlertDialog(this, R.layout.connect_dialog);
            this.confirmDialog.rotate(this.screenRotation);
            this.confirmDialog.show(this.getString(R.string.Non_connected), this.getString(R.string.faceTracking_StartError), this.getString(R.string.Connect), new Runnable() {

                @Override
                public void run() {
                    Main.startBLE(Main.this);
                    Main.clearConfirmDialog(Main.this);
                }
            }, this.getString(R.string.Cancel), new Runnable() {

                @Override
                public void run() {
                    Main.clearConfirmDialog(Main.this);
                }
            });
        }
    }
    
    /**
     * Shows the rotating HUD for 1 second.
     */
    void showDialog(String message, String hint, int showType) {
        Main.this.showDialogTimed(message, hint, showType, 1000);
    }
    
    /**
     * Each call moves the dismissal: the pending dismiss is removed and posted again. Example: a 3
     * s warning followed 1 s later by a 1 s HUD is dismissed 2 s after the first call.
     */
    final void showDialogTimed(String message, String hint, int showType, int durationMs) {
        RotationHud.getInstance(this);
        RotationHud.show(message, hint, showType);
        RotationHud.rotate(this.dialogStyle);
        this.delayHandler.removeCallbacks(this.dismissDialog);
        this.delayHandler.postDelayed(this.dismissDialog, durationMs);
    }

    /**
     * Sets up the object tracking view: mirrored for a gimbal record dock or when the dock label
     * check passes, with one text view used for its countdown and hints, and the capture
     * controller as its callback.
     */
    private void initTrackViews() {
        this.objectTrackView = (ObjectTrackView) this.findViewById(R.id.object_track_view);
        this.objectTrackView.setCameraView(this.cameraView);
        this.objectTrackView.setDataSource(this.videoController);

        boolean isMirror = DeviceModels.isGimbalRecord(this.videoController.getDockManager());
        isMirror = !isMirror ? DeviceModels.isFieBotDock(this.videoController.getDockManager().getLabel()) : true;

        this.objectTrackView.setMirror(isMirror);
        this.labelText = (TextView) this.findViewById(R.id.track_label);

        PrefsHelper.applyTextStyle(this.labelText);
        this.objectTrackView.setCountdownView(this.labelText);
        this.objectTrackView.setHintView(this.labelText);

        this.objectTrackView.setCallback(this.captureController);

		// The track toggle closes menus and stops gestures, then turns object tracking off if it
		// was selected and on otherwise.
		this.bottomPanel = findViewById(R.id.track_toggle);
        if (this.bottomPanel != null) {
            this.bottomPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = v.isSelected();
                    containerLayout.removeAllViews();
                    hideToolbar();
                    pauseViews();
                    TrackingManager.getInstance().stop();
                    if (selected) {
                        hideTrackingView();
                    } else {
                        showObjectTrack();
                    }
                }
            });
        }
    }

	int rotationOffset = 0;

	/**
	 * Request 100 is settings: result 100 disables the controls. Requests 101 and 102 are the
	 * Facebook and YouTube lives: on success the live action is taken from the result, progress
	 * shows, and 1 s later live mode 4 starts with the camera reopened; a cancel returns home.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 100) {
			if(resultCode == 100) {
				disableControls();
			}
		} else if(requestCode == 101) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				WFApp.getInstance().showProgress(this, "");
				liveStreamer = (LiveActionFb)data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
				liveStreamer.setHandler(delayHandler);
				AppLog.info(getClass(), "rtmpUrl:" + liveStreamer.getIngestUrl());
				AppLog.info(getClass(), "liveUrl:" + liveStreamer.getTitle());
				//等一下再启动预览
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						setCameraMode(4);
						startPreview();
					}
				}, 1000);
			} else {
				setCameraMode(0);
			}
		}  else if(requestCode == 102) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				WFApp.getInstance().showProgress(this, "");
				liveStreamer = (LiveActionYt)data.getParcelableExtra(LiveActionYt.class.getCanonicalName());
				liveStreamer.setHandler(delayHandler);
				AppLog.info(getClass(), "liveUrl:" + liveStreamer.getTitle());
				//等一下再启动预览
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						setCameraMode(4);
						startPreview();
					}
				}, 1000);
			} else {
				setCameraMode(0);
			}
		}
	}

	/**
	 * Selects the button and mode and configures the capture angle, then checks the device. A dock
	 * device that cannot trigger, or the labelled dock when disconnected, gets a failure HUD, a
	 * cleared button and a hidden menu; other setups get the hint and capture when they can
	 * trigger.
	 */
	private void selectPanoramaMode(View view, int mode) {
		if (view != null) {
			view.setSelected(true);
		}
		this.currentMode = mode;
		panoramaController.configureForAngle(mode);
		if (DeviceModels.isDockDevice(videoController)) {
			if (!panoramaController.canTrigger()) {
				showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
				if (view != null) {
					view.setSelected(false);
				}
				containerLayout.setVisibility(View.GONE);
				return;
			}
		} else if ("GIMBAL_22".equalsIgnoreCase(videoController.getDockManager().getLabel())) {
			if (!videoController.getDockManager().connected) {
				showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
				if (view != null) {
					view.setSelected(false);
				}
				containerLayout.setVisibility(View.GONE);
				return;
			}
			if (mode == 10) {
				videoController.getDockManager().writeCommand(CommandBytes.PANORAMA_HORIZONTAL);
			} else if (mode == 20) {
				videoController.getDockManager().writeCommand(CommandBytes.PANORAMA_VERTICAL);
			} else if (mode == 40) {
				videoController.getDockManager().writeCommand(CommandBytes.PANORAMA_HORIZONTAL);
			}
		} else {
			if (panoramaController.canTrigger()) {
				showPanoramaHint();
				return;
			}
			showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
			if (view != null) {
				view.setSelected(false);
			}
		}
	}

	/**
	 * Panorama buttons act as toggles. Choosing the running mode cancels it; choosing another
	 * cancels and starts the new one. Example: with 10 running, 10 again only cancels, 20 cancels
	 * and starts 20.
	 */
	private void selectShootMode(int mode) {
		if (findViewById(R.id.mode_horizontal) != null) {
			findViewById(R.id.mode_horizontal).setSelected(false);
		}
		if (findViewById(R.id.mode_360) != null) {
			findViewById(R.id.mode_360).setSelected(false);
		}
		if (findViewById(R.id.mode_vertical) != null) {
			findViewById(R.id.mode_vertical).setSelected(false);
		}
		AppConfig config = AppConfig.getInstance();
		// With orientation restriction in the config no panorama starts at 90 or 270; mode 20
		// refuses those angles regardless.
		if (config.isOrientationRestricted()) {
			if (dialogStyle == 90 || dialogStyle == 270) {
				showDialog(getString(R.string.Invalid), getString(R.string.noRecommand), -1);
				return;
			}
		}
		if (mode == 10) {
			if (!panoramaController.isCapturing()) {
				selectPanoramaMode(findViewById(R.id.mode_horizontal), mode);
				return;
			}
			cancelPanorama();
			if (panoramaController.getAngle() != mode) {
				selectPanoramaMode(findViewById(R.id.mode_horizontal), mode);
			}
		} else if (mode == 20) {
			if (dialogStyle == 90 || dialogStyle == 270) {
				showDialog(getString(R.string.Invalid), getString(R.string.noRecommand), -1);
				return;
			}
			if (!panoramaController.isCapturing()) {
				selectPanoramaMode(findViewById(R.id.mode_vertical), mode);
				return;
			}
			cancelPanorama();
			if (panoramaController.getAngle() != mode) {
				selectPanoramaMode(findViewById(R.id.mode_vertical), mode);
			}
		} else if (mode == 40) {
			if (panoramaController.isCapturing()) {
				cancelPanorama();
				if (panoramaController.getAngle() == mode) {
					return;
				}
			}
			selectPanoramaMode(findViewById(R.id.mode_360), mode);
		}
	}
	
	/**
	 * Zoom to bar position. Example: bar maximum 100, zoom 30 and camera maximum 60 give 50. The
	 * division is done in doubles, so a maximum of 0 does not throw.
	 */
	private int computeProgress() {
		return (int)((double)zoomSeekBar.getMax() * (double)cameraView.getZoom() / (double)cameraView.getMaxZoom());
	}
	
	/**
	 * Positions the zoom bar once the camera reports a maximum zoom, or hides the bar when the
	 * camera has no zoom.
	 */
	void syncSeekBar(final boolean autoHide) {
		if (null != zoomSeekBar) {
			if(cameraView.zoomSupported) {
				delayHandler.postDelayed(new Runnable() {
					// Checks up to 50 times, 100 ms apart, about five seconds, for the camera to
					// report its maximum zoom before the bar is positioned. Each retry is posted
					// again, so the main thread is not blocked while waiting.
					int retryCount = 50;

					public void run() {
						if (cameraView.getMaxZoom() == 0) {
							retryCount--;
							if (retryCount > 0) {
								delayHandler.postDelayed(this, 100);
								return;
							}
						}
						zoomSeekBar.setOnSeekBarChangeListener(null);
						zoomSeekBar.setProgress(computeProgress());
						zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener);
						if (autoHide) {
							autoHideSeekBar();
						}
					}
				}, 100);
			} else {
				zoomSeekBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the bar and hides it 3 to 4 s after the last call, unless the config hides the bar
	 * entirely. One background thread watches lastPressTime and later calls only move that time.
	 * Example: calls at 0 s and 2.5 s: checks at 1 to 6 s, hidden after the check at 6 s.
	 */
	private void autoHideSeekBar() {
		AppConfig config = AppConfig.getInstance();
		if (config.isNotShowZoomSeekBar()) {
			return;
		}
		if(zoomSeekBar != null && cameraView.zoomSupported) {
			lastPressTime = System.currentTimeMillis();
			zoomSeekBar.setVisibility(View.VISIBLE);
			if(focusThread == null) {
				focusThread = new Thread(new Runnable() {
					public void run() {
						while(System.currentTimeMillis() - lastPressTime < 3000) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						// The field is cleared before the hide is posted, so a call after this
						// point starts a new watcher.
						focusThread = null;
						if(!isFinishing()) {
							delayHandler.post(new Runnable() {
								public void run() {
									zoomSeekBar.setVisibility(View.GONE);
								}
							});
						}
					}
				});
				focusThread.start();
			}
		}
	}
	
	/**
	 * 暂停“取景/馈送/圆圈”
	 */
	final void pauseViews() {
		if (faceView != null) {
			faceView.onPreviewStopped();
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.stopAll();
		}
		
		// A countdown is cancelled only when no recording runs.
		if (null != cameraController && !cameraView.recording) {
			cameraController.cancelCountdown();
		}
		
		if (null != objectTrackView) {
			objectTrackView.stop();
		}
	}
	
	/**
	 * Returns the home screen to a clean state: empties and hides the menu container, clears its
	 * tag and the toolbar selection, cancels a panorama, and enables face detection only if the
	 * camera controller is ready.
	 */
	public final void reset() {
		containerLayout.removeAllViews();
		pauseViews();
		hideToolbar();
		containerLayout.setVisibility(View.GONE);
		containerLayout.setTag(null);
		cancelPanorama();
		if (null != faceView) {
			faceView.setPreviewEnabled(isCameraActive());
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.setDetectEnabled(isCameraActive());
		}
	}
	
	final boolean isCameraActive() {
		if (null != cameraController) {
			return cameraController.isReady();
		}
		return false;
	}
	
	/**
	 * Refreshes the manual control panel and the lock button's selected state from the face
	 * setting switch.
	 */
	final void refreshDock() {
		if (null != gestureCaptureHelper) {
			gestureCaptureHelper.refresh();
		}
		updateLockState();
	}

	final void updateLockState() {
		if (null != lockButton) {
			lockButton.setSelected(com.torrodor.control.FaceSettings.isSwitchOn(Main.this));
		}
	}
	
	/**
	 * Shows or hides the manual panel to match the switch, then refreshes.
	 */
	final void toggleDockState() {
		if (null != gestureCaptureHelper) {
			if (com.torrodor.control.FaceSettings.isSwitchOn(Main.this)) {
				gestureCaptureHelper.showPanel();
			} else {
				gestureCaptureHelper.hidePanel();
			}
		}
		refreshDock();
	}
	
	/**
	 * Used when the controls are disabled and when manual mode changes: with the switch off the
	 * panel is expanded, and the panel is hidden either way.
	 */
	final void onDockReady() {
		refreshDock();
		if (null != gestureCaptureHelper) {
			if (!com.torrodor.control.FaceSettings.isSwitchOn(this)) {
				gestureCaptureHelper.expand();
			}
			gestureCaptureHelper.hidePanel();
		}
	}

	/**
	 * Reattaches the focus overlay and restarts the preview and both face detectors.
	 */
	final void resumeViews() {
		captureControl.attach();
		if (null != cameraView) {
			cameraView.resumePreview();
		}
		if (null != faceView) {
			faceView.setPreviewEnabled(true);
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.setDetectEnabled(true);
		}
	}
	
	/**
	 * Builds the settings panel items inside the panel container.
	 */
	final List <PanelItem> buildPanelItems() {
		// Builds the settings items inside the panel container; each callback applies its changed
		// setting at once, and three of them reuse the others' handlers.
		RelativeLayout parentView = (RelativeLayout) containerLayout2.findViewById(R.id.panel_container);
		
		return cameraHelper.buildMenuItems(Main.this, parentView, new com.torrodor.control.CameraCallback() {
			
			@Override
			public void onExposureChanged() {
				cameraView.setExposure(PreferenceStore.getExposureValue(Main.this));
				captureControl.updateRingPosition();
			}
			
			@Override
			public void onShutterSoundChanged() {
				handlePanelAction();
			}
			
			@Override
			public void onPhotoQualityChanged() {
				cameraView.applyPictureSize();
			}

			@Override
			public void onFaceTrackingCustomClick() {
				mSettingsPanel.hide();
				disableControls();
			}

			@Override
			public void onManualModeChanged() {
				onDockReady();
			}

			@Override
			public void onFaceModeChanged() {
				if (CameraView.isFaceTrackingEnabled(Main.this)) {
					initScanAnimation();
				} else {
					Main.stopIconAnimation(Main.this);
				}
			}

			@Override
			public void onVideoTrackingSensitivityChanged() {
				
			}

			@Override
			public void onTrackingSpeedChanged() {
				releaseFaceViews();
			}

			@Override
			public void onBluetoothHeadsetChanged() {
				if (PreferenceStore.getBluetoothHeadset(Main.this)) {
					BluetoothScoController.getInstance().enableScoAudio();
				} else {
					BluetoothScoController.getInstance().disableScoAudio();
				}
			}

			// The three below come from the stick panel builder and share the handlers above.
			@Override
			public void onCameraModeChanged() {
				onFaceModeChanged();
			}

			@Override
			public void onSettingsChanged() {
				onShutterSoundChanged();
			}

			@Override
			public void onFaceTrackingRequested() {
				onFaceTrackingCustomClick();
			}
			
		});
	}
	
	/**
	 * Opens the flash menu beside the flash icon and marks the current mode; a tap sets the mode,
	 * moves the selection, updates the icon and the camera, and reports the choice.
	 */
	final void showFlashMenu() {
		View flashMenu = LayoutInflater.from(this)
				.inflate(R.layout.flash_menu, containerLayout, false);
		positionPopup(flashIcon, flashMenu);

		final View autoFlashButton = flashMenu.findViewById(R.id.flash_auto);
		final View onFlashButton = flashMenu.findViewById(R.id.flash_on);
		final View offFlashButton = flashMenu.findViewById(R.id.flash_off);
		
		View.OnClickListener flashClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				autoFlashButton.setSelected(false);
				onFlashButton.setSelected(false);
				offFlashButton.setSelected(false);
				int viewId = view.getId();
				if (viewId == R.id.flash_auto) {
					flashMode = 1;
				} else if (viewId == R.id.flash_on) {
					flashMode = 2;
				} else if (viewId == R.id.flash_off) {
					flashMode = 3;
				}
				
				if (flashMode == 1) {
					autoFlashButton.setSelected(true);
				} else if (flashMode == 2) {
					onFlashButton.setSelected(true);
				} else if (flashMode == 3) {
					offFlashButton.setSelected(true);
				}
				updateFlashIcon();
				cameraView.setFlashMode(flashMode);
				// Analytics
				GaReporter.getInstance().reportFlash(videoController.getDockManager(), flashMode);
			}
		};
		
		autoFlashButton.setOnClickListener(flashClickListener);
		onFlashButton.setOnClickListener(flashClickListener);
		offFlashButton.setOnClickListener(flashClickListener);
		
		if (flashMode == 1) {
			autoFlashButton.setSelected(true);
		} else if (flashMode == 2) {
			onFlashButton.setSelected(true);
		} else if (flashMode == 3) {
			offFlashButton.setSelected(true);
		}
		
		if (!childReparented) {
			setViewRotation(autoFlashButton, dialogStyle);
			setViewRotation(onFlashButton, dialogStyle);
			setViewRotation(offFlashButton, dialogStyle);
		}
	}
	// Update the flash icon
	final void updateFlashIcon() {
		// Any value other than 1 to 3 leaves the icon unchanged.
		if (flashMode == 1) {
			flashIcon.setImageResource(R.drawable.allproj_flashlight_auto);
		} else if (flashMode == 2) {
			flashIcon.setImageResource(R.drawable.allproj_flashlight_on);
		} else if(flashMode == 3){
			flashIcon.setImageResource(R.drawable.allproj_flashlight_off);
		}
	}
	// Load the last photograph in the gallery to the display screen button
	private void loadGalleryThumbnail() {
		if (detectIcon != null) {
			File file = null;
			// The first image of the first album counts as the latest; it is decoded at
			// previewSize square, and the gallery icon is used when there is none or the file is
			// gone.
			List<AlbumItem> albums = AlbumLoader.getAlbums(true);
			if (albums.size() > 0) {
				AlbumItem albumItem = albums.get(0);
				List<ImageItem> images = albumItem.getImages();
				if (images.size() > 0) {
					ImageItem imageItem = images.get(0);
					file = new File(imageItem.getPath());
				}
			}
			Bitmap bitmap = null;
			if (null != file && file.isFile()) {
				bitmap = imageLoader.loadBitmapWithOptions(file, new com.c.a.b.a.e(previewSize, previewSize));
			}
			
			if (null == bitmap) {
				detectIcon.setImageResource(R.drawable.allproj_media_gallery);
			} else {
				detectIcon.setImageBitmap(bitmap);
			}
		}
	}
	
	// Places the popup beside the side bar that holds the anchor view, centred on the anchor
	private void positionPopup(View view, View popupView) {
		RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
		// The popup is measured at its declared width so its height is known before the margins
		// are computed.
		popupView.measure(popupParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupParams.height = popupView.getMeasuredHeight();
		// anchorCenterY starts in the parent's coordinates; for nested anchors each parent's top
		// is added until the side bar is reached.
		int anchorCenterY = ( view.getTop() + view.getBottom() ) / 2;
		int rightMargin = 0;
		int leftMargin = 0;
		// An anchor in homeLayout puts the popup to its right, with a left margin of the bar
		// width; one in bottomBar3 puts it to its left, with a right margin of that bar's width.
		if (view.getParent() == homeLayout) {
			leftMargin = homeLayout.getWidth();
		} else if (view.getParent() == bottomBar3) {
			rightMargin = bottomBar3.getWidth();
		} else {
			ViewGroup parent = (ViewGroup)view.getParent();
			anchorCenterY += parent.getTop();
			while(parent.getParent() != homeLayout && parent.getParent() != bottomBar3) {
				parent = (ViewGroup)parent.getParent();
				anchorCenterY += parent.getTop();
			}
			// When the anchor's group shares the bar with other children the full bar width is
			// used; as the bar's only child, the group's own edge is used.
			if(((ViewGroup)parent.getParent()).getChildCount() > 1) {
				if (parent.getParent() == homeLayout) {
					leftMargin = homeLayout.getWidth();
				} else if (parent.getParent() == bottomBar3) {
					rightMargin = bottomBar3.getWidth();
				}
			} else {
				if (parent.getParent() == homeLayout) {
					leftMargin = parent.getRight();
				} else if (parent.getParent() == bottomBar3) {
					rightMargin = bottomBar3.getWidth() - parent.getLeft();
				} 
			}
		}
		popupParams.leftMargin = leftMargin;
		popupParams.rightMargin = rightMargin;

		// Centred on the anchor. Example: anchor centre 400 and popup height 300 give top 250.
		popupParams.topMargin = anchorCenterY	- popupParams.height / 2;
		containerLayout.addView(popupView);
		
		// Arrow pointing at the anchor, added only when its layout gives it a size
		View popupEx = null;
		if (popupParams.leftMargin > 0) {
			popupEx = LayoutInflater.from(this).inflate(R.layout.popup_arrow_left, containerLayout, false);
		} else {
			popupEx = LayoutInflater.from(this).inflate(R.layout.popup_arrow_right, containerLayout, false);
		}
		
		RelativeLayout.LayoutParams exParams = (RelativeLayout.LayoutParams) popupEx.getLayoutParams();
		// The arrow sits at the bar edge and the popup is pushed out by the arrow's width.
		if (exParams.height > 0 || exParams.width > 0) {
				exParams.topMargin = anchorCenterY	- exParams.height / 2;
				exParams.leftMargin = popupParams.leftMargin;
				exParams.rightMargin = popupParams.rightMargin;
				if (popupParams.leftMargin > 0) {
					popupParams.leftMargin += exParams.width;
				} else {
					popupParams.rightMargin += exParams.width;
				}
			containerLayout.addView(popupEx);
		}
		
		// With whole-popup rotation at 90 or 270 the popup turns about its centre, so it is
		// shifted by half the height and width difference to stay beside the bar. Example: 300
		// tall and 100 wide moves it 100 further out. At 0 and 180 the top is kept between 0 and
		// the bottom of bottomBar3.
		if (childReparented) { 
			if (dialogStyle == 90 || dialogStyle == 270) {
				if(popupParams.leftMargin > 0) {
					popupParams.leftMargin += (popupParams.height - popupParams.width) / 2;
				} else {
					popupParams.rightMargin += (popupParams.height - popupParams.width) / 2;
				}
			} else {
				if (popupParams.topMargin < 0 ) {
					popupParams.topMargin = 0;
				} else if (popupParams.topMargin + popupParams.height > bottomBar3.getBottom()) {
					popupParams.topMargin = bottomBar3.getBottom() - popupParams.height;
				}
			}
			setViewRotation(popupView, dialogStyle);
		} else {
			// Without whole-popup rotation the top is clamped the same way. Example: top -100
			// becomes 0.
			if (popupParams.topMargin < 0 ) {
				popupParams.topMargin = 0;
			} else if (popupParams.topMargin + popupParams.height > bottomBar3.getBottom()) {
				popupParams.topMargin = bottomBar3.getBottom() - popupParams.height;
			} 
		}
	}

	/**
	 * Clears the four mode buttons of the mode bar.
	 */
	final void clearModeButtons() {
		setViewSelectedById(R.id.mode_video, false);
		setViewSelectedById(R.id.mode_photo, false);
		setViewSelectedById(R.id.mode_timelapse, false);
		setViewSelectedById(R.id.mode_live, false);
	} 
	int previewState; 
	/**
	 * Runs when both move-fast readings are in and adds the point; null when no add is pending.
	 */
	private Runnable countdownTask; 
	/**
	 * The move-fast sweep in progress, or null. stopRecording then stops a point recording, dock
	 * commands 261 to 264 feed it, and face tracking commands leave tracking alone.
	 */
	ScanController bleListener;

	@SuppressLint("InflateParams")
	final void addCameraButtons() {
		// Opens the face tracking menu beside the face icon. The listener's branches pick single,
		// double, multi or move face tracking through the camera controller after hiding object
		// tracking, or toggle object tracking; every choice first hides the controls and stops
		// gestures.
		View popupView = LayoutInflater.from(this).inflate(R.d.q, containerLayout, false);
		positionPopup(faceIcon, popupView);
		// 元件監聽事件
		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				hideControls();
				TrackingManager.getInstance().stop();
				int viewId = v.getId();

				if (cameraController == null) {
					return;
				} else if (viewId == R.c.aQ) {
					hideTrackingView();
					cameraController.setFaceSingle();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingSingle(videoController.getDockManager());
				} else if (viewId == R.c.at) {
					hideTrackingView();
					cameraController.setFaceDouble();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingDouble(videoController.getDockManager());
				} else if (viewId == R.c.aI) {
					hideTrackingView();
					cameraController.setFaceMulti();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingMulti(videoController.getDockManager());
				} else if (viewId == R.c.aH) {
					hideTrackingView();
					cameraController.setFaceMove();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingMove(videoController.getDockManager());
				} else if (viewId == R.c.aJ) {
					
					if (objectTrackView == null) {
						initTrackViews();
					}
					cameraController.clearMode();
					if (v.isSelected() && objectTrackView != null) {
						hideTrackingView();
					} else if (objectTrackView != null) {
						showObjectTrack();
					}
				}

				// With the PicBot gallery style each choice marks the face icon, hides the
				// reaction layer and returns home.
				if (galleryStyle.equals("PicBot")) {
					updateModeIcons(664);

					setEmoticonLayoutVisibility();
					setCameraMode(0);
				}
			}
		};

		// 加入監聽事件
		findViewById(R.c.aQ).setOnClickListener(listener);
		findViewById(R.c.at).setOnClickListener(listener);
		findViewById(R.c.aI).setOnClickListener(listener);
		findViewById(R.c.aH).setOnClickListener(listener);
		ImageView objectTrackButton = (ImageView) findViewById(R.c.aJ);
		if (objectTrackButton != null) {
			objectTrackButton.setOnClickListener(listener);
		}

		if (!childReparented) {
			rotateViewById(R.c.aQ, dialogStyle);
			rotateViewById(R.c.at, dialogStyle);
			rotateViewById(R.c.aI, dialogStyle);
			rotateViewById(R.c.aH, dialogStyle);
			setViewRotation(objectTrackButton, dialogStyle);
		}
	}

	// Tracking Mode Button Menu
	final void addTrackingModeButtons() {
		// Opens the beta tracking menu beside the beta icon: one branch toggles gesture tracking,
		// and the other two start object tracking with targets 100 and 101.
		View menuView = LayoutInflater.from(this).inflate(R.d.d, containerLayout, false);
		positionPopup(betaIcon, menuView);

		final ImageView gestureButton = (ImageView) findViewById(R.c.Q);
		final ImageView object2Button = (ImageView) findViewById(R.c.R);
		final ImageView objectButton = (ImageView) findViewById(R.c.S);

		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				int viewId = v.getId();
				cameraController.clearMode();
				if (viewId == R.c.Q) {
					// The gesture button flips its selection; starting gestures also shows a HUD
					// and sets move tracking, and stopping only stops the manager.
					boolean selected = v.isSelected();
					if (selected) {
						v.setSelected(false);
					} else {
						v.setSelected(true);
					}
					hideTrackingView();
					if (!TrackingManager.getInstance().isRunning()) {
						GaReporter.getInstance();
						GaReporter.reportGesture(videoController.getDockManager(), true);
						showDialog("", getString(R.string.GestureBeta), R.drawable.allproj_v_hover);
						TrackingManager.getInstance().start();
						cameraController.setFaceMove();
						return;
					}
					GaReporter.getInstance();
					GaReporter.reportGesture(videoController.getDockManager(), false);
					TrackingManager.getInstance().stop();
				} else if (viewId == R.c.S) {
					showDialog(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object_hover);
					startObjectTracking(100);
				} else if (viewId == R.c.R) {
					showDialog(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object2_hover);
					startObjectTracking(101);
				}
			}
		};
		gestureButton.setOnClickListener(listener);
		object2Button.setOnClickListener(listener);
		objectButton.setOnClickListener(listener);

	}

	// As every other menu opens: the container holds only this menu's copy, whose buttons the
	// window-wide lookups below then wire.
	final void showFunMenu() {
		containerLayout.removeAllViews();
		addSpeedButtons();
	}

	@SuppressLint("InflateParams")
	final void addSpeedButtons() {
		View menuView; 
		// The gimbal family uses its own menu layout.
		if (ProductPrefs.isGimbalFamilyChoice(this)) {
			menuView = LayoutInflater.from(this).inflate(R.d.o, containerLayout, false);
		} else {
			menuView = LayoutInflater.from(this).inflate(R.d.n, containerLayout, false);
		}
		
		positionPopup(flashImage, menuView);
		
		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				int viewId = v.getId();
				// The menu closes before the chosen mode starts; one branch does nothing beyond
				// closing it.
				dismissMenus();
				if (viewId == R.c.aR) {
					selectShootMode(10);
					GaReporter.getInstance();
					GaReporter.reportPanorama180(videoController.getDockManager());
				} else if (viewId == R.c.aT) {
					selectShootMode(20);
					GaReporter.getInstance();
					GaReporter.reportPanorama360(videoController.getDockManager());
				} else if (viewId == R.c.aU) {
					// no action for this button
				} else if (viewId == R.c.aS) {
					selectShootMode(40);
					GaReporter.getInstance();
					GaReporter.reportPanorama180Center(videoController.getDockManager());
				}
			}
		};
		
		findViewById(R.c.aR).setOnClickListener(listener);
		findViewById(R.c.aS).setOnClickListener(listener);
		findViewById(R.c.aT).setOnClickListener(listener);
		findViewById(R.c.aU).setOnClickListener(listener);

		if (!childReparented) {
			rotateViewById(R.c.aR, dialogStyle);
			rotateViewById(R.c.aS, dialogStyle);
			rotateViewById(R.c.aT, dialogStyle);
			rotateViewById(R.c.aU, dialogStyle);
		}
	}
	
	/**
	 * The special video mode needs a gimbal choice and a connected dock device whose label the
	 * config supports, and is refused for one model name read from the first of the user's models.
	 */
	final boolean isSpecialModeAvailable() {
		DockManager dockManager = DockManager.getInstance();
		if ("M4 Lite".equals(dockManager.getItem(dockManager.getMyModels().get(0)).getName())) {
			return false;
		}
		if (ProductPrefs.isGimbalChoice(this) && DeviceModels.isDockDevice(videoController) && videoController.getDockManager().connected) {
			AppConfig.getInstance();
			return AppConfig.isSupportMoveFastDock(videoController.getDockManager().getLabel());
		}
		return false;
	}

	/**
	 * Opens the move-fast point list, building it only when the field is null: the list, add-point
	 * footer, close and start buttons. resetMenuState nulls the popup, so the next call builds it
	 * afresh.
	 */
	final void showMenuPopup() {
		if (filterPopup == null) {
			View contentView = getLayoutInflater().inflate(R.d.ab, null, false);

			filterPopup = new PopupWindow(contentView, -1, -1, true);
			filterPopup.setBackgroundDrawable(new BitmapDrawable());
			filterPopup.setAnimationStyle(R.f.a);
			filterPopup.setOutsideTouchable(false);
			filterPopup.setFocusable(true);
			contentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Consume clicks on the background
				}
			});

			contentView.setFocusable(true);
			contentView.setFocusableInTouchMode(true);
			
			// Close drops the busy flag so the dismissal resets the menu, then runs the cancel
			// task, which does nothing if that reset already dropped the pending add.
			contentView.findViewById(R.c.ap).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseMenuPopup();
					filterPopup.dismiss();
					releaseGuidePopup();
				}
			});
			// Start needs at least two points. isBusy stops the dismissal from resetting the
			// points, since the speed popup opens next.
			contentView.findViewById(R.c.di).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (segments.size() > 1) {
						isBusy = true;
						showMoveFastPopup();
						filterPopup.dismiss();
					} else {
						Toast.makeText(Main.this, R.string.gw_move_fast_video_point_less_2, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			filterList = (ListView) contentView.findViewById(R.c.bE);
			// A newly built popup starts with no points.
			segments.clear();
			menuAdapter = new PointAdapter();
			filterList.setAdapter(menuAdapter);

			addPointButton = LayoutInflater.from(this).inflate(R.d.ac, filterList, false);
			addPointButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button stays disabled while the dock's two readings are awaited;
					// cancelGuideTask or a refused point enable it again.
					addPointButton.setEnabled(false);
					awaitingPrimary = true;
					awaitingSecondary = true;
					countdownTask = new Runnable() {
						@Override
						public void run() {
							countdownTask = null;
							uiHandler.removeCallbacks(cancelGuideTask);
							addMovePoint(pendingX, lastStatus);
						}
					};
					videoController.getDockManager().writeCommand(CommandBytes.commandSlot37);
					// Send the follow-up command 60 ms later
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							videoController.getDockManager().writeCommand(CommandBytes.commandSlot38);
						}
					}, 60L);
					WFApp.getInstance().showProgress(Main.this, null);
					// If both readings do not arrive within 5 s, cancelGuideTask undoes the wait.
					uiHandler.postDelayed(cancelGuideTask, 5000L);
				}
			});
			filterList.addFooterView(addPointButton);
			
			// Dismissal resets the menu and restores the preview unless the move to the speed
			// popup set isBusy; the flag is then cleared for next time.
			filterPopup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if (isBusy == false) {
						resetMenuState();
						if (cameraView != null) {
							cameraView.restoreCameraPreview();
						}
					}
					isBusy = false;
				}
			});
		}
		filterPopup.showAtLocation((View) findViewById(R.c.cn), Gravity.RIGHT, 0, 0);
	}

	// Shows the total duration for the given step and point value
	void updateDurationText(int ms, int pointValue) {
		if (debugText != null) {
			// Calculate total time
			int pointTime = pointValue / ms;
			int hours = pointTime / 3600;
			int minutes = pointTime / 60 % 60;
			int seconds = pointTime % 60;
			// Build total time text
			StringBuilder 總時間Buffer = new StringBuilder();
			總時間Buffer.append("<font color=\"#00B1F6\">");
			if (hours < 10) {
				總時間Buffer.append(0);
			}
			總時間Buffer.append(hours);
			總時間Buffer.append(":");
			if (minutes < 10) {
				總時間Buffer.append(0);
			}
			總時間Buffer.append(minutes);
			總時間Buffer.append(":");
			if (seconds < 10) {
				總時間Buffer.append(0);
			}
			// A total under one second shows as 00:00:01. Example: 10 and 30 give 0.
			if (hours == 0 && minutes == 0 && seconds == 0) {
				總時間Buffer.append(1);
			} else {
				總時間Buffer.append(seconds);
			}
			總時間Buffer.append("</font>");
		
			debugText.setText(Html.fromHtml(getString(R.string.gw_move_fast_video_duration_title, 總時間Buffer.toString())));
		}	
	}

	// Stops the point-based recording once it ran longer than two seconds, or when forced
	private void stopPointRecording(boolean force) {
		// Example: started at 0 with 500 ms paused, a call at 2,300 ms counts 1,800 ms and is
		// ignored unless forced.
		if (System.currentTimeMillis() - startTime - pausedDuration > 2000L || force) {
			if (cameraView.isVideoMode()) {
				cameraView.stopEncoderRecording();
			} else {
				cameraView.stopRecording();
			}
			captureControl.refocus();
			refreshDock();
			videoController.requestDockStatus();
			videoController.requestDockSync();
			resetMenuState();
		}
	}

	// Clears the point menu state and restores the main controls
	private void resetMenuState() {
		// Undoes all move-fast state: the timer, the recording bar, the popup and list references,
		// the readings, the pending add and a running sweep. It then restores the home bars, asks
		// the dock to sync, and sends it one more command 60 ms later when connected.
		uiHandler.removeCallbacks(timerTask);
		rotateLayout.setVisibility(View.GONE);
		homeLayout.setVisibility(View.VISIBLE);
		bottomBar3.setVisibility(View.VISIBLE);
		setVisibility(bottomPanel, View.VISIBLE);
		filterPopup = null;
		modePopup = null;
		filterList = null;
		addPointButton = null;
		menuAdapter = null;
		awaitingPrimary = false;
		awaitingSecondary = false;
		isBusy = false;
		skipMenuOnDismiss = false;
		debugText = null;
		// The pending add is unposted before its reference is dropped, so it cannot run after the
		// reset.
		Runnable countdownTask = this.countdownTask;
		if (countdownTask != null) {
			uiHandler.removeCallbacks(countdownTask);
			this.countdownTask = null;
		}
		ScanController bleListener = this.bleListener;
		if (bleListener != null) {
			bleListener.cancel();
			this.bleListener = null;
		}
		videoController.requestDockSync();
		if (videoController.getDockManager() != null && videoController.getDockManager().connected) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoController.getDockManager().writeCommand(CommandBytes.commandSlot28);
				}
			}, 60L);
		}
	}

	// Stops the recording once it ran longer than two seconds, or when forced
	void stopRecording(int mode, boolean force) {
		// During a move-fast sweep the point recording path is used instead, which resets the
		// move-fast menu rather than changing mode.
		if (bleListener != null) {
			stopPointRecording(force);
			return;
		}
		if (System.currentTimeMillis() - startTime - pausedDuration > 2000L || force) {
			if (cameraView.isVideoMode()) {
				cameraView.stopEncoderRecording();
			} else {
				cameraView.stopRecording();
			}
			captureControl.refocus();
			refreshDock();
			videoController.requestDockStatus();
			// 408 returns to video-ready mode; any other code, such as the 240 of
			// requestStopRecording, returns home.
			if (mode == 408) {
				setCameraMode(1);
			} else {
				setCameraMode(0);
			}
			stopCapture();
		}
	}

	/**
	 * Ends a live: clears the live flags and entries, stops the live messages, tracking, counter,
	 * encoder and bitrate timer, then shows the live layer's end state, mode 5.
	 */
	final void endLive() {
		connecting = false;
		hasFaceSupport = false;
		liveActive = false;
		liveEntries.clear();

		liveHandler.removeMessages(102);
		liveHandler.removeMessages(101);
		pauseTracking();
		uiHandler.removeCallbacks(elapsedTimer);
		cameraView.stopEncoderRecording();
		cameraView.cancelBitrateTimer();
	
		refreshDock();
		captureControl.refocus();
		videoController.requestDockStatus();
		setCameraMode(5);
	}

	/**
	 * Outside video mode, when the config offers a tracking choice and face tracking was not
	 * chosen, only a tip is shown.
	 */
	final void startTracking() {
		if (!cameraView.isVideoMode()) {
			AppConfig.getInstance();
			if (AppConfig.isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
				showDialog(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
				return;
			}
		}
		cameraController.startTracking();
		captureControl.refocus();
		// The selection of captureButton2 is what isTracking reads.
		setViewSelected(captureButton2, true);
		setViewSelected(commentIcon, true);
		videoController.requestRemoteData();
	}
	
	/**
	 * Stops tracking, clears the mode and both buttons, and asks the dock to sync 60 ms later.
	 */
	final void pauseTracking() {
		cameraController.stopTracking();
		cameraController.clearMode();
		setViewSelected(captureButton2, false);
		setViewSelected(commentIcon, false);
		cameraView.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (videoController != null) {
					videoController.requestDockSync();
				}
			}
		}, 60L);
	
	}

	final void hideObjectTrack() {
		setViewSelected(flipButton, false);
		hideObjectTrackView();
	}
	
	private void hideTrackingView() {
		setViewSelectedById(R.c.aJ, false);
		setViewSelected(bottomPanel, false);
		hideObjectTrackView();
	}

	/**
	 * Without a dock the connect dialog shows, yet object tracking still starts; the face views
	 * stop first.
	 */
	private void showObjectTrack() {
		if (!isDeviceConnected()) {
			showConnectDialog();
		} else {
			showDialog(getString(R.string.Object_Mode), getString(R.string.Tracking_object), -1);
		}
		if (faceView != null) {
			faceView.onPreviewStopped();
		}
		if (faceSurfaceView != null) {
			faceSurfaceView.stopAll();
		}
		cameraController.stopTracking();
		setViewSelectedById(R.c.aJ, true);
		setViewSelected(bottomPanel, true);
		showObjectTrackView(1);
		// lastMode is set to 505, the code handleCameraCommand maps back to this method, only when
		// that view exists.
		if (findViewById(R.c.aJ) != null) {
			lastMode = 505;
		}
	}

	/**
	 * Asks the dock to sync, then stops and hides the object tracking view.
	 */
	private void hideObjectTrackView() {
		if (videoController != null) {
			videoController.requestDockSync();
		}
		if (objectTrackView != null) {
			objectTrackView.stop();
			objectTrackView.setVisibility(View.GONE);
		}
	}

	final void showObjectTrackView(int trackMode) {
		objectTrackView.setVisibility(View.VISIBLE);
		objectTrackView.startWithMode(trackMode);
		captureControl.refocus();
	}

	/**
	 * Decides between video-ready mode 1 and recording at once, by product and config. Example: a
	 * gimbal with prepare-video set and subMode 1 goes to mode 1; a selfie stick outside the
	 * gimbal family records at once; other products record at once for subMode 1 unless
	 * prepare-video is set, and for other sub-modes unless the fast prepare config is set.
	 */
	final void selectCameraMode(int subMode) {
		cameraSubMode = subMode;
		if (ProductPrefs.isGimbalFamilyChoice(this)) {
			if (subMode == 1) {
				AppConfig.getInstance();
				if (AppConfig.isGimbalPrepareVideo()) {
					setCameraMode(1);
					return;
				}
			}
			if (subMode != 1) {
				AppConfig.getInstance();
				if (AppConfig.isGimbalPrepareVideoFast()) {
					setCameraMode(1);
					return;
				}
			}
		}
		if (ProductPrefs.isSelfieStickChoice(this) || ProductPrefs.isGimbalFamilyChoice(this)) {
			startCapture(cameraSubMode);
			return;
		}
		if (subMode == 1) {
			AppConfig.getInstance();
			if (AppConfig.isFiebotPrepareVideo()) {
				setCameraMode(1);
				return;
			}
		}
		if (subMode == 1) {
			startCapture(cameraSubMode);
			return;
		}
		AppConfig.getInstance();
		if (!AppConfig.isFiebotPrepareVideoFast()) {
			startCapture(cameraSubMode);
			return;
		}
		setCameraMode(1);
	}

	/**
	 * Leaving video-ready mode for home restores the camera preview; then the controls follow the
	 * new mode.
	 */
	public final void setCameraMode(int mode) {
		int lastMode = cameraMode;
		if (lastMode != mode && lastMode == 1 && mode == 0) {
			if (cameraView != null) {
				cameraView.restoreCameraPreview();
			}
		}
		cameraMode = mode;
		
		updateModeViews();
	}
    private RelativeLayout previewContainer;
    boolean mirrorEnabled;
    ImageView broadcastButton;
    private View faceArrowLeft;
    private View faceArrowRight;
    private View faceArrowTop;
    private View faceArrowBottom;
    private RelativeLayout landscapeLayout;

    final class TextItem {
        String text;
        int iconId;
        int position;

        private TextItem() {}
    }

    // Shows and hides the controls that belong to the current camera mode.
    void updateModeViews() {
        int enabled = View.VISIBLE;
        if (galleryStyle.equals("PicBot")) {
            picBotIcon.setVisibility(enabled);
        }
        if (AppConfig.getInstance().isEnableBroadcastLive()) {
            liveLayer.setVisibility(View.GONE);
            emoticonLayout.setVisibility(View.GONE);
            controlContainer.setVisibility(View.GONE);
            detectIcon.setVisibility(enabled);
            liveIcon.setVisibility(enabled);
            Main.setVisibility(broadcastButton, enabled);
            gridButton2.setVisibility(enabled);
        }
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
            // Mode 1, video ready: the record and exit buttons and the photo controls show, but
            // not the timer or the stop button.
            rotateLayout.setVisibility(enabled);
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            exitVideoButton.setVisibility(enabled);
            recordButton.setVisibility(enabled);
            setVisibilityById(R.id.photo_controls, enabled);
            Main.setVisibility(recordIndicator, View.GONE);
            timerText.setVisibility(View.GONE);
            stopRecordButton.setVisibility(View.GONE);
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
                exitVideoButton.setVisibility(View.GONE);
                picBotIcon.setVisibility(View.GONE);
            }
        } else if (cameraMode == 2) {
            // Mode 2, starting: only the rotate layouts and an active object tracker show, for the
            // 500 ms before recording.
            rotateLayout.setVisibility(enabled);
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            secondaryRotateLayout.setVisibility(enabled);
            secondaryRotateLayout.setRotation(screenRotation);
            exitVideoButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            setVisibilityById(R.id.photo_controls, View.GONE);
            Main.setVisibility(recordIndicator, View.GONE);
            timerText.setVisibility(View.GONE);
            stopRecordButton.setVisibility(View.GONE);
            captureButton2.setVisibility(View.GONE);
            if (flipButton != null) {
                flipButton.setVisibility(View.GONE);
            }
            if (objectTrackView != null && objectTrackView.isActive()) {
                objectTrackView.setVisibility(enabled);
            }
            setViewSelected(exitToggle, false);
        } else if (cameraMode == 3) {
            // Mode 3, recording: the timer, dot, stop button and tracking buttons show.
            rotateLayout.setVisibility(enabled);
            if (!AppConfig.getInstance().isNoVideoAreaRotation()) {
                rotateLayout.setRotation(screenRotation);
            }
            secondaryRotateLayout.setVisibility(enabled);
            secondaryRotateLayout.setRotation(screenRotation);
            exitVideoButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            setVisibilityById(R.id.photo_controls, View.GONE);
            Main.setVisibility(recordIndicator, enabled);
            timerText.setVisibility(enabled);
            stopRecordButton.setVisibility(enabled);
            captureButton2.setVisibility(enabled);
            if (AppConfig.getInstance().isObjectTrackingEnable()) {
                Main.setVisibility(flipButton, enabled);
            } else {
                Main.setVisibility(flipButton, View.GONE);
            }
            if (objectTrackView != null && objectTrackView.isActive()) {
                objectTrackView.setVisibility(enabled);
            }
        } else if (cameraMode == 4) {
            // Mode 4, live setup: the live layer with its bottom bar, while the live and grid
            // buttons hide.
            liveLayer.setVisibility(enabled);
            liveIcon.setVisibility(View.GONE);
            emoticonLayout.setVisibility(View.GONE);
            bottomBar2.setVisibility(enabled);
            effectButton.setVisibility(enabled);
            connectingIcon.setVisibility(View.GONE);
            Main.setVisibility(broadcastButton, View.GONE);
            gridButton2.setVisibility(View.GONE);
        } else if (cameraMode == 5) {
            // Mode 5: the live layer with its reaction area and share info, over a hidden home
            // bar.
            liveLayer.setVisibility(enabled);
            homeLayout.setVisibility(View.GONE);
            emoticonLayout.setVisibility(enabled);
            if (liveStreamer != null && liveStreamer.isChatEnabled()) {
                // Without chat, the badge is INVISIBLE rather than GONE, so it keeps its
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
        // Ignored while a recording is starting or running, so a repeated key does not start a
        // second one.
        if (cameraMode != 2 && cameraMode != 3) {
            startCaptureNow(id);
        }
    }

    /**
     * Shows the starting state for 500 ms, then records with the mode as its speed factor, resets
     * the clocks, starts timerTask a second later, and starts tracking after another 500 ms unless
     * object tracking is active or the config's tracking choice leaves face tracking off.
     */
    private void startCaptureNow(final int mode) {
        videoController.requestDockData();
        setCameraMode(2);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                setCameraMode(3);
                timerText.setText("00:00:00");
                if (mode == 1) {
                    // A normal-speed recording without any chosen video tracking uses the plain
                    // recorder; every other case uses the profile for the mode.
                    if (AppConfig.getInstance().isVideoFaceTrackingChoice()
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
                captureControl.refocus();
                startedOnFrontCamera = isFrontCamera();
                startTime = System.currentTimeMillis();
                pausedDuration = 0L;
                recordSpeed = mode;
                uiHandler.removeCallbacks(timerTask);
                uiHandler.postDelayed(timerTask, 1000L);
                if (isVideoMode(Main.this)) {
                    videoController.requestDockData();
                    // The stop button's tag records how the recording runs: 1 in video mode, 2
                    // otherwise.
                    stopRecordButton.setTag(Integer.valueOf(1));
                } else {
                    stopRecordButton.setTag(Integer.valueOf(2));
                    videoController.requestRemoteReset();
                }
                if ((!AppConfig.getInstance().isVideoFaceTrackingChoice()
                        || PreferenceStore.isChoiceVideoFaceTracking(Main.this))
                        && !objectTrackView.isActive() && uiHandler != null) {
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

    /**
     * Stops the timer and face and object tracking; in infrared mode the remote is asked for data.
     */
    void stopCapture() {
        uiHandler.removeCallbacks(timerTask);
        pauseTracking();
        hideObjectTrack();
        if (isLandscape) {
            videoController.requestRemoteData();
        }
    }

    // ── Dock button enable/disable ──

    final void disableControls() {
        if (orientationTracker != null) {
            containerLayout.removeAllViews();
            hideToolbar();
            if (isCameraActive()) {
                pauseViews();
            }
            orientationTracker.setRotation(screenRotation);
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

    /**
     * Reverses disableControls by detaching the tracker and enabling the buttons; toggleDockState
     * then shows the manual panel again if its switch is on.
     */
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

    static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Unregisters all device callbacks first, so no command acts on a paused screen, then stops
     * both scans, ends a running recording (or the live when one is active) and resets the UI.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
            restoreBrightness();
        }
        videoController.setDockStateCallback((BleDeviceController.CommandCallback) null);
        videoController.setRemoteCallback((BleDeviceController.CommandCallback) null);
        videoController.setDockStateListener((GattClient.StateListener) null);
        videoController.setRemoteStatusListener((GattClient.StateListener) null);
        stopScan();
        stopDeviceScan();
        // The tracking mode is remembered only when the face icon is selected; onResume replays
        // it.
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
        // A recording still running at pause time is ended here. It is cancelled if a live is
        // active, otherwise ended through requestStopRecording.
        if (cameraView != null && cameraView.recording) {
            if (liveActive) {
                stopLiveBroadcast();
            } else {
                requestStopRecording();
            }
        }
        captureControl.hide();
        if (videoController != null) {
            videoController.cancelPendingTasks();
        }
        if (cameraController != null) {
            cameraController.pause();
        }
        reset();
        orientationListener.disable();
        RotationHud.dismiss();
    }

    @Override
    public final void beforeExit() {
        // An active recording is ended before exit: the recorder outside video mode, the encoder in
        // video mode. Exposure is reset to 0 here and again in onDestroy.
        if (cameraView != null && cameraView.recording) {
            if (!cameraView.isVideoMode()) {
                cameraView.stopRecording();
            } else {
                cameraView.stopEncoderRecording();
            }
            captureControl.refocus();
        }
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * Restarts the camera controller and reloads the gallery thumbnail.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (cameraController != null) {
            cameraController.restart();
        }
        loadGalleryThumbnail();
    }

    /**
     * Drops every pending task on both handlers, including timers, scan stops and delayed
     * captures, and turns audio off; onResume turns it on again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (videoController != null) {
            videoController.cancelPendingTasks();
        }
        if (cameraView != null) {
            cameraView.disableAudio();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an active recording, then a move-fast sweep on its way
        // to its first point, then photo mode, then live mode. Any other mode closes the activity.
        if (this.cameraView.recording) {
            // A live is ended as a whole; a plain recording stops and returns home.
            if (this.liveActive) {
                stopLiveBroadcast();
            } else {
                requestStopRecording();
            }
        } else if (bleListener != null) {
            // A move-fast sweep on its way is cancelled with its menu.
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
            // In the live end state a shown control container is hidden first; pressing back again
            // returns home.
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
        // Order: brightness and analytics, camera controller, dock mode request, LE scan,
        // orientation (closing if it cannot be read), thumbnail, rotation, indicators, device
        // callbacks, view fitting, saved tracking mode, device scan, manual panel, face scale and
        // audio.
        super.onResume();
        if (AppConfig.getInstance().isIncreaseScreenBrightness()) {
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
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            AuxiliaryManager.show(this, "Can't DetectOrientation", Toast.LENGTH_SHORT, this.dialogStyle);
            finish();
        }
        loadGalleryThumbnail();
        updateRotation();
        updateRecordingIndicators();
        setupDeviceCallbacks();
        if (faceView != null) {
            faceView.setFitPreview(DeviceModels.isDockDevice(videoController));
        }
        if (faceSurfaceView != null) {
            faceSurfaceView.setFitMode(DeviceModels.isDockDevice(videoController));
        }
        if (objectTrackView != null) {
            objectTrackView.setMirror(DeviceModels.isDockDevice(videoController));
        }
        // Replays the tracking mode onPause saved; 0 does nothing.
        handleCameraCommand(rotationDegrees);
        startDeviceScan(false);
        toggleDockState();
        releaseFaceViews();
        if (cameraView != null) {
            cameraView.enableAudio();
        }
    }

    /**
     * Volume key events are consumed here, so they neither change the volume nor reach the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (VolumeKeyDispatcher.isVolumeKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes the GATT links and disconnects, stops capture, drops most view and controller
     * references and resets exposure to 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoController != null) {
            videoController.closeGatts();
            videoController.disconnectDevices();
        }
        if (cameraView != null) {
            cameraView.disableLocation();
        }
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
        this.stopRecordButton = null;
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
        this.captureController = null;
        this.soundPlayer = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * Pairs with the push in initViews.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityStack.getInstance();
        ActivityStack.getInstance().removeActivity(this);
    }

    /**
     * 664 marks the face icon as current and 665 the video icon; other values, or a drawable id of
     * 0, leave both icons.
     */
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
        if (faceIconRes != 0 && videoIconRes != 0) {
            faceIcon.setImageResource(faceIconRes);
            exitToggle.setImageResource(videoIconRes);
        }
    }

    /**
     * 240 is not 408, so stopRecording returns home.
     */
    private void requestStopRecording() {
        stopRecording(240, false);
    }

    // Snaps to the nearest right angle once the device has turned more than 60 degrees.
    static void handleOrientationChanged(Main main, int orientation) {
        if (orientation != -1) {
            // The difference is taken the short way round the circle. Example: last 0 and reading
            // 100 give 100, snapped to 90; reading 290 gives 70, snapped to 270; readings 50 and
            // 300 move 60 or less and are ignored.
            int diff = Math.abs(orientation - main.lastOrientation);
            if ((diff > 180 ? 360 - diff : diff) > 60) {
                // Adding 45 before the integer division rounds to the nearest multiple of 90, and
                // % 360 maps 360 back to 0. Example: 350 gives 395 / 90 * 90 = 360, then 0.
                int snapped = (orientation + 45) / 90 * 90 % 360;
                if (snapped != main.lastOrientation) {
                    main.lastOrientation = snapped;
                    main.updateRotation();
                }
            }
        }
    }

    /**
     * Rebuilds the settings panel items only while the panel shows.
     */
    static void refreshItemList(Main main) {
        com.torrodor.control.OptionPanel panel = main.mSettingsPanel;
        if (panel != null && panel.isShowing()) {
            main.mSettingsPanel.replaceItems(main.buildPanelItems());
            main.mSettingsPanel.populate();
        }
    }

    /**
     * Not cancellable; the remote flag travels with the listener, matching the choice
     * startIspUpdate makes between remote and dock.
     */
    static void showIspUpdateDialog(Main main, boolean remote) {
        MainIspUpdateClickListener listener = new MainIspUpdateClickListener(main, remote);
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.ispAlertTitle));
        builder.setMessage(main.getString(R.string.ispMsgBarDialog));
        builder.setPositiveButton(main.getString(R.string.ispUpdate), listener);
        builder.setNegativeButton(main.getString(R.string.Cancel), listener);
        builder.setCancelable(false);
        if (!main.isFinishing()) {
            builder.show();
        }
    }

    /**
     * The Update button's work: the firmware goes out to the remote (remote true) or the dock, with
     * the progress dialog of MainIspProgressListener.
     */
    static void startIspUpdate(Main main, boolean remote) {
        if (remote) {
            main.videoController.startRemoteUpdate(new MainIspProgressListener(main));
        } else {
            main.videoController.startDockUpdate(new MainIspProgressListener(main));
        }
    }

    static void showIspRestartDialog(Main main) {
        MainIspRestartClickListener listener = new MainIspRestartClickListener(main);
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(main.getString(R.string.ispAlertTitle));
        builder.setMessage(main.getString(R.string.ispRestartMsg));
        builder.setPositiveButton(main.getString(R.string.ispUpdate), listener);
        builder.setCancelable(false);
        if (!main.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Asks the dock for data, then takes a photo after the countdown for the command.
     */
    static void sendCameraCommand(Main main, int command) {
        main.videoController.requestDockData();
        main.cameraController.takePhotoAfterCountdown(command, new MainCountdownListener(main));
    }

    /**
     * Video mode pauses the encoder; otherwise the recorder pauses on API 24 and newer. Older
     * systems get a fixed message and the recording keeps running, and pauseStartTime is set only
     * when a pause happened.
     */
    static void pauseRecording(Main main) {
        if (main.cameraView.isVideoMode()) {
            main.cameraView.pauseEncoder();
            main.pauseStartTime = System.currentTimeMillis();
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            main.cameraView.pauseRecording();
            main.pauseStartTime = System.currentTimeMillis();
            return;
        }
        main.showDialog("\u7cfb\u7edf\u7248\u672c\u592a\u4f4e\uff0c\u65e0\u6cd5\u6682\u505c", "", -1);
    }

    /**
     * Adds the pause span to pausedDuration. Example: paused at 20,000 ms and resumed at 23,500 ms
     * adds 3,500 ms. Older systems outside video mode do nothing.
     */
    static void resumeRecording(Main main) {
        if (main.cameraView.isVideoMode()) {
            main.cameraView.resumeEncoder();
            main.pausedDuration += System.currentTimeMillis() - main.pauseStartTime;
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            main.cameraView.resumeRecording();
            main.pausedDuration += System.currentTimeMillis() - main.pauseStartTime;
        }
    }
    private VerticalSeekBar seekBar;
    ImageView autoModeButton;
    View videoOptionOne;
    View videoOptionTwo;
    View videoOptionThree;
    ImageView secondaryModeButton;
    RelativeLayout controlsLayout;
    TextView liveStatusText;
    ImageView followModeButton;
    Runnable flashHudTask;
    boolean switchWhileRecording;
    boolean liveStarted;
    boolean liveConnected;
    ImageView imageView;
    ImageView faceTrackingButton;
    ImageView funButton;
    ImageView videoButton;
    private View actionView;
    private View secondaryActionView;
    /**
     * Rotation passed to the network, face recognition and face tracking dialogs when they are
     * built.
     */
    int dialogRotation = 0;
    private View infraredOverlay = null;
    RotateAlertDialog noticeDialog = null;
    int videoMode = 0;
    // Saved camera presets, keyed by slot number
    private SparseArray<PresetSlot> presets = new SparseArray<>();

    private static final class PresetSlot {
        int cameraId;
        int zoomLevel;
    }

    /**
     * Stores the current camera and zoom under the slot, replacing any earlier preset there.
     */
    static void savePreset(Main main, int slot) {
        if (main.cameraView != null) {
            PresetSlot preset = new PresetSlot();
            preset.cameraId = main.cameraView.getCameraId();
            preset.zoomLevel = main.cameraView.getZoom();
            main.presets.put(slot, preset);
            main.showDialog(main.getString(R.string.gw_preset_set, Integer.valueOf(slot)), null, -1);
        }
    }

    /**
     * Recalls a slot: switches camera when needed, unless recording with switching while recording
     * off, then sets the zoom. An empty slot does nothing.
     */
    static void goToPreset(Main main, int slot) {
        PresetSlot preset = main.presets.get(slot);
        if (preset != null) {
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                if (cameraView.getCameraId() != preset.cameraId) {
                    if (main.cameraView.recording && !main.switchWhileRecording) {
                        main.showDialog(main.getString(R.string.gw_preset_tip_video_switch), null, -1);
                        return;
                    }
                    main.switchCamera();
                }
                main.cameraView.setZoom(preset.zoomLevel);
                main.showDialog(main.getString(R.string.gw_preset_go, Integer.valueOf(slot)), null, -1);
            }
        }
    }

    /**
     * largeStep is true for single presses and false for the 50 ms steps of a held zoom.
     */
    static void zoomIn(Main main, boolean largeStep) {
        if (main.cameraView.zoomSupported) {
            main.cameraView.zoomIn(largeStep);
            main.refreshZoomBar();
            return;
        }
        main.notifyZoomUnsupported();
    }

    static void zoomOut(Main main, boolean largeStep) {
        if (main.cameraView.zoomSupported) {
            main.cameraView.zoomOut(largeStep);
            main.refreshZoomBar();
            return;
        }
        main.notifyZoomUnsupported();
    }

    /**
     * A selected auto mode is left, with a manual mode HUD, instead of running the command.
     */
    static void sendDeviceCommand(Main main, int command) {
        ImageView view = main.autoModeButton;
        if (view != null && view.isSelected()) {
            main.exitAutoMode();
            main.showDialog(main.getString(R.string.Manual_Mode), null, R.drawable.allproj_menu_03_hover_selfie);
            return;
        }
        main.cameraController.handleCommand(command);
    }

    /**
     * With neither the auto nor the secondary mode selected, tracking toggles: on if off, and off
     * otherwise, also ending follow mode. With one of them selected, auto mode is left instead;
     * without autoModeButton nothing happens.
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
                    main.pauseTracking();
                    ImageView followModeButton = main.followModeButton;
                    if (followModeButton != null && followModeButton.isSelected()) {
                        turnOffFollowMode(main);
                    }
                    return;
                }
            }
            main.exitAutoMode();
        }
    }

    /**
     * Dismiss listeners are removed before dismissing, so the popups' own dismiss callbacks do not
     * run; the preview is restored here instead. Both fields are nulled and onPopupsClosed runs
     * even when neither popup was showing.
     */
    static void dismissPopups(Main main) {
        PopupWindow filterPopup = main.filterPopup;
        if (filterPopup != null && filterPopup.isShowing()) {
            main.filterPopup.setOnDismissListener(null);
            main.filterPopup.dismiss();
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                cameraView.restoreCameraPreview();
            }
        }
        main.filterPopup = null;
        PopupWindow modePopup = main.modePopup;
        if (modePopup != null && modePopup.isShowing()) {
            main.modePopup.setOnDismissListener(null);
            main.modePopup.dismiss();
            CameraView cameraView = main.cameraView;
            if (cameraView != null) {
                cameraView.restoreCameraPreview();
            }
        }
        main.modePopup = null;
        main.onPopupsClosed();
    }

    /**
     * Opens the face menu when the container is hidden or holds another menu, and closes it when
     * it holds this one, which also stops tracking. A visible container with no tag is only
     * hidden.
     */
    static void toggleFaceTrackingMenu(Main main) {
        if (main.containerLayout.getVisibility() == View.GONE) {
            main.containerLayout.setVisibility(View.VISIBLE);
            main.addCameraButtons();
            main.faceTrackingButton.setSelected(true);
            main.containerLayout.setTag("FaceTracking");
        } else if (main.containerLayout.getTag() != null) {
            if (main.containerLayout.getTag().equals("FaceTracking")) {
                main.containerLayout.setVisibility(View.GONE);
                main.containerLayout.setTag(null);
                CameraController controller = main.cameraController;
                if (controller != null) {
                    controller.stopTracking();
                }
            } else {
                main.containerLayout.setVisibility(View.VISIBLE);
                main.addCameraButtons();
                main.faceTrackingButton.setSelected(true);
                main.containerLayout.setTag("FaceTracking");
            }
        } else {
            main.containerLayout.setVisibility(View.GONE);
            main.containerLayout.setTag(null);
        }
        main.refreshMenuButtons();
    }

    /**
     * Clears the face button, pauses tracking and resets the camera controller.
     */
    static void resetTracking(Main main) {
        main.resetFaceTracking();
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.reset();
        }
    }

    /**
     * Closes any menu and opens menu 0 to 3 fresh.
     */
    static void switchMenu(Main main, int menu) {
        main.containerLayout.removeAllViews();
        main.hideToolbar();
        main.hideMenus();
        main.showMenu(menu);
    }

    /**
     * Adds the infrared overlay once, rotated to screenRotation and tagged with that angle; when
     * it already shows, only its content is rotated.
     */
    static void showInfraredOverlay(Main main) {
        View overlay = main.infraredOverlay;
        if (overlay != null) {
            setViewRotation(overlay.findViewById(R.id.infrared_content), main.screenRotation);
            return;
        }
        int rotation = main.screenRotation;
        main.infraredOverlay = LayoutInflater.from(main).inflate(R.layout.infrared_overlay, null);
        main.infraredOverlay.setOnClickListener(new InfraredOverlayClickListener(main));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        main.addContentView(main.infraredOverlay, params);
        setViewRotation(main.infraredOverlay.findViewById(R.id.infrared_content), rotation);
        main.infraredOverlay.setTag(Integer.valueOf(rotation));
    }

    static void turnOffFollowMode(Main main) {
        main.followModeButton.setSelected(false);
        main.onFollowModeOff();
    }

    /**
     * Removes the view and clears infraredOverlay; a null view does nothing.
     */
    static void removeOverlay(Main main, View view) {
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            main.infraredOverlay = null;
        }
    }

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
            turnOffFollowMode(main);
            main.showDialog(main.getString(R.string.Manual_Mode), null, R.drawable.allproj_menu_03_hover_selfie);
        }
    }

    /**
     * Saves the bitmap as a timestamped JPEG in the app image folder, shows it on the gallery icon
     * and notifies the media index. A failed write is only logged.
     */
    static void saveSnapshot(Main main, Bitmap bitmap) {
        String path = FileStorage.getAppImageDirPath() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        ImageView thumbnail = main.imageView;
        if (thumbnail != null) {
            thumbnail.setImageBitmap(bitmap);
            main.imageView.setVisibility(View.VISIBLE);
        }
        try {
            BitmapUtils.saveAsJpeg(bitmap, path);
            CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{path}, true);
            PhotoIndexer.refresh();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void playCountdown(Main main, TextView view, int second) {
        TextHelper.animateText(view);
        CaptureController captureController = main.captureController;
        if (captureController != null) {
            captureController.playCountdownTick(second);
        }
    }

    /**
     * true disconnects the devices; false closes the GATT links.
     */
    static void setDeviceEnabled(Main main, boolean enabled) {
        if (enabled) {
            main.videoController.disconnectDevices();
            return;
        }
        main.videoController.closeGatts();
    }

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
     * With the connect popup config a device panel opens over the bottom frame and the camera
     * controls hide; otherwise the camera is released and the connect activity opens.
     */
    static void openDevicePanel(Main main) {
        AppConfig.getInstance();
        if (AppConfig.isConnectPop()) {
            if (main.deviceConnector == null) {
                main.deviceConnector = new DeviceConnector(main, main.bottomFrame, main.videoController);
                main.deviceConnector.setListener(new DeviceConnectorListener(main));
            }
            main.deviceConnector.show();
            main.deviceConnector.setRotation(main.screenRotation);
            main.setDevicePanelShown(true);
            return;
        }
        main.cameraView.releaseCamera();
        Intent intent = new Intent(main, DockManager.getInstance().getConnectClass());
        intent.putExtra("From", "Main");
        main.startActivity(intent);
        main.overridePendingTransition(0, 0);
    }

    /**
     * Marks the live connected, resets the clock and the comment list, starts the counter and
     * sends live messages 101 and 102.
     */
    static void onLiveConnected(Main main) {
        main.liveConnected = true;
        main.liveStatusText.setText(R.string.gw_live_connected);
        main.elapsedTimer = main.new ElapsedTimeUpdater(main.counterText, "HH:mm:ss");
        main.startTime = System.currentTimeMillis();
        main.pausedDuration = 0L;
        ViewerListAdapter commentAdapter = main.commentAdapter;
        if (commentAdapter != null) {
            commentAdapter.setItems(null);
        }
        main.uiHandler.post(main.elapsedTimer);
        // For a recordable live, a snapshot of the preview is taken 1 second after the counter
        // starts; it becomes the live's thumbnail.
        if (main.liveStreamer.isRecordable()) {
            main.uiHandler.postDelayed(new MainLiveThumbnailTask(main), 1000L);
        }
        main.liveHandler.sendEmptyMessage(101);
        main.liveHandler.sendEmptyMessage(102);
    }

    /**
     * Stops the counter and encoder, clears the live flags and shows the end text.
     */
    static void onLiveEnded(Main main) {
        main.liveStarted = false;
        main.liveConnected = false;
        main.uiHandler.removeCallbacks(main.elapsedTimer);
        main.cameraView.stopEncoderRecording();
        main.liveStatusText.setText(R.string.gw_live_end);
    }

    /**
     * Built only while the field is null, so repeated errors do not stack dialogs.
     */
    static void showNetworkError(Main main) {
        if (main.networkErrorDialog == null) {
            main.networkErrorDialog = new RotateAlertDialog(main, R.layout.rotate_alert_dialog);
            main.networkErrorDialog.rotate(main.dialogRotation);
            String message = main.getString(R.string.gw_live_netwrokUnavailable);
            main.networkErrorDialog.show(main.getString(R.string.wf_basic_network_error), message,
                    main.getString(R.string.wf_basic_confirm), new MainNetworkErrorConfirmTask(main), null, null);
        }
    }

    /**
     * Renames the recording to a timestamped name in the app video folder, keeping its extension
     * or using mp4 when the path has no dot; a path ending a.mov keeps mov. A path that is not a
     * file is skipped. The thumbnail is decoded here and handed to the UI thread.
     */
    static void saveVideo(Main main, String videoPath, String thumbnailUri, long duration) {
        File file = new File(videoPath);
        if (file.isFile()) {
            if (main.imageView != null) {
                Bitmap bitmap = main.imageLoader.loadBitmapWithOptions(thumbnailUri, new com.c.a.b.a.e(main.previewSize, main.previewSize));
                main.runOnUiThread(new ThumbnailUpdateTask(main, bitmap));
            }
            String extension = videoPath.lastIndexOf(".") >= 0 ? videoPath.substring(videoPath.lastIndexOf(".") + 1) : "mp4";
            String target = FileStorage.getAppVideoDirPath() + File.separator + "fiebot_" + System.currentTimeMillis() + "."
                    + extension;
            file.renameTo(new File(target));
            PhotoIndexer.indexVideo(target, duration);
        }
    }

    /**
     * Saving runs on a new thread for each call.
     */
    static void savePictureAsync(Main main, byte[] data, boolean rotate) {
        new Thread(new SaveFrameTask(main, data, rotate)).start();
    }

    /**
     * Null data is skipped.
     */
    static void processPictureAsync(Main main, byte[] data) {
        if (data != null) {
            new Thread(new TempFileSaveTask(main, data)).start();
        }
    }

    static void stopIconAnimation(Main main) {
        ViewAnimator.stopAnimation((ImageView) main.findViewById(R.id.animated_icon));
    }

    /**
     * Switches detection to the surface view: the plain face view is cleared, hidden and unwired,
     * and the controller drives only the surface view. useViewFaceDetection is the reverse.
     */
    static void useSurfaceFaceDetection(Main main) {
        main.cameraView.enableAnalysisMode();
        main.faceView.clearFaces();
        main.faceView.setVisibility(View.GONE);
        main.faceSurfaceView.resetDetection();
        main.faceSurfaceView.setVisibility(View.VISIBLE);
        main.cameraView.setFaceListener((CameraView.FaceListener) null);
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.setFaceView((FaceView) null);
            main.cameraController.setFaceSurfaceView(main.faceSurfaceView);
        }
    }

    /**
     * Built once while the field is null, rotated to dialogRotation.
     */
    static void showFaceRecognitionUnsupported(Main main) {
        if (main.faceRecDialog == null) {
            main.faceRecDialog = new RotateAlertDialog(main, R.layout.rotate_alert_dialog);
            main.faceRecDialog.rotate(main.dialogRotation);
            main.faceRecDialog.show(main.getString(R.string.FR), main.getString(R.string.FR_notSupport),
                    main.getString(R.string.FR_change), new MainFaceRecChangeTask(main), main.getString(R.string.Cancel),
                    new MainFaceRecCancelTask(main));
        }
    }

    static void useViewFaceDetection(Main main) {
        main.cameraView.disableAnalysisMode();
        main.faceSurfaceView.resetDetection();
        main.faceSurfaceView.setVisibility(View.GONE);
        main.faceView.clearFaces();
        main.faceView.setVisibility(View.VISIBLE);
        main.cameraView.setFaceListener(new MainViewFaceListener(main));
        CameraController controller = main.cameraController;
        if (controller != null) {
            controller.setFaceView(main.faceView);
            main.cameraController.setFaceSurfaceView((FaceSurfaceView) null);
        }
    }

    /**
     * For the gimbal family the error is shown only when the config allows it. The dialog is built
     * once with the rotation current at that time and reused.
     */
    static void showFaceTrackingError(Main main) {
        if (ProductPrefs.isGimbalFamilyChoice(main)) {
            AppConfig.getInstance();
            if (!AppConfig.isGimbalShowFaceTrackingErrorToast()) {
                return;
            }
        }
        if (main.faceTrackingDialog == null) {
            main.faceTrackingDialog = new FaceTrackingDialog(main, main.getString(R.string.faceTracking_Error), main.dialogRotation);
        }
        main.faceTrackingDialog.show();
    }

    /**
     * Dismisses and forgets the dialog, so the next error builds a new one.
     */
    static void dismissFaceTrackingError(Main main) {
        FaceTrackingDialog dialog = main.faceTrackingDialog;
        if (dialog != null) {
            dialog.dismiss();
            main.faceTrackingDialog = null;
        }
    }

    /**
     * Sets the selection of the status icon for codes 501 to 504; other codes do nothing.
     */
    static void updateStatusButton(Main main, int status, boolean selected) {
        switch (status) {
            case 501:
                main.setViewSelectedById(R.id.status_icon_501, selected);
                break;
            case 502:
                main.setViewSelectedById(R.id.status_icon_502, selected);
                return;
            case 503:
                main.setViewSelectedById(R.id.status_icon_503, selected);
                return;
            case 504:
                main.setViewSelectedById(R.id.status_icon_504, selected);
                break;
            default:
                break;
        }
    }

    /**
     * With the dropdown config the flash menu toggles like the other menus; otherwise each tap
     * cycles the mode.
     */
    static void toggleFlash(Main main) {
        AppConfig.getInstance();
        if (AppConfig.isFlashLightDropDown()) {
            main.containerLayout.removeAllViews();
            if (main.containerLayout.getVisibility() == View.GONE) {
                main.containerLayout.setVisibility(View.VISIBLE);
                main.showFlashMenu();
                main.flashIcon.setSelected(true);
                main.containerLayout.setTag("FlashLight");
                return;
            }
            if (main.containerLayout.getTag() != null) {
                if (main.containerLayout.getTag().equals("FlashLight")) {
                    main.containerLayout.setVisibility(View.GONE);
                    main.containerLayout.setTag(null);
                    return;
                }
                main.containerLayout.setVisibility(View.VISIBLE);
                main.showFlashMenu();
                main.flashIcon.setSelected(true);
                main.containerLayout.setTag("FlashLight");
                return;
            }
            main.containerLayout.setVisibility(View.GONE);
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
        // The task waits 2 s after the last tap; each tap removes the pending one and posts a new
        // one, so a quick series runs it once with the final mode.
        Handler handler = main.delayHandler;
        if (handler != null) {
            Runnable task = main.flashHudTask;
            if (task != null) {
                handler.removeCallbacks(task);
                main.flashHudTask = null;
            }
            main.flashHudTask = new FlashReportTask(main);
            main.delayHandler.postDelayed(main.flashHudTask, 2000L);
        }
    }

    /**
     * Reports the visit and opens the connect activity, marked as coming from this screen.
     */
    static void openDevicePage(Main main) {
        GaReporter.getInstance();
        GaReporter.reportDevicePage(main.videoController.getDockManager());
        Intent intent = new Intent(main, DockManager.getInstance().getConnectClass());
        intent.putExtra("From", "Main");
        main.startActivity(intent);
        main.overridePendingTransition(0, 0);
    }

    /**
     * Opens the fun menu when the container is hidden or shows another menu; otherwise closes it.
     */
    static void toggleFunMenu(Main main) {
        if (main.containerLayout.getVisibility() == View.GONE) {
            main.containerLayout.setVisibility(View.VISIBLE);
            main.showFunMenu();
            main.funButton.setSelected(true);
            main.containerLayout.setTag("Fun");
        } else if (main.containerLayout.getTag() != null && !main.containerLayout.getTag().equals("Fun")) {
            main.containerLayout.setVisibility(View.VISIBLE);
            main.showFunMenu();
            main.funButton.setSelected(true);
            main.containerLayout.setTag("Fun");
        } else {
            main.containerLayout.setVisibility(View.GONE);
            main.containerLayout.setTag(null);
        }
        main.refreshMenuButtons();
    }

    /**
     * With a fast video type above 0 the video options menu toggles, using the extended layout for
     * type 2 when the special mode is available; type 0 starts video directly.
     */
    static void toggleVideoMenu(Main main) {
        AppConfig.getInstance();
        int menuType = AppConfig.getFiebotVideoFastType();
        if (menuType > 0) {
            if (main.containerLayout.getVisibility() != View.GONE && main.containerLayout.getTag().equals("Video")) {
                main.containerLayout.setVisibility(View.GONE);
                main.containerLayout.setTag(null);
            } else {
                main.containerLayout.setVisibility(View.VISIBLE);
                AppConfig.getInstance();
                View view;
                if (AppConfig.getFiebotVideoFastType() == 2 && main.isSpecialModeAvailable()) {
                    view = LayoutInflater.from(main).inflate(R.layout.video_menu_extended, main.containerLayout, false);
                } else {
                    view = LayoutInflater.from(main).inflate(R.layout.video_menu, main.containerLayout, false);
                }
                main.positionPopup(main.videoButton, view);
                ModeButtonClickListener listener = new ModeButtonClickListener(main);
                main.videoOptionOne = view.findViewById(R.id.video_option_one);
                main.videoOptionOne.setOnClickListener(listener);
                main.videoOptionTwo = view.findViewById(R.id.video_option_two);
                main.videoOptionTwo.setOnClickListener(listener);
                main.videoOptionThree = view.findViewById(R.id.video_option_three);
                View optionThree = main.videoOptionThree;
                if (optionThree != null) {
                    optionThree.setOnClickListener(listener);
                }
                if (!main.hasFaceSupport) {
                    main.rotateViewById(R.id.video_option_one, main.screenRotation);
                    main.rotateViewById(R.id.video_option_two, main.screenRotation);
                    main.rotateViewById(R.id.video_option_three, main.screenRotation);
                }
                if (galleryStyle.equals("PicBot")) {
                    int mode = main.videoMode;
                    if (mode == 1) {
                        setViewSelected(main.videoOptionOne, true);
                    } else if (mode == 2) {
                        setViewSelected(main.videoOptionTwo, true);
                    } else if (mode == 3) {
                        setViewSelected(main.videoOptionThree, true);
                    }
                }
                main.videoButton.setSelected(true);
                main.containerLayout.setTag("Video");
            }
        } else {
            GaReporter.getInstance();
            GaReporter.reportVideo(main.videoController.getDockManager(), main.cameraView.getCameraId() == 1);
            main.selectCameraMode(1);
        }
        main.refreshMenuButtons();
    }

	private RelativeLayout mRootLayout;
	private VerticalSeekBar mZoomSeekBar;
	RelativeLayout mPanelContainer;
	FrameLayout mFragFrame;
	RotateLayout mRotateLayout4Counter;
	private RotateLayout mRotateLayoutBottomPanel;
	ImageView mGalleryButton;
	ImageView mRecordStaut;
	ImageView mSwitchCameraButton;
	ImageView mRecordStopButton;
	ImageView mFaceTrackButton;
	TextView mTimeText;
	long mStartTime;
	int mRecordType;
	boolean mWasTracking;
	TextView mStatusText;
	FaceView mFaceView;
	private ProgressDialog mPd;
	View mSideBar;
	ImageView mLiveButton;
	ViewGroup mLivePrivacyLayout;
	LiveAction mHttpGethlp;
	TextView mConnectingTxT;
	TextView mLiveTimeText;
	ImageView mLiveImageView;
	private long mLastTapTime;
	BleDeviceController mPlayLoad;
	FaceSurfaceView mFaceSurfaceView;
	ImageLoaderWrapper mImageLoader;
	ImageView mObjectTrackButton;
	com.torrodor.control.OptionPanel mSettingsPanel;
	PopupWindow mPopupWindowMode;
	PopupWindow mMoveFastPopup;
	ListView mListFilter;
	View mAddPointButton;
	PointAdapter mFilterAdapter;
	private int mStaus;
	private TextView mMoveFastSummaryText;
	Runnable mRunnable;
	private RelativeLayout mBelowSurafcLayout;
	boolean mIsConnecting;
	boolean mIsConnectingLive = false;
	boolean mIsPaused;
	CameraView mCameraView;
	long mElapsedTime;
	ViewGroup mHomeLayout;
	ImageView mBackButton;
	ImageView mLockButton;
	ImageView mBetaButton;
	private View mBottomPanel;
	ViewGroup mControlBar;
	ImageView mModeButton;
	private ImageView mFlashButton;
	View mButtonLeft;
	private View mFilterButton;
	private RotateLayout mRotateLayout;
	Handler mHandler = new Handler();
	int mCaptureMode = 1;
	Handler mDissCounterProgressRun = new Handler();
	private int mOrient = 0;
	private OrientationEventListener mOrientationListener = null;
	int mOrientation = 0;
	int mRotation = 0;
	RotateAlertDialog mFaceRectDlg = null;
	RotateAlertDialog mMoveFastEndDialog = null;
	private boolean isLand = false;
	int mStepCount = 0;
	List<RecordingHistoryItem> mPointList = new ArrayList<>();
	long mPauseTime = 0L;

	/**
	 * With the settings popup config the panel is built on first use, with a new menu builder, or
	 * refilled, then shown and rotated. Otherwise a settings activity opens with request code 100,
	 * whose result 100 disables the controls.
	 */
	void openSettings() {
		AppConfig.getInstance();
		if (AppConfig.isSettingPop()) {
			if (mSettingsPanel == null) {
				cameraHelper = new CameraMenuBuilder(cameraView.buildCameraParams(), videoController);
				mSettingsPanel = new com.torrodor.control.OptionPanel(this, bottomFrame, buildPanelItems());
			} else {
				mSettingsPanel.replaceItems(buildPanelItems());
			}
			mSettingsPanel.setListener(new MainPanelListener(this));
			mSettingsPanel.show();
			mSettingsPanel.rotateButton(mOrientation);
			return;
		}
		Intent intent;
		if (!ProductPrefs.isGimbalFamilyChoice(this)) {
			AppConfig.getInstance();
			if (!AppConfig.isCustomSettingView()) {
				CameraParams params = cameraView.buildCameraParams();
				intent = new Intent(this, Setting.class);
				intent.putExtra(CameraParams.class.getCanonicalName(), params);
			} else {
				intent = ActivityNavigator.createCameraIntent(this, cameraView.buildCameraParams());
			}
		} else {
			intent = ActivityNavigator.createCameraIntent(this, cameraView.buildCameraParams());
		}
		startActivityForResult(intent, 100);
		overridePendingTransition(0, 0);
	}

	/**
	 * Flips the assist switch in the face settings and shows or hides the assist view to match.
	 */
	void toggleAssist() {
		boolean enabled = !FaceSettings.isSwitchOn(this);
		FaceSettings.setSwitchOn(this, enabled);
		if (enabled) {
			showAssistView();
			return;
		}
		hideAssistView();
	}

	/**
	 * containerLayout is shared with the live panel, and its tag records which panel holds it.
	 * When hidden, it shows the beta panel. When it holds another panel, it switches. When it
	 * holds the beta panel or has no tag, it hides.
	 */
	void toggleBetaPanel() {
		if (containerLayout.getVisibility() == View.GONE) {
			containerLayout.removeAllViews();
			containerLayout.setVisibility(View.VISIBLE);
			addTrackingModeButtons();
			betaIcon.setSelected(true);
			containerLayout.setTag("Beta");
		} else if (containerLayout.getTag() != null && !containerLayout.getTag().equals("Beta")) {
			containerLayout.setVisibility(View.VISIBLE);
			addTrackingModeButtons();
			betaIcon.setSelected(true);
			containerLayout.setTag("Beta");
		} else {
			containerLayout.setVisibility(View.GONE);
			containerLayout.setTag(null);
		}
		refreshMenuButtons();
	}

	/**
	 * No configured platform starts the broadcast live under request 101; one platform starts that
	 * one; more toggle a menu with both.
	 */
	void onLiveClicked() {
		if (AppConfig.getInstance().getLiveTypes().size() == 0) {
			startBroadcastLive();
			return;
		}
		int size = AppConfig.getInstance().getLiveTypes().size();
		if (size == 1) {
			// A single platform starts right away
			String platform = (String) AppConfig.getInstance().getLiveTypes().get(0);
			switch (platform) {
				case "facebook":
					startBroadcastLive();
					break;
				case "youtube":
					startYoutubeLive();
					break;
				default:
					break;
			}
			return;
		}
		if (containerLayout.getVisibility() == View.GONE) {
			containerLayout.setVisibility(View.VISIBLE);
			setupLiveButtons();
			liveIcon.setSelected(true);
			containerLayout.setTag("Live");
			return;
		}
		if (containerLayout.getTag() != null && !containerLayout.getTag().equals("Live")) {
			containerLayout.setVisibility(View.VISIBLE);
			setupLiveButtons();
			liveIcon.setSelected(true);
			containerLayout.setTag("Live");
			return;
		}
		containerLayout.setVisibility(View.GONE);
		containerLayout.setTag(null);
	}

	/**
	 * Not cancellable; its OK listener handles turning Bluetooth on.
	 */
	void showBluetoothOpenDialog() {
		BluetoothEnableListener listener = new BluetoothEnableListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BlueTooth));
		builder.setMessage(getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(getString(R.string.OK), listener);
		builder.setCancelable(false);
		if (!isFinishing()) {
			builder.show();
		}
	}

	void clearFaceViews() {
		if (faceView != null) {
			faceView.clearFaces();
		}
		if (faceSurfaceView != null) {
			faceSurfaceView.resetDetection();
		}
	}

	/**
	 * Shows the live bar in its connecting state and continues 500 ms later with the connect task.
	 */
	void startLiveConnecting() {
		connectingIcon.setVisibility(View.VISIBLE);
		liveActive = true;
		mIsPaused = false;
		connecting = true;
		videoController.requestDockData();
		connectingText.setText(R.string.gw_live_connecting);
		counterText.setText("00:00:00");
		hideTopBar();
		showLiveBar();
		uiHandler.postDelayed(new MainLiveConnectTask(this), 500L);
	}

	/**
	 * showControls and hideControls touch the same views; buttonLeft exists only with photo scale.
	 */
	void showControls() {
		setVisibility(homeLayout, View.VISIBLE);
		setVisibility(controlBar, View.VISIBLE);
		AppConfig.getInstance();
		if (AppConfig.isEnablePhotoScale()) {
			setVisibility(buttonLeft, View.VISIBLE);
		}
		setVisibility(bottomBar3, View.VISIBLE);
	}

	/**
	 * The camera's own bars give way to the live bar, which stays in controlBar.
	 */
	void hideTopBar() {
		setVisibility(homeLayout, View.GONE);
		setVisibility(bottomBar3, View.GONE);
	}

	void hideControls() {
		setVisibility(homeLayout, View.GONE);
		setVisibility(controlBar, View.GONE);
		AppConfig.getInstance();
		if (AppConfig.isEnablePhotoScale()) {
			setVisibility(buttonLeft, View.GONE);
		}
		setVisibility(bottomBar3, View.GONE);
	}

	// Scales a seek bar progress to the camera's zoom range
	int progressToZoom(int progress) {
		// Example: progress 50 on a bar of 100 with maximum zoom 60 gives 30.
		double barMax = zoomSeekBar.getMax();
		double zoomMax = cameraView.getMaxZoom();
		double value = progress;
		return (int) (value * zoomMax / barMax);
	}

	void resetStepCount() {
		mStepCount = 0;
	}

	/**
	 * Stops other tracking first, sets mode 1 and starts the object tracker with the target.
	 */
	void startObjectTracking(int target) {
		GaReporter.getInstance();
		GaReporter.reportObjectTrack(videoController.getDockManager());
		stopAllTracking();
		setTrackingMode(1);
		mObjectTrackButton.setSelected(true);
		objectTrackView.setVisibility(View.VISIBLE);
		objectTrackView.startWithMode(target);
		captureControl.refocus();
	}

	/**
	 * Offers speed factors from 3 to 120; the chosen value reaches OptionSelectListener.
	 */
	void showFastVideoSpeedDialog() {
		bottomPanelController.reset();
		bottomPanelController.setTitle(getString(R.string.gw_video_fast));
		bottomPanelController.setMessage(getString(R.string.gw_video_fast_speed_up));
		ArrayList<OptionPanel.Option> list = new ArrayList<>();
		int[] speeds = {3, 5, 10, 15, 30, 60, 120};
		for (int index = 0; index < 7; index++) {
			int speed = speeds[index];
			list.add(new OptionPanel.Option(String.valueOf(speed),
					getString(R.string.gw_video_fast_speed, Integer.valueOf(speed))));
		}
		bottomPanelController.setOptions(list);
		bottomPanelController.setListener(new OptionSelectListener(this));
		bottomPanelController.show();
	}

	/**
	 * Tells a connected dock, hides the bars and menus, restores the preview and closes the mode
	 * popup.
	 */
	void hideAllControls() {
		if (videoController.getDockManager() != null && videoController.getDockManager().connected) {
			videoController.getDockManager().writeCommand(CommandBytes.commandSlot17);
		}
		homeLayout.setVisibility(View.GONE);
		controlBar.setVisibility(View.GONE);
		containerLayout.setVisibility(View.GONE);
		if (cameraView != null) {
			cameraView.restoreCameraPreview();
		}
		setVisibility(bottomBar3, View.GONE);
		if (mModeButton != null) {
			mModeButton.setSelected(false);
		}
		if (modePopup != null && modePopup.isShowing()) {
			modePopup.dismiss();
		}
		onControlsHidden();
	}

	/**
	 * Built once per move-fast session, since resetMenuState nulls it: speed and duration grids, a
	 * summary of the resulting length and a start button.
	 */
	void showMoveFastPopup() {
		if (modePopup == null) {
			View view = getLayoutInflater().inflate(R.layout.move_fast_popup, null, false);
			modePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			modePopup.setBackgroundDrawable(new BitmapDrawable());
			modePopup.setAnimationStyle(R.style.PopupAnimation);
			modePopup.setOutsideTouchable(false);
			modePopup.setFocusable(true);
			view.setOnClickListener(new EmptyClickListener(this));
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.findViewById(R.id.move_fast_close).setOnClickListener(new MenuDismissClickListener(this));
			GridView speedGrid = (GridView) view.findViewById(R.id.move_fast_speed_grid);
			GridView durationGrid = (GridView) view.findViewById(R.id.move_fast_duration_grid);
			SpeedAdapter speedAdapter = new SpeedAdapter(this, new int[]{120, 60, 30, 15, 5});
			DurationAdapter durationAdapter = new DurationAdapter(this, new int[]{30, 60, 180, 300, 600, 1800});
			speedGrid.setAdapter(speedAdapter);
			durationGrid.setAdapter(durationAdapter);
			speedGrid.setOnItemClickListener(new SpeedItemClickListener(this, speedAdapter, durationAdapter));
			durationGrid.setOnItemClickListener(new DurationItemClickListener(this, durationAdapter, speedAdapter));
			// debugText is the summary view that updateDurationText writes.
			debugText = mMoveFastSummaryText = (TextView) view.findViewById(R.id.move_fast_summary);
			updateDurationText(speedAdapter.getSelectedValue(), durationAdapter.getSelectedValue());
			view.findViewById(R.id.move_fast_start).setOnClickListener(
					new ModeConfirmClickListener(this, speedAdapter, durationAdapter));
			modePopup.setOnDismissListener(new MainModePopupDismissListener(this));
		}
		modePopup.showAtLocation((View) findViewById(R.id.main_root), Gravity.RIGHT, 0, 0);
	}

	/**
	 * Pan is stored in startValue and tilt in endValue. A point is refused only when both axes are
	 * within 8 of the last point. From (100, 50), the point (105, 54) is refused, but (105, 70) is
	 * accepted. The point is not added to segments here; that waits for the one-shot preview
	 * frame.
	 */
	void addMovePoint(int pan, int tilt) {
		ConnectionInfo point = new ConnectionInfo();
		point.startValue = pan;
		point.endValue = tilt;
		ConnectionInfo last;
		if (segments.size() > 0) {
			last = segments.get(segments.size() - 1);
		} else {
			last = null;
		}
		// Refuse a point too close to the previous one
		if (last != null && Math.abs(last.startValue - point.startValue) < 8
				&& Math.abs(last.endValue - point.endValue) < 8) {
			Toast.makeText(this, R.string.gw_move_fast_video_point_too_close, Toast.LENGTH_SHORT).show();
			addPointButton.setEnabled(true);
			WFApp.getInstance().dismissProgress();
			return;
		}
		// The next preview frame goes to the snapshot callback with the point; onPointCaptured is
		// the step that appends it to segments.
		cameraView.camera.setOneShotPreviewCallback(new PreviewSnapshotCallback(this, point));
	}

	/**
	 * Selecting position size, the footer after the last point, scrolls the list to the add
	 * button.
	 */
	void onPointCaptured(ConnectionInfo point) {
		segments.add(point);
		if (filterList != null) {
			menuAdapter.notifyDataSetChanged();
			filterList.setSelection(segments.size());
		}
	}

	/**
	 * Spreads the total duration evenly over the gaps between points. For example, 60 seconds over
	 * 4 points gives 20 per move. Integer division drops the remainder, so 10 over 4 points gives
	 * 3 each and 9 in total, while the sweep still receives the full duration (the dwell of a
	 * single-stop dock).
	 */
	void playMovePoints(List<ConnectionInfo> points, int speed, int duration) {
		int size = points.size();
		bleListener = new ScanController(videoController);
		bleListener.setListener(new MainScanProgressListener(this, speed, size));
		List<MoveFastSegment> motionPoints = new ArrayList<>();
		// Time spent moving between two neighbouring points
		int step;
		if (size == 1) {
			step = duration;
		} else {
			step = duration / (size - 1);
		}
		// A step below 1 is raised to 1. Example: duration 2 over 4 points gives 0, then 1.
		if (step == 0) {
			step = 1;
		}
		int index = 0;
		for (ConnectionInfo item : points) {
			MoveFastSegment motionPoint = new MoveFastSegment();
			motionPoint.firstAngle = item.startValue;
			motionPoint.secondAngle = item.endValue;
			// The first point has no travel time; the sweep starts there.
			if (index == 0) {
				motionPoint.duration = 0;
			} else {
				motionPoint.duration = step;
			}
			motionPoints.add(motionPoint);
			index++;
		}
		bleListener.startSweep(motionPoints, duration);
	}

	/**
	 * Switches to the recording bar, records with the given type, and stores the start time in
	 * mStartTime and the tracking state in mWasTracking.
	 */
	void startRecording(int type) {
		setVisibilityById(R.id.mode_bar, View.GONE);
		setVisibility(detectIcon, View.GONE);
		setVisibility(mSwitchCameraButton, View.GONE);
		setVisibility(faceTrackingButton, View.GONE);
		setVisibility(mObjectTrackButton, View.GONE);
		setVisibility(rotateLayout, View.VISIBLE);
		setVisibility(stopRecordButton, View.VISIBLE);
		setVisibility(timerText, View.VISIBLE);
		setVisibility(recordIndicator, View.VISIBLE);
		AppConfig.getInstance();
		if (!AppConfig.isNoVideoAreaRotation()) {
			setViewRotation(rotateLayout, mRotation);
		}
		timerText.setText("00:00:00");
		cameraView.startRecordingWithProfile(type);
		refreshDock();
		captureControl.refocus();
		mWasTracking = isTracking();
		mStartTime = System.currentTimeMillis();
		mPauseTime = 0L;
		mRecordType = type;
		uiHandler.removeCallbacks(timerTask);
		uiHandler.postDelayed(timerTask, 1000L);
		videoController.requestDockData();
		stopRecordButton.setTag(Integer.valueOf(1));
	}

	void exitMoveFastMode() {
		setMoveFastMode(false);
	}

	/**
	 * Shown once while the field is null, and only when the title or message is non-empty.
	 */
	void showMoveFastEndDialog() {
		if (mMoveFastEndDialog == null) {
			String title = getString(R.string.gw_move_fast_video_end_title);
			String message = getString(R.string.gw_move_fast_video_end_message);
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
				mMoveFastEndDialog = new RotateAlertDialog(this, R.layout.rotate_alert_dialog);
				mMoveFastEndDialog.rotate(mRotation);
				mMoveFastEndDialog.show(title, message, getString(R.string.wf_basic_confirm),
						new MoveFastEndConfirmListener(this), null, null);
			}
		}
	}

	/**
	 * When selected it stops object tracking; otherwise face tracking stops first and, when the
	 * config allows, object tracking starts.
	 */
	void toggleObjectTracking() {
		if (mObjectTrackButton != null) {
			if (mObjectTrackButton.isSelected()) {
				stopObjectTracking();
				return;
			}
			if (faceTrackingButton.isSelected()) {
				stopFaceTracking();
			}
			AppConfig.getInstance();
			// When the config offers the video tracking choice and video object tracking is not the
			// chosen one, only a tip is shown and the button stays unselected.
			if (AppConfig.isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoObjectTracking(this)) {
				showDialog(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
				return;
			}
			showDialog(null, getString(R.string.gw_tip_open_video_object_tracking), -1);
			mObjectTrackButton.setSelected(true);
			startTracking();
		}
	}

	/**
	 * Result 0 uses the delete tip and any other the publish tip; four choices follow.
	 */
	void showLiveEndDialog(int result) {
		int messageId = result == 0 ? R.string.gw_live_end_tip_delete : R.string.gw_live_end_tip_publish;
		bottomPanelController.reset();
		bottomPanelController.setTitle(getString(R.string.gw_live_end_title));
		bottomPanelController.setMessage(getString(messageId));
		ArrayList<OptionPanel.Option> list = new ArrayList<>();
		list.add(new OptionPanel.Option("records", getString(R.string.gw_live_end_records)));
		list.add(new OptionPanel.Option("start", getString(R.string.gw_live_end_start)));
		list.add(new OptionPanel.Option("home", getString(R.string.gw_live_end_home)));
		list.add(new OptionPanel.Option("close", getString(R.string.gw_live_end_close)));
		bottomPanelController.setOptions(list);
		bottomPanelController.setItemLayout(R.layout.live_end_dialog);
		bottomPanelController.setListener(new MainBottomPanelListener(this));
		bottomPanelController.show();
	}

	/**
	 * Inflates the platform's privacy layout and checks the current index: 0 public, 1 self, 2
	 * friends.
	 */
	void showLivePrivacyOptions() {
		mLivePrivacyLayout.removeAllViews();
		View view = LayoutInflater.from(this).inflate(liveStreamer.getPrivacyLayout(), mLivePrivacyLayout, false);
		mLivePrivacyLayout.addView(view);
		LivePrivacyClickListener listener = new LivePrivacyClickListener(this);
		view.findViewById(R.id.live_privacy_public).setOnClickListener(listener);
		view.findViewById(R.id.live_privacy_self).setOnClickListener(listener);
		view.findViewById(R.id.live_privacy_friends).setOnClickListener(listener);
		setViewSelectedById(R.id.live_public_check, false);
		setViewSelectedById(R.id.live_self_check, false);
		setViewSelectedById(R.id.live_friends_check, false);
		int privacy = liveStreamer.getPrivacyIndex();
		if (privacy == 0) {
			setViewSelectedById(R.id.live_public_check, true);
		} else if (privacy == 1) {
			setViewSelectedById(R.id.live_self_check, true);
		} else if (privacy == 2) {
			setViewSelectedById(R.id.live_friends_check, true);
		}
	}

	/**
	 * Privacy codes are 0 for public, 1 for self and 2 for friends, matching
	 * showLivePrivacyOptions and the live actions. An unknown view maps to -1.
	 */
	void onLivePrivacySelected(int viewId) {
		int privacy;
		if (viewId == R.id.live_privacy_friends) {
			privacy = 2;
		} else if (viewId == R.id.live_privacy_public) {
			privacy = 0;
		} else if (viewId == R.id.live_privacy_self) {
			privacy = 1;
		} else {
			privacy = -1;
		}
		// A change shows progress and goes to the live action; the same choice or an unknown view
		// closes the layout.
		if (privacy != -1 && privacy != liveStreamer.getPrivacyIndex() && liveStreamer != null) {
			WFApp.getInstance().showProgress(this, "");
			liveStreamer.changePrivacy(privacy, new MainLivePrivacyCallback(this, privacy));
			return;
		}
		mLivePrivacyLayout.setVisibility(View.GONE);
	}

	boolean isDeviceSupported() {
		return DeviceModels.isDockDevice(videoController);
	}

	@Override
	public final void onUserLeave() {
	}

	@Override
	public final void scheduleTrim() {
	}

	// ── Dock and remote command helpers ──

	/**
	 * Every dock or remote command marks the time of the last device action.
	 */
	final void resetIdleTimer() {
		lastActionTime = System.currentTimeMillis();
	}

	final void traceDockCommand() {
		AppLog.info(getClass(), "dock:command");
	}

	final void traceFaceTracking() {
		AppLog.info(getClass(), "remote:faceTracking");
	}

	final void traceFaceTrackingRecording() {
		AppLog.info(getClass(), "remote:faceTracking recording");
	}

	final void traceFaceTrackingIdle() {
		AppLog.info(getClass(), "remote:faceTracking idle");
	}

	final void traceSwitchCamera() {
		AppLog.info(getClass(), "remote:switchCamera");
	}

	final void tracePanorama360() {
		AppLog.info(getClass(), "remote:panorama360");
	}

	final void tracePanorama180() {
		AppLog.info(getClass(), "remote:panorama180");
	}

	/**
	 * The screen state sent back when the dock (240) or the remote (101) asks for it: the current
	 * camera mode.
	 */
	final int getStatusReply() {
		return cameraMode;
	}

	final void updateStabilizerStatus(byte status) {
		AppLog.info(getClass(), "stabilizer:status " + status);
	}

	final void updateStabilizerFault(byte status) {
		AppLog.info(getClass(), "stabilizer:fault " + status);
		showDialog(null, String.valueOf(status), -1);
	}

	/**
	 * Remote keys 70 to 73 go to presets 1 to 4, keys 74 to 77 store presets 1 to 4. Key 408 (and
	 * the dock's 408) stops a running recording as the stop-video key does.
	 */
	final void handleRemoteKey(int key) {
		// Example: key 71 recalls preset 2 and key 76 stores preset 3.
		if (key >= 70 && key <= 73) {
			goToPreset(this, key - 69);
		} else if (key >= 74 && key <= 77) {
			savePreset(this, key - 73);
		} else if (key == 408) {
			if (cameraView.recording) {
				stopRecording(408, false);
			}
		}
	}

	final void updateDockState() {
		updateTrackIcons();
		toggleDockState();
	}

	final void handleDockShortcut() {
		openDevicePanel(this);
	}

	/**
	 * A null view (no exposure panel in this layout) is skipped.
	 */
	final void toggleVisibility(View view) {
		if (view != null) {
			view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Empties the points and refreshes the list when one is shown.
	 */
	final void clearItemsList() {
		segments.clear();
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The dock warning stays 3 s instead of the usual 1 s.
	 */
	final void showDockWarning() {
		showDialogTimed(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1, 3000);
	}

	final void hideDockWarning() {
		RotationHud.dismiss();
	}

	/**
	 * The device panel lives in bottomFrame; once it closes the frame wraps its content again.
	 */
	final void setWrapContent() {
		if (bottomFrame != null) {
			bottomFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			bottomFrame.requestLayout();
		}
	}

	final void clearDockDialog() {
		dockDialog = null;
	}

	/**
	 * Dropping the connector also shows the camera controls again.
	 */
	final void clearDeviceConnector() {
		deviceConnector = null;
		setDevicePanelShown(false);
	}

	/**
	 * The camera controls give way to the device panel while it is shown.
	 */
	final void setDevicePanelShown(boolean shown) {
		if (shown) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * Returns to the home mode before a panorama or face tracking starts from the dock or remote.
	 */
	final void resetCaptureMode() {
		if (cameraMode == 1) {
			setCameraMode(0);
		}
	}

	/**
	 * Opens the face tracking menu, as the tracking callback does.
	 */
	final void showFaceTrackingMenu() {
		containerLayout.setVisibility(View.VISIBLE);
		addCameraButtons();
		setViewSelected(faceTrackingButton, true);
		containerLayout.setTag("FaceTracking");
	}

	final void refreshFirstMenu() {
		setViewSelectedById(R.id.first_menu, true);
	}

	final void switchCamera() {
		cameraView.switchCamera();
	}

	/**
	 * While recording, the next preview frame is saved as a photo; otherwise a photo is taken.
	 */
	final void takeVideoPhotoHandler(int command) {
		if (cameraView.recording) {
			cameraView.captureNextFrame();
		} else {
			cameraView.takePhoto();
		}
	}

	// ── Camera, stitch and live helpers ──

	final void clearStitchState() {
		// Taken under stitchLock, the same lock that guards the flag elsewhere.
		synchronized (stitchLock) {
			isFinishingCapture = false;
		}
	}

	/**
	 * The live activities release the camera, so it is opened again for the live preview.
	 */
	final void startPreview() {
		cameraView.openCamera();
	}

	static boolean isVideoMode(Main main) {
		return main.cameraView.isVideoMode();
	}

	static void initAudioCues(Main main) {
		if (PreferenceStore.getBluetoothHeadset(main)) {
			BluetoothScoController.getInstance().enableScoAudio();
		}
	}

	/**
	 * Bluetooth on: both scans start at once. Bluetooth off: the user is asked to turn it on.
	 */
	static void startBLE(Main main) {
		if (main.videoController.initBluetooth()) {
			main.startScan(true);
			main.startDeviceScan(true);
		} else {
			main.showBluetoothOpenDialog();
		}
	}

	/**
	 * Both buttons of the connect dialog end here, so a later disconnect may show it again.
	 */
	static void clearConfirmDialog(Main main) {
		main.confirmDialog = null;
	}

	/**
	 * The preview is laid out again after the photo scale changes its frame.
	 */
	static void refreshPreview(View view) {
		view.requestLayout();
	}

	/**
	 * A changed panel setting rebuilds the item list while it is showing.
	 */
	final void handlePanelAction() {
		refreshItemList(this);
	}

	final void initScanAnimation() {
		ViewAnimator.startAnimation((ImageView) findViewById(R.id.animated_icon));
	}

	final void setEmoticonLayoutVisibility() {
		setVisibility(emoticonLayout, View.GONE);
	}

	/**
	 * Empties and hides the shared menu container and clears the toolbar selection.
	 */
	final void dismissMenus() {
		containerLayout.removeAllViews();
		containerLayout.setVisibility(View.GONE);
		containerLayout.setTag(null);
		hideToolbar();
	}

	/**
	 * Closing the point menu is not a capture start, so the dismissal that follows resets it.
	 */
	final void releaseMenuPopup() {
		isBusy = false;
	}

	final void releaseGuidePopup() {
		cancelGuideTask.run();
	}

	/**
	 * Removes the orientation and infrared overlays.
	 */
	final void releaseOverlays() {
		removeOverlayView(overlayView);
		removeOverlay(this, infraredOverlay);
	}

	/**
	 * Ends a running live broadcast.
	 */
	final void stopLiveBroadcast() {
		if (liveStreamer != null) {
			// The stop goes to the live action with an empty callback; the local teardown in
			// endLive does not wait for it.
			liveStreamer.stopBroadcast(new LiveAction.StopCallback() {});
		}
		endLive();
	}

	final void updateRecordingIndicators() {
		setVisibility(recordIndicator, cameraView != null && cameraView.recording ? View.VISIBLE : View.GONE);
	}

	final void exitAutoMode() {
		setViewSelected(autoModeButton, false);
		cameraController.clearMode();
	}

	/**
	 * startTracking selects captureButton2 and pauseTracking clears it.
	 */
	final boolean isTracking() {
		return captureButton2 != null && captureButton2.isSelected();
	}

	final void onPopupsClosed() {
		isBusy = false;
		skipMenuOnDismiss = false;
	}

	/**
	 * The menu buttons are selected only while the container shows their menu.
	 */
	final void refreshMenuButtons() {
		// Only a visible container counts. Example: tag Fun while visible selects only the fun
		// button; a hidden container clears all six.
		Object tag = containerLayout.getVisibility() == View.VISIBLE ? containerLayout.getTag() : null;
		setViewSelected(faceTrackingButton, "FaceTracking".equals(tag));
		setViewSelected(funButton, "Fun".equals(tag));
		setViewSelected(videoButton, "Video".equals(tag));
		setViewSelected(flashIcon, "FlashLight".equals(tag));
		setViewSelected(betaIcon, "Beta".equals(tag));
		setViewSelected(liveIcon, "Live".equals(tag));
	}

	final void resetFaceTracking() {
		setViewSelected(faceTrackingButton, false);
		pauseTracking();
	}

	final void hideMenus() {
		containerLayout.setVisibility(View.GONE);
		containerLayout.setTag(null);
	}

	/**
	 * Menus 0 to 3 are the face tracking, fun, video and flash menus.
	 */
	final void showMenu(int menu) {
		if (menu == 0) {
			toggleFaceTrackingMenu(this);
		} else if (menu == 1) {
			toggleFunMenu(this);
		} else if (menu == 2) {
			toggleVideoMenu(this);
		} else if (menu == 3) {
			toggleFlash(this);
		}
	}

	final void onFollowModeOff() {
		videoController.requestDockSync();
	}

	final void showAssistView() {
		setVisibilityById(R.id.assist_view, View.VISIBLE);
	}

	final void hideAssistView() {
		setVisibilityById(R.id.assist_view, View.GONE);
	}

	final void showLiveBar() {
		setVisibility(liveLayer, View.VISIBLE);
		setVisibility(bottomBar2, View.GONE);
		setVisibility(emoticonLayout, View.VISIBLE);
	}

	/**
	 * Stops face, object and gesture tracking.
	 */
	final void stopAllTracking() {
		pauseTracking();
		hideObjectTrack();
		TrackingManager.getInstance().stop();
	}

	final void setTrackingMode(int mode) {
		modeIndex = mode;
	}

	final void onControlsHidden() {
		refreshDock();
	}

	/**
	 * Only false is handled: the sweep reference is dropped and the menu reset.
	 */
	final void setMoveFastMode(boolean enabled) {
		if (!enabled) {
			bleListener = null;
			resetMenuState();
		}
	}

	final void stopObjectTracking() {
		setViewSelected(mObjectTrackButton, false);
		hideObjectTrack();
	}

	final void stopFaceTracking() {
		setViewSelected(faceTrackingButton, false);
		pauseTracking();
	}

	final void updateControlLayout() {
		applyRotationToViews();
	}

	/**
	 * The mode buttons of the live layer: photo returns home, video prepares video, live opens the
	 * live choice.
	 */
	static void handleModeButton(Main main, int id) {
		if (id == R.id.btn_mode_photo) {
			main.setCameraMode(0);
		} else if (id == R.id.btn_mode_video) {
			main.selectCameraMode(1);
		} else if (id == R.id.btn_mode_live) {
			main.onLiveClicked();
		}
	}

	/**
	 * Lists segments in order; the list refreshes through notifyDataSetChanged when a point is
	 * added or the points are cleared.
	 */
	private final class PointAdapter extends BaseAdapter {
		private PointAdapter() {
		}

		@Override
		public final int getCount() {
			return segments.size();
		}

		@Override
		public final Object getItem(int index) {
			return segments.get(index);
		}

		@Override
		public final View getView(int position, View view, ViewGroup root) {
			ConnectionInfo item = (ConnectionInfo) getItem(position);

			ItemHolder holder;
			if (view == null) {
				holder = new ItemHolder();
				view = LayoutInflater.from(Main.this).inflate(
						R.layout.move_fast_point_item, root, false);
				holder.label = (TextView) view.findViewById(R.id.point_index);
				holder.icon = (ImageView) view.findViewById(R.id.point_image);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			// Rows are numbered from 1.
			holder.label.setText(String.valueOf(position + 1));

			// The point's text is passed to the image loader for the row thumbnail.
			imageLoader.display(item.text, holder.icon);
			return view;
		}

		@Override
		public final long getItemId(int id) {
			return id;
		}
	}

	final class RecordingHistoryItem {
		String text;
		int startValue;
		int endValue;

		private RecordingHistoryItem() {
		}
	}
}
