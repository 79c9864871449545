/*
 * Probes the microphone by opening a 44.1 kHz 16-bit AudioRecord, starting it and checking that it
 * really entered the recording state, then stopping and releasing it.
 */
package com.galnovio.wonderfie.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class MicrophoneChecker {

    public static boolean isMicrophoneAvailable() {
        int sampleRate = 44100;
        int inChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int outChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, inChannelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, outChannelConfig, audioFormat, bufferSizeInBytes);
        try {
            audioRecord.startRecording();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
        // A start that threw IllegalStateException was only printed, so it shows up here as a
        // state other than recording, and the result is false.
        boolean ok = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        try {
            audioRecord.stop();
            audioRecord.release();
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
        return ok;
    } 
    
}
