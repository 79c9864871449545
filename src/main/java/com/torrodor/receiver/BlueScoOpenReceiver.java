package com.torrodor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.CameraView;

/**
 * Registered just before SCO is requested. Once SCO audio is connected, the speaker is routed to
 * the headset.
 */
public final class BlueScoOpenReceiver extends BroadcastReceiver {
    private AudioManager audioManager;
    private CameraView cameraView;

    public BlueScoOpenReceiver(AudioManager audioManager, CameraView cameraView) {
        this.audioManager = audioManager;
        this.cameraView = cameraView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && audioManager != null) {
            audioManager.setBluetoothScoOn(true);
        }
    }
}
