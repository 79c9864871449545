/*
 * Assembles the rows of the camera settings panel from AppConfig feature flags, in a fixed order:
 * the face-mode popup, the shutter-mute switch, the face-frame switch and the custom face-tracking
 * row. Only the mute switch is always added. Each row's listener writes its setting straight to
 * CameraView or PreferenceStore when the user acts, and some then notify the CameraCallback, so
 * the builder keeps no state between calls. OptionPanel.populate lays rows out in list order, so
 * the order of the adds is the order on screen.
 */
package com.torrodor.control;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.application.BluetoothHub;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public final class CameraPanelBuilder {
    private CameraParams params;

    public CameraPanelBuilder(CameraParams params) {
        this.params = params;
    }

    /**
     * Returns a new list on each call; parentLayout is passed on to PopupChoiceItem as the layer
     * its choice popup is added to.
     */
    public final List<PanelItem> buildItems(final Activity activity,
                                            RelativeLayout parentLayout,
                                            final CameraCallback callback) {
        List<PanelItem> items = new ArrayList<>();

        if (AppConfig.getInstance().isFaceModeChoice()) {
            // Choice id 1 is the software mode and 0 the hardware mode; the stored flag picks the
            // initial selection, e.g. an enabled flag gives 1 and the row shows the software
            // label.
            boolean softwareMode = CameraView.isStickFaceTrackingEnabled(activity);
            List<ChoiceItem> list = new ArrayList<>();
            list.add(new ChoiceItem(0, activity.getString(R.string.gw_face_mode_hardware)));
            list.add(new ChoiceItem(1, activity.getString(R.string.gw_face_mode_software)));
            PopupChoiceItem faceMode = new PopupChoiceItem(activity,
                    activity.getString(R.string.gw_face_mode),
                    list,
                    softwareMode ? 1 : 0,
                    parentLayout);
            faceMode.setSelectionListener(new PopupChoiceItem.SelectionListener() {
                @Override
                public boolean onSelect(int choiceId) {
                    boolean selection = choiceId == 1;
                    // Writes only on a real change, so picking the current mode again neither
                    // rewrites the flags nor fires onCameraModeChanged; both flags get the same
                    // value, e.g. id 0 turns both off.
                    if (selection != CameraView.isStickFaceTrackingEnabled(activity)) {
                        CameraView.setFaceTrackingEnabled(activity, selection);
                        CameraView.setStickFaceTrackingEnabled(activity, selection);
                        if (callback != null) {
                            callback.onCameraModeChanged();
                        }
                    }
                    return true;
                }
            });
            items.add(faceMode);
        }

        items.add(new SwitchItem(
                activity,
                activity.getString(R.string.Mute_Sound),
                PreferenceStore.isShutterMuted(activity),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Persist first, then report with the first client from BluetoothHub, then
                        // call onSettingsChanged so the callback sees the stored value.
                        PreferenceStore.setShutterMuted(activity, isChecked);

                        GaReporter.getInstance().reportShutter(
                                BluetoothHub.getInstance().getFirstClient(activity),
                                isChecked);

                        callback.onSettingsChanged();
                    }
                }
        ));

        if (AppConfig.getInstance().isSettingFaceFrame()) {
            items.add(new SwitchItem(activity,
                    activity.getString(R.string.gw_settings_face_frame),
                    PreferenceStore.isFaceFrame(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unlike the mute switch, this toggle persists and reports but does
                            // not notify the callback.
                            PreferenceStore.setFaceFrame(activity, isChecked);

                            GaReporter.getInstance().reportFaceFrame(
                                    BluetoothHub.getInstance().getFirstClient(activity), isChecked);
                        }
                    }));
        }

        if (AppConfig.getInstance().isStickFaceTrackingCustom()) {
            TextItem customFaceTracking = new TextItem(
                    activity, activity.getString(R.string.gw_facetracking_custom_setting), "");
            customFaceTracking.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onFaceTrackingRequested();
                    }
                }
            });
            items.add(customFaceTracking);
        }

        return items;
    }
}
