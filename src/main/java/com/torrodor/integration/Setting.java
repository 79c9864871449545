/*
 * A settings screen that reads stored camera, tracking, countdown, exposure and accessory
 * preferences and shows each one as a summary row, hiding or showing rows according to AppConfig
 * feature flags. onCreate only sets up the full-screen window and reads the CameraParams extra,
 * while onResume does all the view binding, so every return from SettingDetail redraws the
 * summaries from the stored values. Most rows open SettingDetail with an integer "Type" extra and
 * the same CameraParams. Switch rows flip a stored value in place, redraw their icon through
 * setSwitchImage, and several also report the change through GaReporter. Two index-walking helpers
 * turn a quality choice into an entry of a camera candidate list.
 */
package com.torrodor.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.application.BluetoothHub;
import com.torrodor.camera.BluetoothScoController;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.control.FaceSettings;
import com.torrodor.device.Guide;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.VersionChecker;
import com.galnovio.wonderfie.util.ConfigManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation marks the whole activity as needing API level 18 (JELLY_BEAN_MR2) or later, so
 * lint flags uses of it on lower levels.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Setting extends Activity {

    /**
     * Read once, when the class is loaded, from the "GalleryUi" key with "ui" as the fallback;
     * onResume compares it with one specific mode to decide whether the picture quality row gets a
     * click handler.
     */
    private static final String uiMode = ConfigManager.getInstance().getString("GalleryUi", "ui");
    private TabClickListener tabListener;
    private LinearLayout tabLayout;
    private TextView qualityText;
    private View contentPanel;
    private View placeholderView;
    private View sideView;
    /**
     * Taken from the launching intent and passed unchanged to every SettingDetail screen this
     * activity opens; onResume and refreshQuality dereference it, so the intent must carry it.
     */
    protected CameraParams cameraParams;
    private List<TextView> textViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // window feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.setting);

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent i = getIntent();
        // The extra key is the canonical class name of CameraParams, and startActivityForDetail
        // uses the same key when it forwards the object.
        cameraParams = i.getParcelableExtra(CameraParams.class.getCanonicalName());

        tabListener = new TabClickListener();

    }

    /**
     * Local copy of the stored headset setting; onResume loads it and the headset switch flips it
     * before saving.
     */
    boolean bluetoothHeadsetOn;

    @Override
    protected void onResume() {
        super.onResume();
        // Views and listeners are rebound on every resume, so values changed on a SettingDetail
        // screen show up as soon as this screen comes back to the front.
        tabLayout = (LinearLayout) findViewById(R.id.picture_quality_layout);
        qualityText = (TextView) findViewById(R.id.picture_quality_text);
        contentPanel = findViewById(R.id.picture_quality_panel);
        placeholderView = findViewById(R.id.picture_quality_placeholder);
        sideView = findViewById(R.id.picture_quality_side);

        int pictureQuality;
        // Front and back cameras keep separate picture quality values, and the camera in
        // CameraParams decides which one is read.
        if (cameraParams.isFrontCamera()) {
            pictureQuality = PreferenceStore.getPictureQualityFront(this);
        } else {
            pictureQuality = PreferenceStore.getPictureQuality(this);
        }

        if (AppConfig.getInstance().isShowResolution()) {
            // Searches backward from the chosen index: with pictureQuality 2 it tries entry 2,
            // then 1, then 0, and stops at the first non-null one.
            List<com.android.camera.a.a> sizes = cameraParams.getPrimaryCandidates();
            com.android.camera.a.a size = findAdjacentResolution(sizes, pictureQuality, false);
            qualityText.setText(formatResolution(size));

        } else {
            // Only 0, 1 and 2 have labels; any other stored value leaves the text that the layout
            // provides.
            if (pictureQuality == 0) {
                qualityText.setText(getString(R.string.High));
            } else if (pictureQuality == 1) {
                qualityText.setText(getString(R.string.Medium));
            } else if (pictureQuality == 2) {
                qualityText.setText(getString(R.string.Low));
            }
        }

        // Under one specific ui mode the picture quality row gets no click handler and so cannot
        // open the detail screen.
        if (!uiMode.equals("PicBo313t")) {
            tabLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForDetail(0);
                }
            });
        }

        // Runs after the picture row so that the video quality row is filled in from the same
        // camera and preferences on each resume.
        refreshQuality();

        final View qrcode = findViewById(R.id.face_setting_layout);
        if (null != qrcode){
            // The face setting row needs both the manual-enable flag and the manual-setting flag;
            // with either one off the row is removed.
            if (AppConfig.getInstance().isManualEnable() && AppConfig.getInstance().isManualSetting()) {
                qrcode.setVisibility(View.VISIBLE);
                final ImageView qrcodeSwitch = (ImageView) qrcode.findViewById(R.id.face_setting_switch);

                setSwitchImage(FaceSettings.isSwitchOn(this), qrcodeSwitch);
                qrcodeSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current state is read back from FaceSettings on each click instead
                        // of from a field, so the stored value stays the only source of truth.
                        boolean isChecked = !FaceSettings.isSwitchOn(Setting.this);
                        setSwitchImage(isChecked, qrcodeSwitch);
                        FaceSettings.setSwitchOn(Setting.this, isChecked);
                    }
                });
            } else {
                qrcode.setVisibility(View.GONE);
            }
        }

        final LinearLayout trackingSpeedLayout = (LinearLayout) findViewById(R.id.tracking_speed_layout);
        if (null != trackingSpeedLayout) {
            if (AppConfig.getInstance().isTrackingSpeedCustom() && AppConfig.getInstance().isSettingTrackingSpeedCustom()) {
                TextView trackingSpeedSummary = (TextView) findViewById(R.id.tracking_speed_text);
                int trackingSpeed = PreferenceStore.getTrackingSpeed(this);
                ArrayList<Integer> list = AppConfig.getInstance().getTrackingSpeedList();
                int length = list.size();
                // A stored speed that the configured list does not offer is replaced by the
                // configured default before it is labelled, but nothing is written back.
                if (!list.contains(trackingSpeed)) {
                    trackingSpeed = AppConfig.getInstance().getDefTrackingSpeed();
                }
                // With a two-entry list, speed 1 is labelled relative to the other entry: for list
                // [0,1] it shows low, and for list [1,2] it shows high; with any other list length
                // 1 means medium.
                if (trackingSpeed == 0) {
                    trackingSpeedSummary.setText(getString(R.string.gw_tracking_speed_high));
                } else if (trackingSpeed == 1) {
                    if (length != 2) {
                        trackingSpeedSummary.setText(getString(R.string.gw_tracking_speed_medium));
                    } else if (list.contains(0)){
                        trackingSpeedSummary.setText(getString(R.string.gw_tracking_speed_low));
                    } else {
                        trackingSpeedSummary.setText(getString(R.string.gw_tracking_speed_high));
                    }
                } else {
                    trackingSpeedSummary.setText(getString(R.string.gw_tracking_speed_low));
                }

                trackingSpeedLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    startActivityForDetail(8);
                    }
                });
                trackingSpeedLayout.setVisibility(View.VISIBLE);
            } else {
                trackingSpeedLayout.setVisibility(View.GONE);
            }
        }

        final LinearLayout videocountDownLayout = (LinearLayout) findViewById(R.id.video_count_down_layout);
        TextView videocountDownSummary = (TextView) findViewById(R.id.video_count_down_text);
        int videocountDownSpeed = PreferenceStore.getCountDownSecFace(this);

        // Only 2, 3 and 5 seconds have labels (Fast, Normal, Slow); other values leave the layout
        // text as it is.
        if (videocountDownSpeed == 2) {
            videocountDownSummary.setText(getString(R.string.Fast));
        } else if (videocountDownSpeed == 3) {
            videocountDownSummary.setText(getString(R.string.Normal));
        } else if (videocountDownSpeed == 5) {
            videocountDownSummary.setText(getString(R.string.Slow));
        }

        videocountDownLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForDetail(2);
            }
        });

        final LinearLayout cameracountDownLayout = (LinearLayout) findViewById(R.id.camera_count_down_layout);
        TextView cameracountDownSummary = (TextView) findViewById(R.id.camera_count_down_text);
        int cameracountDownSpeed = PreferenceStore.getCountDownSecRemote(this);

        // Zero seconds shows the "Immediately" string, and 1 to 5 show the number followed by the
        // localized word for second.
        if (cameracountDownSpeed == 0) {
            cameracountDownSummary.setText(getString(R.string.Immediately));
        } else if (cameracountDownSpeed == 1) {
            cameracountDownSummary.setText("1 " + getString(R.string.Second));
        } else if (cameracountDownSpeed == 2) {
            cameracountDownSummary.setText("2 " + getString(R.string.Second));
        } else if (cameracountDownSpeed == 3) {
            cameracountDownSummary.setText("3 " + getString(R.string.Second));
        } else if (cameracountDownSpeed == 4) {
            cameracountDownSummary.setText("4 " + getString(R.string.Second));
        } else if (cameracountDownSpeed == 5) {
            cameracountDownSummary.setText("5 " + getString(R.string.Second));
        }

        cameracountDownLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForDetail(3);
            }
        });

        final LinearLayout evLayout = (LinearLayout) findViewById(R.id.ev_layout);
        // The exposure row is shown only when manual mode is disabled, which is the opposite
        // condition from the face setting row above.
        if (!AppConfig.getInstance().isManualEnable()) {

            TextView evSummary = (TextView) findViewById(R.id.ev_text);
            int ev = PreferenceStore.getExposureValue(this);

            // Values outside -2..2 leave the summary unchanged; positive values get an explicit
            // plus sign.
            if (ev == -2) {
                evSummary.setText("EV -2");
            } else if (ev == -1) {
                evSummary.setText("EV -1");
            } else if (ev == 0) {
                evSummary.setText("EV 0");
            } else if (ev == 1) {
                evSummary.setText("EV +1");
            } else if (ev == 2) {
                evSummary.setText("EV +2");
            }

            evLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForDetail(6);
                }
            });
            evLayout.setVisibility(View.VISIBLE);
        } else {
            evLayout.setVisibility(View.GONE);
        }

        // Rebuilds the face tracking row, whose label depends on the same candidate lists that
        // refreshQuality uses.
        refreshFaceTracking();

        final LinearLayout faceModeLayout = (LinearLayout) findViewById(R.id.face_mode_layout);
        if (null != faceModeLayout) {
            if (AppConfig.getInstance().isFaceModeChoice()) {
                final TextView summary = (TextView) faceModeLayout.findViewById(R.id.face_mode_text);
                // The summary shows the software face mode when CameraView reports face tracking
                // as enabled, and the hardware mode otherwise.
                if (CameraView.isFaceTrackingEnabled(this)) {
                    summary.setText(R.string.gw_face_mode_software);
                } else {
                    summary.setText(R.string.gw_face_mode_hardware);
                }
                faceModeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This builds the same intent that startActivityForDetail(7) would build.
                        Intent i = new Intent(Setting.this, SettingDetail.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("Type", 7);
                        i.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                    }
                });
            } else {
                faceModeLayout.setVisibility(View.GONE);
            }
        }

        final ImageView shutterSwitch = (ImageView) this.findViewById(R.id.shutter_sound_switch);
        // The shutter state is cached in a field and then only flipped locally, so the click
        // handler does not read the store again.
        shutterMuted = PreferenceStore.isShutterMuted(this);
        setSwitchImage(shutterMuted, shutterSwitch);
        shutterSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the view id even though this listener is attached only to the shutter
                // switch.
                if (v.getId() == R.id.shutter_sound_switch) {
                    shutterMuted = !shutterMuted;
                    setSwitchImage(shutterMuted, (ImageView) v);
                    PreferenceStore.setShutterMuted(Setting.this,
                        shutterMuted);

                    GaReporter.getInstance().reportShutter(
                        BluetoothHub.getInstance().getFirstClient(
                            Setting.this), shutterMuted);
                }
            }
        });

        View faceframeLayout = findViewById(R.id.face_frame_layout);
        if (faceframeLayout != null) {
            // When the face frame flag is off the row is removed and its switch never gets a
            // listener.
            if (!AppConfig.getInstance().isSettingFaceFrame()) {
                faceframeLayout.setVisibility(View.GONE);
            } else {
                final ImageView faceSwitch = (ImageView) faceframeLayout
                    .findViewById(R.id.face_frame_switch);
                setSwitchImage(PreferenceStore.isFaceFrame(this),
                    faceSwitch);
                faceSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = !PreferenceStore
                            .isFaceFrame(Setting.this);
                        setSwitchImage(isChecked, (ImageView) v);
                        PreferenceStore.setFaceFrame(Setting.this,
                            isChecked);

                        GaReporter.getInstance()
                            .reportFaceFrame(
                                BluetoothHub.getInstance()
                                    .getFirstClient(
                                        Setting.this),
                                isChecked);
                    }
                });
            }
        }

        final View faceTrackingFrameSizeRatio = findViewById(R.id.frame_size_ratio_layout);
        if (null != faceTrackingFrameSizeRatio){
            if (AppConfig.getInstance().isFaceTrackingFrameSizeRatioCustom()) {
                faceTrackingFrameSizeRatio.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Setting.this, SettingDetail.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("Type", 9);
                        i.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                    }
                });
                TextView faceTrackingFrameSizeRatioTextview = (TextView) faceTrackingFrameSizeRatio.findViewById(R.id.frame_size_ratio_text);
                if (null != faceTrackingFrameSizeRatioTextview) {
                    // The stored ratio is shown with exactly two decimals, for example 0.5 becomes
                    // "0.50".
                    DecimalFormat df = new DecimalFormat("0.00");
                    faceTrackingFrameSizeRatioTextview.setText(df.format(PreferenceStore.getFaceTrackingFrameSizeRatio(this)));
                }
                faceTrackingFrameSizeRatio.setVisibility(View.VISIBLE);
            } else {
                faceTrackingFrameSizeRatio.setVisibility(View.GONE);
            }
        }

        final View stabilizerLayout = this.findViewById(R.id.stabilizer_layout);
        if (null != stabilizerLayout){
            if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
                stabilizerLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands result code 100 back to the launching activity, which receives it
                        // only if it started this screen for a result.
                        setResult(100);
                        finish();
                    }
                });
                stabilizerLayout.setVisibility(View.VISIBLE);
            } else {
                stabilizerLayout.setVisibility(View.GONE);
            }
        }

        final View externalLayout = this.findViewById(R.id.guide_layout);
        if (null != externalLayout) {
            if (AppConfig.getInstance().isSettingNavigation()) {
                externalLayout.setVisibility(View.VISIBLE);
                // The product name is read when the row is bound, so a product change made while
                // this screen is showing applies from the next resume.
                final String productName = ProductPrefs.getChoiceProduct(this);
                externalLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = null;
                        if (productName.equals("Fiebot")) {
                            uri = Uri.parse("http://www.docks.example/m/dockAppGuide/guide_one.html");
                        } else if (productName.equals("Genie_Ading") || productName.equals("Genie_QinAiPai")) {
                            uri = Uri.parse("http://www.docks.example/m/dockAppGuide/guide_two.html");
                        } else if (productName.equals("A-Fu") || productName.equals("A-Fu")) {
                            uri = Uri.parse("http://www.docks.example/m/dockAppGuide/guide_three.html");
                        }
                        // Products with no mapped web page open the in-app Guide screen instead,
                        // which is told which screen launched it through the "From" extra.
                        if (uri != null) {
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            Setting.this.startActivity(it);
                        } else {
                            Intent i = new Intent(Setting.this, Guide.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            i.putExtra("From", Setting.this.getLocalClassName());
                            startActivity(i);
                            overridePendingTransition(0, 0);
                        }
                    }
                });
            } else {
                externalLayout.setVisibility(View.GONE);
            }
        }

        LinearLayout checkVersion = (LinearLayout) findViewById(R.id.check_version_layout);
        if (null != checkVersion) {
            if (AppConfig.getInstance().isSettingCheckVersion()
                && VersionChecker.getInstance().isVersionCheckOpen()) {
                final Activity setting = this;
                checkVersion.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress indicator is shown on the UI thread before the background
                        // thread starts and is dismissed in the posted callback.
                        WFApp.getInstance().showProgress(setting, "", false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // fetchVersionInfo runs on a new thread, and its outcome is posted
                                // back with runOnUiThread because dialogs, toasts and progress
                                // views must be handled on the main thread.
                                final boolean success = VersionChecker.getInstance()
                                    .fetchVersionInfo(setting);
                                setting.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                        if (success) {
                                            VersionChecker.getInstance().showUpdateDialog();
                                        } else {
                                            String err = VersionChecker.getInstance().getErrorMessage();
                                            // On a failure with an empty error message, the only
                                            // visible effect is that the progress indicator
                                            // closes.
                                            if (!TextUtils.isEmpty(err)) {
                                                Toast toast = Toast.makeText(setting, err,
                                                    Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            } else {
                checkVersion.setVisibility(View.GONE);
            }
        }
        TextView version = (TextView) findViewById(R.id.version_text);
        if (null != version) {
            try {
                // Shows the versionName of this app's own package; if the lookup throws, the trace
                // is printed and the text view keeps its layout text.
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version.setText(pinfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        LinearLayout stabilizer = (LinearLayout) findViewById(R.id.bluetooth_headset_layout);
        if (null != stabilizer) {
            // The headset switch is bound only when the config supports Bluetooth headsets;
            // otherwise the whole row is hidden.
            if (AppConfig.getInstance().isSupportBlueHeadset()) {
                final ImageView audioSwitch = (ImageView) this.findViewById(R.id.bluetooth_headset_switch);
                this.bluetoothHeadsetOn = PreferenceStore.getBluetoothHeadset(this);
                setSwitchImage(this.bluetoothHeadsetOn, audioSwitch);
                audioSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped and persisted first, since enableScoAudio reads the
                        // saved setting, then SCO follows the new state.
                        Setting.this.bluetoothHeadsetOn = !Setting.this.bluetoothHeadsetOn;
                        PreferenceStore.setBluetoothHeadset(
                            Setting.this, Setting.this.bluetoothHeadsetOn);
                        if (Setting.this.bluetoothHeadsetOn) {
                            BluetoothScoController.getInstance().enableScoAudio();
                        } else {
                            BluetoothScoController.getInstance().disableScoAudio();
                        }

                        setSwitchImage(Setting.this.bluetoothHeadsetOn, audioSwitch);

                        GaReporter.getInstance().reportBluetoothHeadset(
                            BluetoothHub.getInstance().getFirstClient(
                                Setting.this), Setting.this.bluetoothHeadsetOn);
                    }
                });
            } else {
                stabilizer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the activity is destroyed its content is replaced with an empty View, so the
        // window no longer holds the settings layout.
        setContentView(new View(this));
    }

    /**
     * Fills in the video quality row from the stored front or back value, either as a resolution
     * taken from CameraParams candidates or as a quality word. It is called from onResume and
     * again whenever the face tracking switch flips, and each call replaces the row's click
     * handler.
     */
    protected final void refreshQuality() {
        LinearLayout quality = (LinearLayout) findViewById(R.id.video_quality_layout);
        TextView qualityText = (TextView) findViewById(R.id.video_quality_text);
        int videoQuality;
        if (cameraParams.isFrontCamera()) {
            videoQuality = PreferenceStore.getVideoQualityFront(this);
        } else {
            videoQuality = PreferenceStore.getVideoQuality(this);
        }

        if (AppConfig.getInstance().isShowResolution()) {
            List<com.android.camera.a.a> candidates;
            // The first argument to getCandidates is true unless the frame size ratio is
            // customizable and video face tracking is not chosen.
            if (!AppConfig.getInstance().isFaceTrackingFrameSizeRatioCustom() || PreferenceStore.isChoiceVideoFaceTracking(this)) {
                candidates = cameraParams.getCandidates(true, CameraView.isFaceTrackingEnabled(this));
            } else {
                candidates = cameraParams.getCandidates(false, CameraView.isFaceTrackingEnabled(this));
            }
            // pickResolution shifts the quality choice by one slot so that a stored -1 can reach
            // the first entry of the list.
            com.android.camera.a.a size = pickResolution(candidates, videoQuality);
            qualityText.setText(formatResolution(size));
        } else {
            // With a customizable ratio and video face tracking chosen, only Low or Medium can
            // appear: Low when face tracking is enabled or the stored value is 2, Medium
            // otherwise.
            if (AppConfig.getInstance().isFaceTrackingFrameSizeRatioCustom() && PreferenceStore.isChoiceVideoFaceTracking(this)) {
                if (CameraView.isFaceTrackingEnabled(this)) {
                    qualityText.setText(getString(R.string.Low));
                } else {
                    if (videoQuality == 2) {
                        qualityText.setText(getString(R.string.Low));
                    } else {
                        qualityText.setText(getString(R.string.Medium));
                    }
                }
            } else {
                // In the normal case -1 through 2 map to Highest, High, Medium and Low; any other
                // value keeps the previous text.
                if (videoQuality == -1) {
                    qualityText.setText(getString(R.string.Highest));
                } else if (videoQuality == 0) {
                    qualityText.setText(getString(R.string.High));
                } else if (videoQuality == 1) {
                    qualityText.setText(getString(R.string.Medium));
                } else if (videoQuality == 2) {
                    qualityText.setText(getString(R.string.Low));
                }
            }
        }

        quality.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForDetail(1);
            }
        });
    }

    /**
     * Shows the face tracking switch row only when the frame size ratio is customizable, and
     * labels it with a value taken from the candidate list that matches the current switch state.
     */
    protected final void refreshFaceTracking() {
        final View faceTrackingLayout = findViewById(R.id.video_face_tracking_layout);
        if (null != faceTrackingLayout) {
            if (AppConfig.getInstance().isFaceTrackingFrameSizeRatioCustom()) {
                faceTrackingLayout.setVisibility(View.VISIBLE);
                TextView resolutionText = (TextView) faceTrackingLayout.findViewById(R.id.video_face_tracking_text);
                List<com.android.camera.a.a> list = cameraParams.getCandidates(PreferenceStore.isChoiceVideoFaceTracking(this), CameraView.isFaceTrackingEnabled(this));
                // Walks forward from index 0, so the label uses the b() value of the first
                // non-null candidate followed by "P".
                com.android.camera.a.a size = findAdjacentResolution(list, 0, true);
                resolutionText.setText(getString(R.string.gw_video_face_tracking) + "(" + size.b() + "P)");
                final ImageView toggle = (ImageView) faceTrackingLayout.findViewById(R.id.video_face_tracking_switch);
                setSwitchImage(PreferenceStore.isChoiceVideoFaceTracking(this), toggle);
                toggle.setOnClickListener(new OnClickListener() {
                    // The new state is saved before both rows are rebuilt, because refreshQuality
                    // and refreshFaceTracking read it back from PreferenceStore and pick their
                    // candidate lists from it.
                    public void onClick(View view) {
                        boolean isChecked = !PreferenceStore.isChoiceVideoFaceTracking(Setting.this);
                        setSwitchImage(isChecked, toggle);
                        PreferenceStore.setChoiceVideoFaceTracking(Setting.this, isChecked);
                        refreshQuality();
                        refreshFaceTracking();
                    }
                });
            } else {
                faceTrackingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached mute state for the shutter switch, set from PreferenceStore in onResume and flipped
     * on each click.
     */
    boolean shutterMuted = false;

    /**
     * Toggles the picture quality panel: a click on the row opens the panel and hides the summary
     * text, and a click on the high, medium or low option closes the panel and shows the summary
     * again. It relies on the view fields set in onResume.
     */
    private final class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.picture_quality_layout) {
                contentPanel.setVisibility(View.VISIBLE);
                qualityText.setVisibility(View.GONE);
                sideView.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.GONE);
            } else if (v.getId() == R.id.picture_quality_high ||
                v.getId() == R.id.picture_quality_low ||
                v.getId() == R.id.picture_quality_medium) {
                contentPanel.setVisibility(View.GONE);
                qualityText.setVisibility(View.VISIBLE);
                sideView.setVisibility(View.INVISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the on or off switch drawable; the caller decides the state and is responsible for
     * saving it.
     */
    protected static void setSwitchImage(boolean isOn, ImageView image) {
        if (isOn) {
            image.setImageResource(R.drawable.allproj_switch_on);
        } else {
            image.setImageResource(R.drawable.allproj_switch_off);
        }
    }

    // Maps the quality choice to a list index, then walks forward to the first non-null size.
    private static com.android.camera.a.a pickResolution(List<com.android.camera.a.a> list, int choice) {
        int length = list.size();
        int index;
        // Choices 2, 1 and 0 start at indices 3, 2 and 1, and any other choice (such as -1) starts
        // at 0.
        if (choice == 2) {
            index = 3;
        } else if (choice == 1) {
            index = 2;
        } else if (choice == 0) {
            index = 1;
        } else {
            index = 0;
        }
        // A three-entry list has no slot for the extra choice, so the index moves down by one and
        // is clamped at 0: choice 2 becomes 2, and choices 0 and -1 both become 0.
        if (length == 3) {
            index = index - 1;
            if (index < 0) {
                index = 0;
            }
        }
        com.android.camera.a.a size = null;
        // The first lookup always happens; for example, with four entries and choice 1 the walk
        // reads entry 2, then entry 3 if entry 2 is null, and returns null if both are null.
        do {
            size = list.get(index);
            index++;
        } while (size == null && index >= 0 && index < length);

        return size;
    }

    // Walks up or down from the chosen index until a non-null size is found.
    private static com.android.camera.a.a findAdjacentResolution(List<com.android.camera.a.a> list, int choice, boolean isHeig) {
        int length = list.size();
        int index;
        // Choices 2 and 1 start at their own index, and every other value starts at 0.
        if (choice == 2) {
            index = 2;
        } else if (choice == 1) {
            index = 1;
        } else {
            index = 0;
        }
        com.android.camera.a.a size = null;
        // isHeig picks the direction: true moves forward toward the end of the list and false
        // moves backward toward 0. The loop stops at the first non-null entry or once the index
        // leaves the list, returning null when every entry it visited was null.
        do {
            size = list.get(index);
            if (isHeig) {
                index++;
            } else {
                index--;
            }
        } while (size == null && index >= 0 && index < length);

        return size;
    }

    private static String formatResolution(com.android.camera.a.a size) {
        // Joins the a() and b() values of the entry with a multiplication sign, for example 1920
        // and 1080 give "1920×1080".
        return size.a() + "\u00d7" + size.b();
    }

    /**
     * Opens SettingDetail with the given Type and the current CameraParams.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing SettingDetail forward instead of stacking
     * a new one, and overridePendingTransition(0, 0) turns off the switch animation.
     */
    private void startActivityForDetail(final int type) {
        Intent i = new Intent(Setting.this, SettingDetail.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("Type", type);
        i.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
        startActivity(i);
        overridePendingTransition(0, 0);
    }
}
