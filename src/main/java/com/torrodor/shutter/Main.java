/*
 * Runs a full-screen camera screen: a CameraView preview between two side panels, with photo and
 * video capture, flash, sound and camera-switch buttons, a gallery thumbnail and a vertical zoom
 * bar. Input comes from button clicks, up and down swipes on the preview and volume keys, and all
 * of it feeds the shared captureMode, flashMode and recording state and the CameraView. Photos are
 * saved on background threads that post thumbnail updates back to the UI thread, while recorded
 * videos are renamed into the gallery folder and indexed. Orientation events rotate the icons, and
 * a polling thread hides the zoom bar three seconds after the last zoom. initViews must run before
 * the lifecycle callbacks, which use the views and the orientation listener it creates.
 */
package com.torrodor.shutter;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrodor.analytics.ActivityNavigator;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.VolumeKeyDispatcher;
import com.torrodor.camera.CameraUtils;
import com.torrodor.camera.CameraView;
import com.torrodor.gesture.GestureTouchListener;
import com.torrodor.gesture.SwipeGestureListener;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.SoundPlayer;
import com.torrodor.util.StorageDirs;
import com.torrodor.ui.TextHelper;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MicrophoneChecker;
import com.galnovio.wonderfie.view.VerticalSeekBar;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Uses two main-thread handlers: uiHandler drives the recording timer, while mainHandler drives
 * the zoom bar and is emptied in onStop and cleared in onDestroy.
 */
public class Main extends CustomActivity implements LifecycleListener {

    /**
     * Preview and capture engine; its public recording, zoomSupported and camera fields are read
     * directly here, so its state decides which branch each button or key takes.
     */
    CameraView cameraView;

    /**
     * 螢幕密度
     */
    private DisplayMetrics displayMetrics;

    /**
     * Width in pixels of the left panel, computed in initViews from the screen height; zero until
     * then.
     */
    private int previewPadding = 0;
    /**
     * Edge length for every thumbnail decode and for the right panel width; initViews sets it
     * equal to previewPadding.
     */
    int thumbSize = 0;

    ImageLoaderWrapper imageLoader;

    /**
     * 左邊白板區域
     */
    LinearLayout leftPanel;
    /**
     * 開/收音效功能 button
     */
    ImageView soundButton;

    /**
     * 變焦按鈕
     */
    ImageView zoomButton;
    /**
     * 閃光按鈕
     */
    ImageView flashButton;
    /**
     * 右邊白板區域
     */
    private LinearLayout rightPanel;
    /**
     * 縮圖
     */
    ImageView galleryThumb;
    /**
     * 拍照按鈕
     */
    ImageView shutterButton;

    /**
     * 拍照模式
     */
    ImageView photoModeButton;
    /**
     * 影片模式
     */
    ImageView videoModeButton;

    /**
     * 變焦條
     */
    VerticalSeekBar zoomSeekBar;

    /**
     * 白板行的中間遮蔽部分
     */
    private TextView rotatingText;
    /**
     * 錄影計時的旋轉版面
     */
    RotateLayout rotateLayout;
    /**
     * 錄影黃色閃光燈
     */
    private ImageView blinkView;
    /**
     * 計時文字
     */
    TextView timerText;
    /**
     * 幫助偵測滑動
     */
    private SwipeGestureListener gestureHelper;
    /**
     * 畫面旋轉值
     */
    private int orientation = 0;

    /**
     * Created in initViews and enabled only between onResume and onPause, so orientation events
     * stop while the screen is not in front.
     */
    private OrientationEventListener orientationListener = null;

    /**
     * Angle applied to each icon, the inverse of screenRotation so icons stay upright; a
     * screenRotation of 90 gives 270.
     */
    private int uiRotation = 0;

    /**
     * Snapped device orientation plus display rotation, one of 0, 90, 180 or 270; passed to the
     * recording overlay.
     */
    int screenRotation = 0;

    /**
     * Holds CAPTURE_MODE_PHOTO or CAPTURE_MODE_VIDEO; every toggle in this class flips between
     * just these two values.
     */
    int captureMode = CAPTURE_MODE_PHOTO;

    private static final int CAPTURE_MODE_PHOTO = 1;

    private static final int CAPTURE_MODE_VIDEO = 2;

    private SoundPlayer soundPlayer;

    /**
     * Runs the recording timer; being separate from mainHandler, onStop's removal of mainHandler
     * callbacks leaves the timer running.
     */
    Handler uiHandler = new Handler();

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1000;

    /**
     * Cycles 1, 2, 3 on flash clicks; updateFlashIcon maps these to the auto, on and off icons,
     * and the value is passed to cameraView as it stands.
     */
    int flashMode = 1;

    private int reserved = 0;

    /**
     * 開啟/關閉快門聲
     */
    boolean soundMuted = false;
    /**
     * 錄影計時任務
     */
    Runnable timerTick = new Runnable() {
        @Override
        public final void run() {
            // Measured from recordStartTime, which startVideoRecording stamps just before posting
            // the first tick.
            elapsedTime = System.currentTimeMillis() - recordStartTime;
            // HH is a 24-hour field, so the display wraps back to 00:00:00 after 24 hours of
            // recording.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",
                    Locale.ENGLISH);
            // The formatter works in the default time zone, so its raw offset is subtracted here
            // and added back while formatting; at UTC+8 the offset is 28,800,000 ms, and 65,000 ms
            // elapsed still prints 00:01:05.
            Long timeInMills = elapsedTime
                    - TimeZone.getDefault().getRawOffset();
            String time = dateFormat.format(new Date(timeInMills));
            timerText.setText(time);
            // 顯示黃色閃光燈
            if (blinkView.getVisibility() == View.VISIBLE) {
                // Toggling inside the same tick keeps the light in step with the seconds shown.
                blinkView.setVisibility(View.INVISIBLE);
            } else {
                blinkView.setVisibility(View.VISIBLE);
            }
            // The tick reposts itself every second until stopVideoRecording removes it. Each tick
            // also flips the blink view, so it is visible every other second.
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 開始錄影:隱藏拍照/錄影模式、縮圖、音效開關和變焦按鈕,顯示紅色停止鈕
     */
    private void startVideoRecording() {
        // The mode buttons, thumbnail, left panel, sound and camera-switch buttons are hidden at
        // once, while recording itself starts 500 ms later; stopVideoRecording makes each of them
        // visible again.
        MicrophoneChecker.isMicrophoneAvailable();
        hideView(photoModeButton);
        hideView(videoModeButton);
        hideView(galleryThumb);
        hideView(leftPanel);
        hideView(soundButton);
        hideView(zoomButton);
        shutterButton.setImageResource(R.drawable.allproj_magicwand_record_stop);
        // After 500 ms the overlay appears at screenRotation, recording begins and recordStartTime
        // is stamped; before that runs, recordStartTime still holds any earlier recording's value.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                rotateLayout.setVisibility(View.VISIBLE);
                rotateLayout.setAngle(screenRotation);
                timerText.setText("00:00:00");
                // 開始錄影
                cameraView.startRecording();
                recordStartTime = System.currentTimeMillis();
                // 啟動計時
                uiHandler.removeCallbacks(timerTick);
                uiHandler.postDelayed(timerTick, 1000);
            }
        }, 500);
    }

    /**
     * 切換靜態影像和錄影模式
     */
    final void updateModeIcons() {
        // Only photo mode forces the thumbnail visible; in video mode its visibility is left as it
        // was.
        if (captureMode == CAPTURE_MODE_PHOTO) {
            shutterButton.setImageResource(R.drawable.allproj_magicwand_take);
            galleryThumb.setVisibility(View.VISIBLE);
            photoModeButton.setSelected(true);
            videoModeButton.setSelected(false);
        } else {
            shutterButton.setImageResource(R.drawable.allproj_magicwand_record);
            photoModeButton.setSelected(false);
            videoModeButton.setSelected(true);
        }

    }

    /**
     * 初始化畫面元件
     */
    @Override
    protected final void initViews() {
        // 沒有 CAMERA 權限時一併要求錄音權限
        if (!PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            // Without CAMERA, camera and audio are requested together; with CAMERA already held,
            // only RECORD_AUDIO is requested when missing. The granted callback does nothing, and
            // onRequestPermissionsResult opens the camera for PERMISSION_REQUEST_CAMERA.
            PermissionUtils.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new PermissionUtils.GrantedCallback() {
                    @Override
                    public final void onGranted() {
                    }
                }
            );

        } else {
            PermissionUtils.requestPermissionIfNeeded(this, Manifest.permission.RECORD_AUDIO);
        }

        // The layout is set before any findViewById below; StorageDirs is set up with defaults
        // first and then with the app's own folders.
        setContentView(R.layout.shutter_main);
        StorageDirs.initDefault();
        imageLoader = new ImageLoaderWrapper();
        ActivityStack.getInstance();
        // Paired with ActivityStack.removeActivity in finish.
        ActivityStack.pushActivity(this);
        String rootPath = Environment.getExternalStorageDirectory() + "/Fiedora";

        StorageDirs.init(rootPath, FileStorage.getAppVideoDirPath(),
                FileStorage.getAppVideoIconDirPath(), FileStorage.getAppImageDirPath(),
                FileStorage.getFilesDirPath() + "ImageIcon", // 略縮圖
                FileStorage.getFilesDirPath() + "Capture",
                FileStorage.getAppImageDirPath());
        // 計算螢幕長寬比例
        displayMetrics = CameraUtils.getDisplayMetrics2(this);
        // 音效
        soundPlayer = new SoundPlayer(this);
        // Sound ids 1 and 2 are bound to the shutter and record sounds before the player is handed
        // to cameraView.
        soundPlayer.loadSound(1, R.raw.shutter);
        soundPlayer.loadSound(2, R.raw.record);
        // 計算預覽padding及縮圖大小
        previewPadding = (displayMetrics.heightPixels * 16 / 9 - (int) (displayMetrics.heightPixels * 1.33f))
                / 2;
        // previewPadding is half the gap between a 16:9 and a 4:3 frame at the screen's height: at
        // 1080 px high, (1920 - 1436) / 2 = 242 px, used as each side panel's width and as the
        // thumbnail edge.
        thumbSize = previewPadding;

        // Initialize camera preview view
        cameraView = (CameraView) findViewById(R.id.camera_view);
        cameraView.setShutterSoundPlayer(soundPlayer);
        // The photo and video callbacks touch galleryThumb only through runOnUiThread;
        // onCameraReady changes the flash button directly.
        cameraView.setCaptureListener(new CameraView.CaptureListener() {
            @Override
            public final void onVideoSaved(String path, String thumbPath) {
                File video = new File(path);
                // Nothing is moved or indexed when no file exists at path. The extension is taken
                // after the last dot, so clip.3gp gives 3gp, with mp4 when there is no dot; the
                // new timestamped name uses the prefix refreshThumbnail filters on.
                if (video.isFile()) {
                    // 取得影片的副檔名
                    String ext = (path.lastIndexOf(".") >= 0) ? path
                            .substring(path.lastIndexOf(".") + 1) : "mp4";
                    // 產生影片於相簿的路徑
                    String newFilePath = FileStorage
                            .getAppVideoFolderPath()
                            + "fiebot_"
                            + System.currentTimeMillis()
                            + "." + ext;
                    // 移動影片到相簿
                    video.renameTo(new File(newFilePath));
                    // 建立影片縮圖
                    com.c.a.b.a.e imageSize = new com.c.a.b.a.e(
                            thumbSize, thumbSize);
                    // The thumbnail is decoded from thumbPath on the callback's thread and only
                    // the finished bitmap is handed to the UI thread, which skips a null result.
                    final Bitmap thumb = imageLoader.loadBitmapWithOptions(
                            thumbPath, imageSize);
                    // The view update is posted and indexing continues at once; PhotoIndexer
                    // receives the new path and elapsedTime, the value left by the last timer
                    // tick.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 設定縮圖
                            if (thumb != null) {
                                galleryThumb.setImageBitmap(thumb);
                                galleryThumb
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // 新增到媒體庫
                    PhotoIndexer.indexVideo(newFilePath, elapsedTime);
                }
            }

            @Override
            public final void onCameraReady() {
                // A front-facing camera gets the flash button disabled, dimmed to 0.2 alpha and
                // hidden; any other camera id restores it fully.
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // 設定閃光燈為不可用
                    flashButton.setEnabled(false);
                    // 設定閃光燈的透明度
                    flashButton.setAlpha(0.2f);
                    hideView(flashButton);
                } else {
                    // 設定閃光燈為可用
                    flashButton.setEnabled(true);
                    // 設定閃光燈的透明度
                    flashButton.setAlpha(1f);
                    flashButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onPhotoCaptured(final byte[] data) {
                // Saving, decoding and enqueueing run on a new thread per capture, keeping disk
                // work off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // File names use the prefix refreshThumbnail filters on, so the newest
                        // capture is picked as the thumbnail after a restart.
                        String path = FileStorage.getAppImageDirPath()
                                + "fiebot_" + System.currentTimeMillis()
                                + ".jpg";
                        cameraView.savePhoto(data, path);
                        // The thumbnail and processing steps sit in separate try blocks, so a
                        // failure while decoding still lets the photo be enqueued for
                        // ImageProcessor with the screen size.
                        try {
                            com.c.a.b.a.e imageSize = new com.c.a.b.a.e(
                                    thumbSize, thumbSize);
                            final Bitmap thumb = imageLoader
                                    .loadBitmapWithOptions(path, imageSize);
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // 套用縮圖
                                    galleryThumb.setImageBitmap(thumb);
                                    galleryThumb
                                            .setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ImageProcessor.getInstance().enqueue(
                                    path,
                                    DeviceInfo
                                            .getActivityScreenWidth(Main.this),
                                    DeviceInfo
                                            .getScreenHeight(Main.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public final void onPreviewJpeg(final byte[] data) {
                // Preview frames go through the same folder, naming, thumbnail and enqueue steps
                // as onPhotoCaptured.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        String path = FileStorage.getAppImageDirPath()
                                + "fiebot_" + System.currentTimeMillis()
                                + ".jpg";
                        cameraView.savePhoto(data, path);
                        try {
                            com.c.a.b.a.e imageSize = new com.c.a.b.a.e(
                                    thumbSize, thumbSize);
                            final Bitmap thumb = imageLoader
                                    .loadBitmapWithOptions(path, imageSize);
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // 套用縮圖
                                    galleryThumb.setImageBitmap(thumb);
                                    galleryThumb
                                            .setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ImageProcessor.getInstance().enqueue(
                                    path,
                                    DeviceInfo
                                            .getActivityScreenWidth(Main.this),
                                    DeviceInfo
                                            .getScreenHeight(Main.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        // 左邊黑色區域
        leftPanel = (LinearLayout) findViewById(R.id.left_panel);
        // Set during initViews, before the first layout pass, so the panel is laid out at this
        // width.
        leftPanel.getLayoutParams().width = previewPadding;

        // 開/關音效功能鈕
        soundButton = (ImageView) findViewById(R.id.sound_button);
        // 變焦按鈕
        zoomButton = (ImageView) findViewById(R.id.zoom_button);
        // 閃光按鈕
        flashButton = (ImageView) findViewById(R.id.flash_button);

        // The sound button is selected while the sound is on, the inverse of soundMuted.
        soundMuted = PreferenceStore.isShutterMuted(this);
        // soundButton may be absent from the layout, so each use of it is null-checked.
        if (soundButton != null) {
            soundButton.setSelected(!soundMuted);
        }

        // The stored flash mode only sets the icon here; it reaches cameraView when the user
        // cycles it.
        flashMode = PrefsHelper.getFlashMode(this);
        updateFlashIcon();
        // 整理所有按鍵的 listener
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                int id = v.getId();
                // The zoom_button click switches camera, then showZoomBar reloads the zoom range
                // for the new camera.
                if (id == R.id.zoom_button) {
                    Main.this.cameraView.switchCamera();
                    showZoomBar();
                } else if (id == R.id.flash_button) {
                    // Flash cycles 1 to 2 to 3 and back to 1; a stored value outside 1 to 3 never
                    // changes here and leaves the icon as the layout set it.
                    if (flashMode == 1) {
                        flashMode = 2;
                    } else if (flashMode == 2) {
                        flashMode = 3;
                    } else if (flashMode == 3) {
                        flashMode = 1;
                    }
                    updateFlashIcon();
                    Main.this.cameraView.setFlashMode(flashMode);
                }
            }
        };
        // 開/關音效功能鈕。false:開, true:關
        if (soundButton != null) {
            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    StringBuilder append = new StringBuilder().append("mikaIvVolume:").append(v.getId());
                    // The new state is written straight to PreferenceStore, where initViews reads
                    // it back on the next start.
                    soundMuted = !soundMuted; // 反向開關
                    soundButton.setSelected(!soundMuted);
                    // 更新音效的狀態
                    PreferenceStore.setShutterMuted(Main.this, soundMuted);
                }
            });
        }

        // Only the camera-switch and flash buttons share this listener; the sound button has its
        // own.
        zoomButton.setOnClickListener(listener);
        flashButton.setOnClickListener(listener);

        // 右邊黑色區域
        this.rightPanel = (LinearLayout) findViewById(R.id.right_panel);
        // thumbSize equals previewPadding, so both side panels get the same width.
        this.rightPanel.getLayoutParams().width = thumbSize;
        // 拍照模式和影片模式
        this.photoModeButton = (ImageView) findViewById(R.id.photo_mode_button);
        this.videoModeButton = (ImageView) findViewById(R.id.video_mode_button);
        // 拍照按鈕
        this.shutterButton = (ImageView) findViewById(R.id.shutter_button);
        // 縮圖
        this.galleryThumb = (ImageView) findViewById(R.id.gallery_thumb);
        // Starts in photo mode, matching captureMode's initial value.
        this.photoModeButton.setSelected(true);
        this.videoModeButton.setSelected(false);
        this.shutterButton.setImageResource(R.drawable.allproj_magicwand_take);
        // 顯示上一次的縮圖
        refreshThumbnail();

        View.OnClickListener changeMode = new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                int id = v.getId();
                // The shutter stops a running recording whatever captureMode is; otherwise it
                // takes a photo or starts recording according to the mode.
                if (id == R.id.shutter_button) {
                    // Capture photo
                    if (!Main.this.cameraView.recording) {
                        if (captureMode == CAPTURE_MODE_PHOTO) {
                            Main.this.animateCaptureFlash();
                            Main.this.cameraView.takePhoto();
                        } else {
                            startVideoRecording();
                        }
                    } else {
                        stopVideoRecording();
                    }

                } else if (id == R.id.gallery_thumb) {
                    // Open gallery
                    startActivity(ActivityNavigator.createPhotoIntent(Main.this));
                } else if (id == R.id.photo_mode_button) {
                    // The outer check keeps the flip from running when photo mode is already
                    // active, so the inner toggle always lands on photo mode.
                    if (captureMode != CAPTURE_MODE_PHOTO) {
                        if (captureMode == CAPTURE_MODE_PHOTO) {
                            captureMode = CAPTURE_MODE_VIDEO;
                        } else {
                            captureMode = CAPTURE_MODE_PHOTO;
                        }
                        updateModeIcons();
                    }
                } else if (id == R.id.video_mode_button) {
                    // Mirror of the photo branch: the toggle runs only from photo mode and ends in
                    // video mode.
                    if (captureMode != CAPTURE_MODE_VIDEO) {
                        if (captureMode == CAPTURE_MODE_PHOTO) {
                            captureMode = CAPTURE_MODE_VIDEO;
                        } else {
                            captureMode = CAPTURE_MODE_PHOTO;
                        }
                        updateModeIcons();
                    }
                }
            }
        };

        this.shutterButton.setOnClickListener(changeMode);
        this.galleryThumb.setOnClickListener(changeMode);
        this.photoModeButton.setOnClickListener(changeMode);
        this.videoModeButton.setOnClickListener(changeMode);
        // 變焦 seekbar 初始化
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.zoom_seek_bar);
        // getMaxZoom may still be 0 before the camera is ready; showZoomBar below retries until a
        // range is known.
        zoomSeekBar.setMax(cameraView.getMaxZoom());
        cameraView.setCurrentZoom(0);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar,
                                                int progress, boolean fromUser) {
                // The listener also fires for setProgress calls from showZoomBar and the volume
                // keys, so each of those also restarts the hide countdown.
                if (cameraView.zoomSupported) {
                    if (cameraView.zoomSupported) {
                        synchronized (Main.this) {
                            // lastZoomTime is shared with the hide thread, so both sides read and
                            // write it under the activity's lock.
                            lastZoomTime = System.currentTimeMillis();
                        }
                        zoomSeekBar.setVisibility(View.VISIBLE);
                        // A new hide thread starts only while hideThread is null; later zooms just
                        // push lastZoomTime forward, and the running thread sees it on its next
                        // one-second check.
                        if (hideThread == null) {
                            hideThread = new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Polls once a second and exits once three seconds pass
                                    // without a zoom: with zooms at 0 s and 2.5 s, the checks at 0
                                    // to 5 s fail and the 6 s check ends the loop.
                                    while (true) {
                                        synchronized (Main.this) {
                                            if ((System.currentTimeMillis() - lastZoomTime) >= 3000) {
                                                hideThread = null;
                                                break;
                                            }
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The hide is posted to the main thread because views may only
                                    // change there; it is skipped once the activity is finishing
                                    // or onDestroy has cleared mainHandler.
                                    final Handler handler = mainHandler;
                                    if (!isFinishing() && handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // A hide thread started since then hides the bar itself.
                                                if (hideThread == null) {
                                                    zoomSeekBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            hideThread.start();
                        }

                    }
                    // Camera parameters are written only when the bar differs from the camera's
                    // zoom, so a setProgress that mirrors the camera's own value leaves the camera
                    // untouched.
                    if (progress != cameraView.getZoom()) {
                        cameraView.setCurrentZoom(progress);
                        Camera.Parameters parameters = cameraView.camera
                                .getParameters();
                        parameters.setZoom(progress);
                        cameraView.camera
                                .setParameters(parameters);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        showZoomBar();
        this.rotateLayout = (RotateLayout) findViewById(R.id.rotate_layout);
        this.blinkView = (ImageView) findViewById(R.id.blink_view);
        this.timerText = (TextView) findViewById(R.id.timer_text);

        // 左右滑動功能
        this.gestureHelper = new SwipeGestureListener();
        this.gestureHelper.setListener(new SwipeGestureListener.SwipeListener() {
            @Override
            public final void onSwipeUp() {
                // Swipes are ignored while recording. An up swipe selects photo mode, a down
                // swipe video mode.
                if (cameraView.recording) {
                    return;
                }

                // Same guarded flip as the mode buttons: only a video-mode captureMode changes,
                // and it becomes photo.
                if (captureMode != CAPTURE_MODE_PHOTO) {
                    // 切換拍攝模式
                    if (captureMode == CAPTURE_MODE_PHOTO) {
                        captureMode = CAPTURE_MODE_VIDEO;
                    } else {
                        captureMode = CAPTURE_MODE_PHOTO;
                    }
                    updateModeIcons();
                }

            }

            @Override
            public final void onLongPressed() {

            }

            @Override
            public final void onSwipeDown() {
                if (cameraView.recording) {
                    return;
                }

                if (captureMode != CAPTURE_MODE_VIDEO) {
                    // 切換拍攝模式
                    if (captureMode == CAPTURE_MODE_PHOTO) {
                        captureMode = CAPTURE_MODE_VIDEO;
                    } else {
                        captureMode = CAPTURE_MODE_PHOTO;
                    }
                    updateModeIcons();
                }

            }
        });

        // Touches on the preview reach the swipe helper through a GestureDetector wrapped in
        // GestureTouchListener.
        GestureDetector gestureDetector = new GestureDetector(gestureHelper);
        GestureTouchListener gestureTouchListener = new GestureTouchListener(gestureDetector);
        cameraView.setOnTouchListener(gestureTouchListener);

        this.orientationListener = new OrientationEventListener(this) {
            @Override
            public final void onOrientationChanged(int newOrientation) {
                // -1 is OrientationEventListener's value for an unknown orientation, such as a
                // device lying flat; icons keep their rotation then, but cameraView still gets the
                // reading.
                if (newOrientation != -1) {
                    // The distance to the current snapped orientation wraps around 360, so 350 is
                    // 10 degrees from 0, not 350.
                    int diff = Math.abs(newOrientation - orientation);
                    if (diff > 180) {
                        diff = 360 - diff;
                    }
                    // Only moves beyond 60 degrees re-snap, which stops icons flickering near a
                    // boundary: from 0, a reading of 300 (60 away) is ignored, while 290 snaps to
                    // (290 + 45) / 90 * 90 % 360 = 270.
                    if (diff > 60) {
                        // 每 90 度為一個方向
                        int roundedOrientation = (newOrientation + 45) / 90 * 90 % 360;
                        if (roundedOrientation != orientation) {
                            orientation = roundedOrientation;
                            updateUiRotation();
                        }
                    }
                }

                // cameraView gets every raw reading, including -1, regardless of the snapping
                // above.
                cameraView.setDeviceOrientation(newOrientation);
            }
        };
        // 儲存 Device Info
        com.torrodor.device2.DeviceInfo.saveDeviceInfo(this);
    }

    /**
     * Immersive sticky mode is reapplied on each focus gain, since leaving the window for a dialog
     * or another app can bring the system bars back; these flags exist from KitKat on.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granting the camera opens it; refusing it finishes the activity.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                this.cameraView.openCamera();
            } else {
                finish();
            }
        }
    }

    /**
     * 更新UI元件的旋轉方向
     */
    private void updateUiRotation() {
        int rotation = 0;
        // Display rotation in degrees; an unlisted value leaves 0.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: {
                rotation = 0;
                break;
            }
            case Surface.ROTATION_90: {
                rotation = 90;
                break;
            }
            case Surface.ROTATION_180: {
                rotation = 180;
                break;
            }
            case Surface.ROTATION_270: {
                rotation = 270;
                break;
            }
        }
        // With orientation 90 on a display at ROTATION_270, screenRotation is (90 + 270) % 360 = 0
        // and uiRotation 0; at ROTATION_0 they are 90 and 270.
        screenRotation = (orientation + rotation) % 360;
        uiRotation = (360 - screenRotation) % 360;
        StringBuilder append = new StringBuilder().append("ui_rotation:").append(uiRotation);
        // 白板區域的文字也需要進行旋轉
        if (rotatingText != null) {
            rotatingText.setRotation(uiRotation);
        }

        // 各項圖示旋轉方向
        rotateView(R.id.sound_button);
        rotateView(R.id.menu_button);
        rotateView(R.id.zoom_button);
        rotateView(R.id.flash_button);
        rotateView(R.id.photo_mode_button);
        rotateView(R.id.shutter_button);
        rotateView(R.id.video_mode_button);
        rotateView(R.id.gallery_thumb);

        // 錄影白板
        if (rotateLayout != null) {
            rotateLayout.setAngle(screenRotation);
        }
    }

    /**
     * 旋轉給定View的方向
     *
     * @param viewId
     */
    private void rotateView(int viewId) {
        // Views are looked up by id on each rotation rather than through fields, so views without
        // a field, like menu_button, rotate too.
        View view = findViewById(viewId);
        if (view != null) {
            view.setRotation(uiRotation);
        }
    }

    /**
     * 記錄最後一次變焦時間
     */
    long lastZoomTime;
    /**
     * 目前的拍攝時間
     */
    long elapsedTime;
    /**
     * 開始拍攝時間
     */
    Long recordStartTime;
    /**
     * 隱藏變焦的執行緒
     */
    Thread hideThread;

    /**
     * 用於傳遞訊息,確保執行緒
     */
    Handler mainHandler = new Handler();

    /**
     * Toast 顯示目標
     */
    private Toast toast;

    /**
     * 顯示不支援變焦
     */
    final void showZoomUnsupported() {
        // Cancelling the previous toast first means repeated key presses replace the message
        // instead of queuing several.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, R.string.gw_zoom_not_support,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 顯示/隱藏變焦條,開啟隱藏執行緒
     */
    final void showZoomBar() {

        // Without zoom support the bar is just hidden; with it, the work waits at least 100 ms for
        // the camera.
        if (cameraView.zoomSupported) {
            mainHandler.postDelayed(new Runnable() {
                // 等待相機
                private int countDown = 50;

                @Override
                public final void run() {
                    // Retries every 100 ms while getMaxZoom is still 0, at most 50 times or about
                    // 5 s; after that the bar is shown with whatever maximum the camera reports.
                    if (cameraView.getMaxZoom() == 0 && countDown > 0) {
                        countDown--;
                        mainHandler.postDelayed(this, 100);
                        return;
                    }
                    // Max and progress are refreshed from the camera each time, which matters
                    // after a camera switch changes the range.
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                    zoomSeekBar.setProgress(cameraView.getZoom());
                    if (cameraView.zoomSupported) {
                        synchronized (Main.this) {
                            lastZoomTime = System.currentTimeMillis();
                        }
                        zoomSeekBar.setVisibility(View.VISIBLE);
                        // Same hide-thread logic as the seek bar listener: one thread polls
                        // lastZoomTime once a second and posts a hide three seconds after the last
                        // zoom.
                        if (hideThread == null) {
                            hideThread = new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    while (true) {
                                        synchronized (Main.this) {
                                            if ((System.currentTimeMillis() - lastZoomTime) >= 3000) {
                                                hideThread = null;
                                                break;
                                            }
                                        }
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    final Handler handler = mainHandler;
                                    if (!isFinishing() && handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (hideThread == null) {
                                                    zoomSeekBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            hideThread.start();
                        }
                    }
                }
            }, 100);
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * 更新閃光Icon
     */
    final void updateFlashIcon() {
        // Values outside 1 to 3 leave the current icon unchanged.
        if (flashMode == 1) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_auto);
        } else if (flashMode == 2) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_on);
        } else if (flashMode == 3) {
            flashButton.setImageResource(R.drawable.allproj_magicwand_flash_off);
        }
    }

    /**
     * 刷新預覽縮圖
     */
    private void refreshThumbnail() {
        // 還沒初始化完成
        if (galleryThumb == null) {
            // Returns when initViews has not yet set galleryThumb.
            return;
        }

        // 尋找最新元素
        File imageFolder = new File(FileStorage.getAppImageDirPath());
        File videoFolder = new File(FileStorage.getAppVideoFolderPath());
        // Only names containing the capture prefix count, so other files in the same folders are
        // never picked as the thumbnail.
        FilenameFilter filter = new FilenameFilter() {
            private String prefix = "fiebot_";

            @Override
            public final boolean accept(File dir, String filename) {
                return filename.contains(prefix);
            }
        };
        File[] files;

        // 取得最新的照片
        File latestImage = null;
        // listFiles returns null when the folder cannot be read, so both null and empty results
        // leave latestImage null.
        if (imageFolder.exists()) {
            files = imageFolder.listFiles(filter);
            if (files != null && files.length > 0) {
                latestImage = newestFile(files);
            }
        }

        // 取得最新的影片
        File latestVideo = null;
        if (videoFolder.exists()) {
            files = videoFolder.listFiles(filter);
            if (files != null && files.length > 0) {
                latestVideo = newestFile(files);
            }
        }

        // 取得較新的檔案
        File lastModifiedFile = null;
        // On equal timestamps the photo wins, since the video is picked only when strictly newer.
        if (latestImage != null && latestVideo != null) {
            if (latestImage.lastModified() < latestVideo.lastModified()) {
                lastModifiedFile = latestVideo;
            } else {
                lastModifiedFile = latestImage;
            }
        } else if (latestImage != null) {
            lastModifiedFile = latestImage;
        } else if (latestVideo != null) {
            lastModifiedFile = latestVideo;
        }

        // 檢查檔案是否存在
        Bitmap thumb = null;
        // isFile excludes a matching directory; loading may still return null, which falls back to
        // the default gallery icon below.
        if (lastModifiedFile != null && lastModifiedFile.isFile()) {
            com.c.a.b.a.e imageSize = new com.c.a.b.a.e(thumbSize,
                    thumbSize);
            thumb = imageLoader.loadBitmapWithOptions(lastModifiedFile,
                    imageSize);
        }

        // 縮圖不存在
        if (thumb == null) {
            galleryThumb.setImageResource(R.drawable.allproj_media_gallery);
        } else {
            galleryThumb.setImageBitmap(thumb);
        }
    }

    /**
     * Returns the entry with the greatest lastModified, keeping the first on ties; an empty array
     * returns null, though callers here pass only non-empty arrays.
     */
    private static File newestFile(File[] files) {
        File newest = null;
        for (File file : files) {
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    /**
     * Plays TextHelper's animation on the capture_flash view as feedback for each photo taken by
     * button or key.
     */
    final void animateCaptureFlash() {
        ImageView view;
        view = (ImageView) findViewById(R.id.capture_flash);
        TextHelper.animate(view);
    }

    /**
     * Views with a positive LinearLayout weight become INVISIBLE so they keep their share of the
     * row and weighted siblings stay put; other views become GONE and free their space. Null views
     * are ignored.
     */
    static void hideView(View view) {
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view
                    .getLayoutParams();
            if (layoutParams != null
                    && layoutParams instanceof LinearLayout.LayoutParams
                    && ((LinearLayout.LayoutParams) layoutParams).weight > 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 還原開始拍攝前的狀態
     */
    final void stopVideoRecording() {
        // 開始錄影兩秒後才可將錄影關閉
        if (System.currentTimeMillis() - recordStartTime > 2000) {
            // Calls within two seconds of recordStartTime return silently, so recording and its UI
            // carry on; otherwise the timer stops, the overlay hides and each control
            // startVideoRecording hid comes back.
            cameraView.stopRecording();
            uiHandler.removeCallbacks(timerTick);

            rotateLayout.setVisibility(View.GONE);

            photoModeButton.setVisibility(View.VISIBLE);
            videoModeButton.setVisibility(View.VISIBLE);
            galleryThumb.setVisibility(View.VISIBLE);
            leftPanel.setVisibility(View.VISIBLE);
            if (soundButton != null) {
                soundButton.setVisibility(View.VISIBLE);
            }
            zoomButton.setVisibility(View.VISIBLE);
            // captureMode is still video here, so this restores the record icon on the shutter.
            updateModeIcons();
        }
    }

    /**
     * 後退功能鈕
     */
    @Override
    public void onBackPressed() {
        // Back while recording only tries to stop it, under the two-second minimum; the activity
        // finishes only when idle.
        if (!cameraView.recording) {
            finish();
        } else {
            stopVideoRecording();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppConfig.getInstance();
        // Brightness saved in onResume is restored here under the same AppConfig flag, keeping the
        // two calls paired.
        if (AppConfig.isIncreaseScreenBrightness()) {
            restoreBrightness();
        }
        // Disabled here and re-enabled in onResume when the sensor can detect orientation.
        orientationListener.disable();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Files may have been added or deleted while stopped, so the thumbnail is rebuilt from
        // disk.
        refreshThumbnail();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops pending showZoomBar retries and zoom-bar hide posts.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 設定螢幕亮度
        AppConfig.getInstance();
        if (AppConfig.isIncreaseScreenBrightness()) {
            saveBrightnessState();
        }

        String variable = getString(R.string.ga_shutter);
        // Screen tracking is sent on every resume, so returning from the gallery counts as a new
        // view.
        if (variable != null) {
            Analytics.getInstance().trackScreen(this, variable);
        }
        // 開啟螢幕方向偵測
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // Reapplied on resume so icons match a display rotation that changed while paused.
        updateUiRotation();
    }

    @Override
    public final void beforeExit() {
        // Resets the stored exposure value to 0; onDestroy does the same.
        PreferenceStore.setExposureValue(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released first, while cameraView is still referenced.
        if (cameraView != null) {
            cameraView.releaseCamera();
        }
        setContentView(new View(this));
        this.displayMetrics = null;
        this.cameraView = null;
        this.leftPanel = null;
        this.soundButton = null;
        this.zoomButton = null;
        this.flashButton = null;
        this.shutterButton = null;
        this.galleryThumb = null;
        this.rightPanel = null;
        this.rotatingText = null;
        // Cleared so hide threads and key handlers, which check mainHandler for null, stop posting
        // to it after destroy.
        mainHandler = null;
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
        PreferenceStore.setExposureValue(this, 0);
    }

    /**
     * 音量鍵處理 Listener
     */
    private VolumeKeyDispatcher.KeyActionListener keyListener = new VolumeKeyDispatcher.KeyActionListener() {
        // Volume-key actions arrive here through VolumeKeyDispatcher from dispatchKeyEvent.
        @Override
        public final void onCenterKey() {
            // The center key switches video mode back to photo and stops a running recording; with
            // the flip first, stopVideoRecording's updateModeIcons already shows the photo icons.
            if (captureMode == CAPTURE_MODE_VIDEO) {
                if (captureMode == CAPTURE_MODE_PHOTO) {
                    captureMode = CAPTURE_MODE_VIDEO;
                } else {
                    captureMode = CAPTURE_MODE_PHOTO;
                }
                updateModeIcons();
            }
            if (cameraView.recording) {
                stopVideoRecording();
            }
        }

        @Override
        public final void onLeftKey() {
            // The left key toggles recording and starts one regardless of captureMode.
            if (cameraView.recording) {
                stopVideoRecording();
                return;
            }
            startVideoRecording();
        }

        @Override
        public final void onUpKey() {
            // After zooming, the bar's max is refreshed if the camera's changed, then setProgress
            // passes through the seek bar listener, which shows the bar and restarts the hide
            // countdown.
            if (cameraView.zoomSupported) {
                // 已有變焦的相機硬體支援
                cameraView.zoomIn(true);
                if (cameraView.getMaxZoom() != zoomSeekBar
                        .getMax()) {
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                }
                zoomSeekBar.setProgress(cameraView.getZoom());
                return;
            }
            // 直接呈現對應的訊息
            if (DeviceInfo.isMainThread()) {
                // On the main thread the toast is shown directly; from other threads it is posted,
                // unless the activity is finishing or onDestroy cleared mainHandler.
                Main.this.showZoomUnsupported();
                return;
            }
            if (!isFinishing()) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Main.this.showZoomUnsupported();
                        }
                    });
                }
            }
        }

        @Override
        public final void onDownKey() {
            // Same as onUpKey but zooming out.
            if (cameraView.zoomSupported) {
                // 已有變焦的相機硬體支援
                cameraView.zoomOut(true);
                if (cameraView.getMaxZoom() != zoomSeekBar
                        .getMax()) {
                    zoomSeekBar.setMax(cameraView.getMaxZoom());
                }
                zoomSeekBar.setProgress(cameraView.getZoom());
                return;
            }
            // 直接呈現對應的訊息
            if (DeviceInfo.isMainThread()) {
                Main.this.showZoomUnsupported();
                return;
            }
            if (!isFinishing()) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Main.this.showZoomUnsupported();
                        }
                    });
                }
            }
        }

        @Override
        public final void onRightKey() {
            // Switching camera is refused while recording; afterwards showZoomBar loads the new
            // camera's zoom range.
            if (!cameraView.recording) {
                cameraView.switchCamera();
                showZoomBar();
            }
        }

        @Override
        public final void onEnterKey() {
            // While recording, the stop is posted to the UI thread because stopVideoRecording
            // changes views; otherwise a photo is taken whatever captureMode is.
            if (cameraView.recording) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        stopVideoRecording();
                    }
                });
                return;
            }
            animateCaptureFlash();
            cameraView.takePhoto();
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every volume key event, press and release alike, goes to the dispatcher and is consumed,
        // so the system does not change the volume on this screen.
        if (VolumeKeyDispatcher.isVolumeKey(event.getKeyCode())) {
            VolumeKeyDispatcher.dispatchVolumeKey(event.getKeyCode(),
                    keyListener);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Removes the entry pushed in initViews each time finish runs, including from
        // onBackPressed and a refused camera permission.
        super.finish();
        ActivityStack.getInstance();
        ActivityStack.removeActivity(this);
    }

    /**
     * LifecycleListener callbacks that do nothing on this screen.
     */
    @Override
    public final void onUserLeave() {

    }

    @Override
    public final void scheduleTrim() {

    }
}
