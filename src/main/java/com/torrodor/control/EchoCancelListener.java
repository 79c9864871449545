/*
 * Writes a switch's checked state to PreferenceStore as the audio record AE setting each time the
 * switch is toggled, using the activity passed in at construction.
 */
package com.torrodor.control;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torrodor.lib.PreferenceStore;

final class EchoCancelListener implements CompoundButton.OnCheckedChangeListener {
    final CameraMenuBuilder builder;
    final Activity activity;

    EchoCancelListener(CameraMenuBuilder builder, Activity activity) {
        this.builder = builder;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking stores false as well.
        PreferenceStore.setAudioRecordAE(activity, isChecked);
    }
}
