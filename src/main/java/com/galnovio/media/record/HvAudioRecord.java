/*
 * Captures 16-bit PCM audio on a worker thread and hands each buffer to an OnAudioRecordListener.
 * The constructor picks the source and channel mask and sizes the buffers. start launches
 * RecordSound, which begins recording, attaches the hardware effects the device offers according
 * to PreferenceStore flags, and reads in a loop while mRecording is true. pause ends the loop and
 * stops capture so a later start can launch a new thread. stop also releases the AudioRecord and
 * nulls it, after which start does nothing.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.torrodor.lib.PreferenceStore;

/**
 * 音频录制类
 */
public class HvAudioRecord {
    private Context mContext;
    private AudioRecord mAudioRecord;
    private byte[] mAudioBuffer;
    private int mAudioBufferSize;
    private Thread mRecordThread;
    /**
     * volatile because pause writes it on the caller's thread while RecordSound's loop reads it.
     */
    private volatile boolean mRecording = false;
    private OnAudioRecordListener mOnRecordListener;

    public void setOnRecordListener(OnAudioRecordListener onRecordListener) {
        mOnRecordListener = onRecordListener;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public interface OnAudioRecordListener {
        void onRecord(byte[] data, int size);
    }

    public HvAudioRecord(Context context, int sampleRate, int channels) {
        mContext = context;
        int sampleSource;
        int channel;
        // Any value below 2, including 0 or negative values, gives mono from the
        // voice-communication source. Values of 2 or more give stereo from the MIC source.
        if (channels < 2) {
            sampleSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            channel = AudioFormat.CHANNEL_IN_MONO;
        } else {
            sampleSource = MediaRecorder.AudioSource.MIC;
            channel = AudioFormat.CHANNEL_IN_STEREO;
        }

        // Each read fills at most this many bytes. The AudioRecord's internal buffer is ten times
        // larger, so a minimum of 3584 bytes gives 35840.
        mAudioBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        mAudioBuffer = new byte[mAudioBufferSize];
        mAudioRecord = new AudioRecord(sampleSource, sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT, mAudioBufferSize * 10);
    }

    public void start() {
        // A second start while a thread exists is ignored, and so is any start after stop has
        // nulled mAudioRecord.
        if (mRecordThread == null && mAudioRecord != null) {
            mRecording = true;
            mRecordThread = new Thread(new RecordSound());
            mRecordThread.start();
        }
    }

    public void pause() {
        if (mRecordThread != null) {
            mRecording = false;
            // Clearing the thread reference lets start launch a fresh thread. The old thread is
            // not joined: it leaves its loop after its current read and then releases its effects.
            mRecordThread = null;
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        pause();
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioRecord = null;
        }
    }

    private class RecordSound implements Runnable {

        @Override
        public void run() {
            AcousticEchoCanceler echoCanceler = null;
            AutomaticGainControl agc = null;
            NoiseSuppressor ns = null;
            if (mAudioRecord != null) {
                try {
                    // If startRecording or creating an effect throws, mRecording is cleared and
                    // the read loop below never runs.
                    mAudioRecord.startRecording();
                    //使用音频硬件的消除回音
                    if (AcousticEchoCanceler.isAvailable()) {
                        // Each effect is bound to this recorder's session id and is created only
                        // when the device reports it available. Its enabled state comes from the
                        // matching stored preference.
                        echoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                        echoCanceler.setEnabled(PreferenceStore.isAudioRecordAE(mContext));
                    }
                    //使用音频硬件自动调节录制增加
                    if (AutomaticGainControl.isAvailable()) {
                        agc = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                        agc.setEnabled(PreferenceStore.isAudioRecordAG(mContext));
                    }
                    //使用音频硬件噪声抑制器
                    if (NoiseSuppressor.isAvailable()) {
                        ns = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                        ns.setEnabled(PreferenceStore.isAudioRecordNS(mContext));
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mRecording = false;
                }
            }
            while (mRecording) {
                // A local copy is taken because stop can null the field from another thread. The
                // null check and the read then use the same reference.
                AudioRecord audioRecord = mAudioRecord;
                if (audioRecord != null) {
                    try {
                        int size = audioRecord.read(mAudioBuffer, 0, mAudioBufferSize);
                        // The whole buffer is cloned, so the listener owns an array the next read
                        // will not overwrite. size tells how many bytes are valid, and a negative
                        // error result is never passed on.
                        byte[] data = mAudioBuffer.clone();
                        if (size >= 0 && mOnRecordListener != null) {
                            mOnRecordListener.onRecord(data, size);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Effects are released on the worker thread once the loop has ended.
            if (echoCanceler != null) {
                echoCanceler.release();
            }
            if (agc != null) {
                agc.release();
            }
            if (ns != null) {
                ns.release();
            }
        }
    }
}
