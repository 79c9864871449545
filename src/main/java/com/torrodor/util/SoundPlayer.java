package com.torrodor.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays short sounds through a SoundPool with up to four simultaneous streams, keyed by
 * caller-chosen ids that loadSound maps to pool sample ids; playSound ignores ids never loaded.
 */
public final class SoundPlayer {
    private HashMap soundIds;
    private SoundPool soundPool;
    private AudioManager audioManager;
    private Activity activity;

    public SoundPlayer(Activity activity) {
        this.activity = activity;
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new HashMap();
        this.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void loadSound(int id, int resId) {
        // Loading the same id again replaces its mapping.
        this.soundIds.put(id, this.soundPool.load(this.activity, resId, 1));
    }

    public final void playSound(int id) {
        if (this.soundIds.containsKey(id)) {
            int streamVolumeMax = this.audioManager.getStreamMaxVolume(3);
            float streamVolume = (float) this.audioManager.getStreamVolume(3);
            // Volume follows stream 3's level; for example, level 6 of 15 plays at 0.4 on both
            // channels.
            float volume = streamVolume / (float) streamVolumeMax;
            this.soundPool.play((Integer) this.soundIds.get(id), volume, volume, 1, 0, 1.0F);
        }

    }
}
