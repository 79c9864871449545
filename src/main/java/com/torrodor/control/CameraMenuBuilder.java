/*
 * Builds the ordered list of rows for a camera settings panel: photo and video quality,
 * face-tracking options, exposure, countdowns, tracking and IR sensitivity, shutter sound, audio
 * effects and headset support, many shown only when an AppConfig flag or a device check allows
 * them. Most rows start from the value now held in PreferenceStore, CameraView, FaceSettings or
 * the IR sensor. On a changed choice, their listeners save it, or for the IR sensor send it as a
 * command, report it through GaReporter and, for several rows, tell the CameraCallback. Settings
 * kept per lens are read and written under the front or rear key, according to cameraParams at the
 * time of each call. The video-quality row is kept in a field because the face-mode and
 * video-face-tracking rows rebuild its options after changing the state those options depend on.
 */
package com.torrodor.control;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance pairs the camera parameters with the IR sensor device. Both are read while
 * buildMenuItems runs and again inside the listeners it installs, so the lens that isFrontCamera
 * reports at selection time decides which preference key is written.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class CameraMenuBuilder {

    CameraParams cameraParams;
    BleDeviceController irSensor;
    /**
     * Set by buildMenuItems before any listener that uses it is created. The face-mode and
     * video-face-tracking listeners call updateChoices and bindViews on it, so building a second
     * menu with the same instance sends those refreshes to the newest video row.
     */
    PopupChoiceItem videoQualityItem;
    /**
     * Assigned only when both manual flags in AppConfig are on; otherwise it stays null.
     */
    private SwitchItem manualModeItem;

    /**
     * Stores both references without checks; buildMenuItems calls irSensor.getDockParam
     * unconditionally, so irSensor must not be null.
     */
    public CameraMenuBuilder(final CameraParams cameraParams, final BleDeviceController irSensor) {
        this.cameraParams = cameraParams;
        this.irSensor = irSensor;
    }

    /**
     * Returns a new list on each call; the order of the add calls fixes the list order, and a
     * blank TextItem always closes it. activity supplies strings and the preference context,
     * rootView is handed to every popup row, and callback receives change notifications.
     */
    public final List<PanelItem> buildMenuItems(final Activity activity, RelativeLayout rootView, final CameraCallback callback) {
        final List<PanelItem> items = new ArrayList<>();
        //照片质量
        items.add(buildPhotoQualityItem(activity, rootView, callback));
        //视频质量
        final int videoQualityIndex = cameraParams.isFrontCamera() ? PreferenceStore.getVideoQualityFront(activity) : PreferenceStore.getVideoQuality(activity);
        // The starting selection comes from the front or rear key for the lens active now. The
        // options come from buildVideoQualityOptions, whose contents depend on the face-tracking
        // settings read at this moment.
        videoQualityItem = new PopupChoiceItem(activity, activity.getString(R.string.Video_Quality),
                buildVideoQualityOptions(activity), videoQualityIndex, rootView);
        videoQualityItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                // Compares the chosen index with the stored value for the current lens; only a
                // different value is saved and reported, so picking the current option again does
                // nothing. No callback is fired for video quality, and true is returned in every
                // case.
                boolean needRefresh = false;
                if (cameraParams.isFrontCamera()) {
                    int videoQualityFront = PreferenceStore.getVideoQualityFront(activity);
                    if (videoQualityFront != index) {
                        needRefresh = true;
                    }
                } else {
                    int videoQuality = PreferenceStore.getVideoQuality(activity);
                    if (videoQuality != index) {
                        needRefresh = true;
                    }
                }

                if (needRefresh) {
                    if (cameraParams.isFrontCamera()) {
                        PreferenceStore.setVideoQualityFront(activity, index);
                    } else {
                        PreferenceStore.setVideoQuality(activity, index);
                    }
                    GaReporter.getInstance().reportVideoQuality(BluetoothHub.getInstance().getFirstClient(activity),index);
                }
                return true;
            }
        });
        items.add(videoQualityItem);
        //手动设置
        if (AppConfig.getInstance().isManualEnable() && AppConfig.getInstance().isManualSetting()) {
            // The switch mirrors FaceSettings; toggling saves the new state first and then
            // notifies the callback, so the callback already sees the new value.
            manualModeItem = new SwitchItem(activity, activity.getString(R.string.gw_manual),
                    FaceSettings.isSwitchOn(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            FaceSettings.setSwitchOn(activity, isChecked);
                            callback.onManualModeChanged();
                        }
                    });
            items.add(manualModeItem);
        }

        //人脸识别设置
        if (AppConfig.getInstance().isFaceModeChoice()) {
            // Position 1 stands for software mode and is chosen when CameraView has face tracking
            // enabled; position 0 stands for hardware. onSelect maps them back the same way.
            final int currentModeIndex = CameraView.isFaceTrackingEnabled(activity) ? 1 : 0;
            ArrayList<ChoiceItem> faceTrackingModes = new ArrayList<>();
            faceTrackingModes.add(new ChoiceItem(0,
                    activity.getString(R.string.gw_face_mode_hardware)));
            faceTrackingModes.add(new ChoiceItem(1,
                    activity.getString(R.string.gw_face_mode_software)));
            PopupChoiceItem modeChoiceItem = new PopupChoiceItem(activity,
                    activity.getString(R.string.gw_face_mode), faceTrackingModes,
                    currentModeIndex, rootView);
            modeChoiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    // Only index 1 enables tracking; any other index disables it. On a real
                    // change, the normal and the stick face-tracking flags get the same value and
                    // the callback is told. The video options are then rebuilt because
                    // buildVideoQualityOptions reads isFaceTrackingEnabled, and bindViews follows
                    // updateChoices so the row shows the new list.
                    boolean faceTrackingEnabled =
                            (index == 1);
                    if (faceTrackingEnabled != CameraView.isFaceTrackingEnabled(activity)) {
                        CameraView.setFaceTrackingEnabled(activity, faceTrackingEnabled);
                        CameraView.setStickFaceTrackingEnabled(activity, faceTrackingEnabled);
                        if(callback != null){
                            callback.onFaceModeChanged();
                        }
                        final int videoQualityIndex = cameraParams.isFrontCamera() ? PreferenceStore.getVideoQualityFront(activity) : PreferenceStore.getVideoQuality(activity);
                        videoQualityItem.updateChoices(buildVideoQualityOptions(activity), videoQualityIndex);
                        videoQualityItem.bindViews();
                    }
                    return true;
                }
            });
            items.add(modeChoiceItem);
        }

        if(AppConfig.getInstance().isVideoFaceTrackingChoice()){
            // Saves the switch first, then rebuilds the video-quality row, because
            // buildVideoQualityOptions reads isChoiceVideoFaceTracking to decide which qualities
            // are offered. No report or callback is sent for this switch.
            final SwitchItem videoFaceTrackingItem = new SwitchItem(activity, activity.getString(R.string.gw_video_face_tracking),
                    PreferenceStore.isChoiceVideoFaceTracking(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PreferenceStore.setChoiceVideoFaceTracking(activity, isChecked);

                            //改变视频质量菜单
                            final int videoQualityIndex = cameraParams.isFrontCamera() ? PreferenceStore.getVideoQualityFront(activity) : PreferenceStore.getVideoQuality(activity);
                            videoQualityItem.updateChoices(buildVideoQualityOptions(activity), videoQualityIndex);
                            videoQualityItem.bindViews();
                        }
                    });
            items.add(videoFaceTrackingItem);
        }

        //曝光设置(手动设置模式下不存在此功能)
        if (!AppConfig.getInstance().isManualEnable()) {
            // Option ids are the EV steps, listed from +2 down to -2. The stored exposure value is
            // passed straight in as the starting selection, and onSelect saves the reported index
            // unchanged, so the same number serves for both reading and writing.
            ArrayList<ChoiceItem> exposureItems = new ArrayList<>();
            exposureItems.add(new ChoiceItem(2, "EV 2"));
            exposureItems.add(new ChoiceItem(1, "EV 1"));
            exposureItems.add(new ChoiceItem(0, "EV 0"));
            exposureItems.add(new ChoiceItem(-1, "EV -1"));
            exposureItems.add(new ChoiceItem(-2, "EV -2"));
            final int exposureValue = PreferenceStore.getExposureValue(activity);
            PopupChoiceItem exposureChoiceItem = new PopupChoiceItem(activity,
                    activity.getString(R.string.ExposureValue),
                    exposureItems,
                    exposureValue, rootView);
            exposureChoiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    boolean needChanged = false;
                    if (PreferenceStore.getExposureValue(activity) != index) {
                        needChanged = true;
                    }
                    if (needChanged) {
                        PreferenceStore.setExposureValue(activity, index);
                        GaReporter.getInstance().reportExposure(BluetoothHub.getInstance().getFirstClient(activity),index);
                        if (callback != null) {
                            callback.onExposureChanged();
                        }
                    }
                    return true;
                }
            });
            items.add(exposureChoiceItem);
        }
        //跟随速度设置
        if (AppConfig.getInstance().isTrackingSpeedCustom()
                && AppConfig.getInstance().isPopSettingTrackingSpeedCustom()) {
            // Speed ids run opposite to speed: 0 is high, 1 medium and 2 low. A changed value is
            // saved and the callback is told, with no analytics report.
            ArrayList<ChoiceItem> speedItems = new ArrayList<>(Arrays.asList(
                    new ChoiceItem(0, activity.getString(R.string.gw_tracking_speed_high)),
                    new ChoiceItem(1, activity.getString(R.string.gw_tracking_speed_medium)),
                    new ChoiceItem(2, activity.getString(R.string.gw_tracking_speed_low))));
            PopupChoiceItem modeChoiceItem = new PopupChoiceItem(activity,
                    activity.getString(R.string.gw_tracking_speed), speedItems,
                    PreferenceStore.getTrackingSpeed(activity), rootView);
            modeChoiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    if(PreferenceStore.getTrackingSpeed(activity) != index){
                        PreferenceStore.setTrackingSpeed(activity, index);
                        if(callback != null){
                            callback.onTrackingSpeedChanged();
                        }
                    }
                    return true;
                }
            });
            items.add(modeChoiceItem);
        }

        //倒计时设置
        ArrayList<ChoiceItem> timerItems = new ArrayList<>();
        // Ids equal the countdown seconds, with 0 meaning immediate and 5 the longest. A changed
        // choice is saved and reported, but the callback is not called.
        timerItems.add(new ChoiceItem(0, activity.getString(R.string.Immediately)));
        timerItems.add(new ChoiceItem(1, "1 " + activity.getString(R.string.Second)));
        timerItems.add(new ChoiceItem(2, "2 " + activity.getString(R.string.Second)));
        timerItems.add(new ChoiceItem(3, "3 " + activity.getString(R.string.Second)));
        timerItems.add(new ChoiceItem(4, "4 " + activity.getString(R.string.Second)));
        timerItems.add(new ChoiceItem(5, "5 " + activity.getString(R.string.Second)));
        PopupChoiceItem timerChoiceItem = new PopupChoiceItem(activity,
                activity.getString(R.string.Camera_Countdown_Speed_Remote), timerItems, PreferenceStore.getCountDownSecRemote(activity), rootView);
        timerChoiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                if (PreferenceStore.getCountDownSecRemote(activity) != index) {
                    PreferenceStore.setCountDownSecRemote(activity, index);
                    GaReporter.getInstance().reportRemoteCountdown(BluetoothHub.getInstance().getFirstClient(activity),index);
                }
                return true;
            }
        });
        items.add(timerChoiceItem);

        ArrayList<ChoiceItem> faceTimerItems = new ArrayList<>();
        // Ids are 2, 3 and 5, labelled fast, normal and slow, rather than 0 to 2, so the stored
        // face countdown uses those numbers directly.
        faceTimerItems.add(new ChoiceItem(2, activity.getString(R.string.Fast)));
        faceTimerItems.add(new ChoiceItem(3, activity.getString(R.string.Normal)));
        faceTimerItems.add(new ChoiceItem(5, activity.getString(R.string.Slow)));
        PopupChoiceItem faceTimerChoiceItem = new PopupChoiceItem(activity,
                activity.getString(R.string.Camera_Countdown_Speed), faceTimerItems, PreferenceStore.getCountDownSecFace(activity), rootView);
        faceTimerChoiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                if (PreferenceStore.getCountDownSecFace(activity) != index) {
                    PreferenceStore.setCountDownSecFace(activity, index);
                    GaReporter.getInstance().reportFaceCountdown(BluetoothHub.getInstance().getFirstClient(activity), index);
                }
                return true;
            }
        });
        items.add(faceTimerChoiceItem);

        //云台模式不允许改变此值
        if(!ProductPrefs.isGimbalFamilyChoice(activity)){
            //视频跟随灵敏度设置
            ArrayList<ChoiceItem> sensitivityItems = new ArrayList<>();
            // Sensitivity runs from 1, labelled most sensitive, to 5; a change is saved, reported
            // and passed to the callback.
            sensitivityItems.add(new ChoiceItem(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            sensitivityItems.add(new ChoiceItem(2, "2"));
            sensitivityItems.add(new ChoiceItem(3, "3"));
            sensitivityItems.add(new ChoiceItem(4, "4"));
            sensitivityItems.add(new ChoiceItem(5, "5"));
            PopupChoiceItem sensitivitySelectItem = new PopupChoiceItem(activity,
                    activity.getString(R.string.gw_video_tracking_sensitivity),
                    sensitivityItems, PreferenceStore.getVideoTrackingSensitivity(activity), rootView);
            sensitivitySelectItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    if (PreferenceStore.getVideoTrackingSensitivity(activity) != index) {
                        PreferenceStore.setVideoTrackingSensitivity(activity, index);
                        GaReporter.getInstance().reportVideoTrackingSens(BluetoothHub.getInstance().getFirstClient(activity),index);
                        if (callback != null) {
                            callback.onVideoTrackingSensitivityChanged();
                        }
                    }
                    return true;
                }
            });

            items.add(sensitivitySelectItem);
        }

        //ir_sensor.
        if (irSensor.getDockParam() > 0) {
            // The row exists only when getDockParam returns a positive value, and that same value
            // is the starting selection, so a dock reporting 3 opens with option 3 chosen. Ids 1
            // to 5 follow the video sensitivity scale.
            ArrayList<ChoiceItem> irSensitivityItems = new ArrayList<>();
            irSensitivityItems.add(new ChoiceItem(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            irSensitivityItems.add(new ChoiceItem(2, "2"));
            irSensitivityItems.add(new ChoiceItem(3, "3"));
            irSensitivityItems.add(new ChoiceItem(4, "4"));
            irSensitivityItems.add(new ChoiceItem(5, "5"));
            PopupChoiceItem irSensitivitySelectItem = new PopupChoiceItem(activity,
                    activity.getString(R.string.gw_ir_sensitivity),
                    irSensitivityItems, irSensor.getDockParam(), rootView);
            irSensitivitySelectItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int index) {
                    // Nothing is saved in preferences; the comparison uses getDockParam, and a
                    // different level is sent to the dock as a command and then reported.
                    if (irSensor.getDockParam() != index) {
                        GattClient dockManager = irSensor.getDockManager();
                        // The array is taken straight from the static field, with no copy made in
                        // this method, so the sensitivity byte stays in that shared array after
                        // the write; choosing 4 leaves 4 in that position.
                        byte[] command = CommandBytes.commandSlot21;
                        //第6个字节为灵敏度
                        command[5] = (byte) index;
                        dockManager.writeCommand(command);
                        GaReporter.getInstance().reportIrSens(BluetoothHub.getInstance().getFirstClient(activity),index);
                    }
                    return true;
                }
            });
            items.add(irSensitivitySelectItem);
        }

        //设置人脸的框
        if(AppConfig.getInstance().isSettingFaceFrame()) {
            // Saves and reports on every toggle; the callback is not notified.
            SwitchItem faceRectItem = new SwitchItem(activity, activity.getString(R.string.gw_settings_face_frame),
                    PreferenceStore.isFaceFrame(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PreferenceStore.setFaceFrame(activity, isChecked);
                            GaReporter.getInstance().reportFaceFrame(BluetoothHub.getInstance().getFirstClient(activity),isChecked);
                        }
                    });
            items.add(faceRectItem);
        }

        //视频跟随客制化设置
        if (AppConfig.getInstance().isFiebotFaceTrackingCustom()) {
            // The empty second string leaves the value text blank; the row only forwards clicks to
            // the callback after a null check.
            TextItem faceTrackingCustomItem = new TextItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), "");
            faceTrackingCustomItem.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onFaceTrackingCustomClick();
                    }
                }
            });
            items.add(faceTrackingCustomItem);
        }

        //快门声音
        SwitchItem musicSwitch = new SwitchItem(activity, activity.getString(R.string.Mute_Sound),
                PreferenceStore.isShutterMuted(activity),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saves, reports, then calls the callback without a null check; this
                        // switch is added every time, so buildMenuItems needs a non-null callback
                        // whenever the switch can be toggled.
                        PreferenceStore.setShutterMuted(activity, isChecked);
                        GaReporter.getInstance().reportShutter(BluetoothHub.getInstance().getFirstClient(activity),isChecked);
                        callback.onShutterSoundChanged();
                    }
                });
        items.add(musicSwitch);

        // Each audio-effect switch is added only when AppConfig allows audio settings and the
        // platform reports that effect as available on the device; its listener receives this
        // builder and the activity.
        if (AppConfig.getInstance().isSettingAudioRecord()) {
            //录音回声消除
            if (AcousticEchoCanceler.isAvailable()) {
                SwitchItem recordAEItem = new SwitchItem(activity, "录音回声消除",
                        PreferenceStore.isAudioRecordAE(activity),
                        new EchoCancelListener(this, activity));
                items.add(recordAEItem);
            }
            //录音自动增益
            if (AutomaticGainControl.isAvailable()) {
                SwitchItem recordAGItem = new SwitchItem(activity, "录音自动增益",
                        PreferenceStore.isAudioRecordAG(activity),
                        new AutoGainListener(this, activity));
                items.add(recordAGItem);
            }
            //录音降噪
            if (NoiseSuppressor.isAvailable()) {
                SwitchItem recordNSItem = new SwitchItem(activity, "录音降噪",
                        PreferenceStore.isAudioRecordNS(activity),
                        new NoiseSuppressListener(this, activity));
                items.add(recordNSItem);
            }
        }

        //蓝牙耳机支持设置
        if (AppConfig.getInstance().isSupportBlueHeadset()) {
            // Follows the same save, report and notify order as the shutter switch, including the
            // direct callback call.
            SwitchItem blueHeadsetItem = new SwitchItem(activity, activity.getString(R.string.Support_BluetoothHeadset),
                    PreferenceStore.getBluetoothHeadset(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            PreferenceStore.setBluetoothHeadset(activity, isChecked);
                            GaReporter.getInstance().reportBluetoothHeadset(BluetoothHub.getInstance().getFirstClient(activity),isChecked);
                            callback.onBluetoothHeadsetChanged();
                        }
                    });
            items.add(blueHeadsetItem);
        }

        //末尾添加一个空的项
        items.add(new TextItem(activity, "", ""));
        return items;
    }

    /**
     * Joins the values returned by a() and b() with the multiplication sign, so 1920 and 1080 give
     * 1920×1080.
     */
    private static String formatResolution(com.android.camera.a.a size) {
        return size.a() + "\u00D7" + size.b();
    }

    /**
     * Builds the photo quality row from the primary candidate list of cameraParams, starting from
     * the stored index for the current lens.
     */
    private PanelItem buildPhotoQualityItem(final Activity activity, RelativeLayout rootView, final CameraCallback callback) {
        int photoQualityIndex;
        if (cameraParams.isFrontCamera()) {
            photoQualityIndex = PreferenceStore.getPictureQualityFront(activity);
        } else {
            photoQualityIndex = PreferenceStore.getPictureQuality(activity);
        }

        List<ChoiceItem> photoOptions = new ArrayList<>();
        List<com.android.camera.a.a> primaryCandidates = cameraParams.getPrimaryCandidates();
        final int size = primaryCandidates.size();
        for (int i = 0; i < size; i++) {
            // Positions 0 and 1 keep their own ids, and every later position becomes 2. Five
            // candidates therefore give ids 0, 1, 2, 2, 2, and without resolution labels they read
            // High, Medium, Low, Low, Low. An empty candidate list gives a popup with no options.
            int id = (i == 0) ? 0 : (i == 1 ? 1 : 2);
            if (AppConfig.getInstance().isShowResolution()) {
                photoOptions.add(new ChoiceItem(id, formatResolution(primaryCandidates.get(i))));
            } else {
                if (id == 0) {
                    photoOptions.add(new ChoiceItem(id, activity.getString(R.string.High)));
                } else if (id == 1) {
                    photoOptions.add(new ChoiceItem(id, activity.getString(R.string.Medium)));
                } else {
                    photoOptions.add(new ChoiceItem(id, activity.getString(R.string.Low)));
                }
            }
        }
        PopupChoiceItem choiceItem = new PopupChoiceItem(activity,
                activity.getString(R.string.Photo_Quality),
                photoOptions, photoQualityIndex, rootView);
        choiceItem.setSelectionListener(new PopupChoiceItem.SelectionListener() {
            @Override
            public boolean onSelect(int index) {
                boolean needChanged = false;
                // The lens is checked once for the comparison and again for the write, so both use
                // the same key unless the lens changes in between. A change is saved, reported
                // and, if a callback exists, announced.
                if (cameraParams.isFrontCamera() && PreferenceStore.getPictureQualityFront(activity) != index) {
                    needChanged = true;
                } else if (!cameraParams.isFrontCamera() && PreferenceStore.getPictureQuality(activity) != index) {
                    needChanged = true;
                }

                if (needChanged) {
                    if (cameraParams.isFrontCamera()) {
                        PreferenceStore.setPictureQualityFront(activity, index);
                    } else {
                        PreferenceStore.setPictureQuality(activity, index);
                    }
                    GaReporter.getInstance().reportPicQuality(BluetoothHub.getInstance().getFirstClient(activity),index);
                    if (callback != null) {
                        callback.onPhotoQualityChanged();
                    }
                }
                return true;
            }
        });
        return choiceItem;
    }

    /**
     * Builds the video options from the current lens candidates and the face-tracking state; it
     * runs once at build time and again whenever face mode or video face tracking changes.
     */
    private List<ChoiceItem> buildVideoQualityOptions(Context context) {
        List<ChoiceItem> items = new ArrayList<>();

        if (AppConfig.getInstance().isShowResolution()) {
            // allCandidates is fetched with both flags false and serves only to find a label for
            // positions where the filtered list holds null.
            List<com.android.camera.a.a> allCandidates = cameraParams.getCandidates(false, false);
            List<com.android.camera.a.a> candidates;
            // When the video-face-tracking choice is configured, the stored choice supplies the
            // first flag; otherwise true is passed. The face-tracking mode supplies the second
            // flag in both cases.
            if (AppConfig.getInstance().isVideoFaceTrackingChoice()) {
                candidates = cameraParams.getCandidates(PreferenceStore.isChoiceVideoFaceTracking(context), CameraView.isFaceTrackingEnabled(context));
            } else {
                candidates = cameraParams.getCandidates(true, CameraView.isFaceTrackingEnabled(context));
            }
            final int size = candidates.size();
            for (int i = 0; i < size; i++) {
                int id;
                // A four-entry list gets ids -1, 0, 1, 2, matching the Highest option of the label
                // branch. Any other size starts at 0 and maps every position from 2 on to 2, so
                // three entries give 0, 1, 2 and five give 0, 1, 2, 2, 2.
                if(size == 4){
                    id = (i==0) ? -1 : ((i==1) ? 0 : (i == 2 ? 1 : 2));
                }else{
                    id = (i==0) ? 0 : ((i==1) ? 1 : 2);
                }
                boolean selected = true;
                com.android.camera.a.a ps = candidates.get(i);
                // A null entry still produces an option, built with false as its third argument.
                // Its label is taken from allCandidates at the same position, or from the last
                // entry when allCandidates is shorter; position 3 with three full candidates uses
                // position 2.
                if (ps == null) {
                    selected = false;
                    if (i < allCandidates.size()) {
                        ps = allCandidates.get(i);
                    } else {
                        ps = allCandidates.get(allCandidates.size() - 1);
                    }
                }
                items.add(new ChoiceItem(id, formatResolution(ps), selected));
            }
        } else {
            // When the video-face-tracking choice exists and is switched off, only three ids are
            // listed. With face tracking off only High is passed false; with it on, High and
            // Medium are.
            if (AppConfig.getInstance().isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(context)) {
                if (CameraView.isFaceTrackingEnabled(context)) {
                    items.add(new ChoiceItem(0, context.getString(R.string.High), false));
                    items.add(new ChoiceItem(1, context.getString(R.string.Medium), false));
                    items.add(new ChoiceItem(2, context.getString(R.string.Low)));
                } else {
                    items.add(new ChoiceItem(0, context.getString(R.string.High), false));
                    items.add(new ChoiceItem(1, context.getString(R.string.Medium)));
                    items.add(new ChoiceItem(2, context.getString(R.string.Low)));
                }
            } else {
                // Otherwise four options are built, with Highest at id -1 above High, and none is
                // passed false.
                items.add(new ChoiceItem(-1, context.getString(R.string.Highest)));
                items.add(new ChoiceItem(0, context.getString(R.string.High)));
                items.add(new ChoiceItem(1, context.getString(R.string.Medium)));
                items.add(new ChoiceItem(2, context.getString(R.string.Low)));
            }
        }

        return items;
    }
}
