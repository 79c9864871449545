/*
 * Filters broadcasts down to headset connection-state changes and turns each settled state into a
 * call on the BluetoothScoController given at construction.
 */
package com.torrodor.receiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torrodor.camera.BluetoothScoController;

/**
 * Follows the headset connection: SCO audio is turned on when a headset connects and off when it
 * disconnects.
 */
public final class BluetoothReceiver extends BroadcastReceiver {
    private AudioManager audioManager;
    private BluetoothScoController controller;

    /**
     * The controller must not be null, since onReceive calls it without a check.
     */
    public BluetoothReceiver(AudioManager audioManager, BluetoothScoController controller) {
        this.audioManager = audioManager;
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns at once, so a broader intent filter causes no extra work.
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // An intent without the state extra counts as disconnected and so disables SCO audio.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // Connecting and disconnecting states match neither branch and change nothing.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            controller.enableScoAudio();
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            controller.disableScoAudio();
        }
    }
}
