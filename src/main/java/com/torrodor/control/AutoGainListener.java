/*
 * Writes a switch's checked state to PreferenceStore as the audio record AG setting each time the
 * switch is toggled, using the activity passed in at construction.
 */
package com.torrodor.control;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torrodor.lib.PreferenceStore;

final class AutoGainListener implements CompoundButton.OnCheckedChangeListener {
    final CameraMenuBuilder builder;
    final Activity activity;

    AutoGainListener(CameraMenuBuilder builder, Activity activity) {
        this.builder = builder;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking stores false as well.
        PreferenceStore.setAudioRecordAG(activity, isChecked);
    }
}
