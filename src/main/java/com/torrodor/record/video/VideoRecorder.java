/*
 * Records camera preview frames and optional microphone audio through the MediaEncoder base class.
 * startRecording checks that a profile, camera view and output path are set, then calls init and
 * either starts an HvAudioRecord or starts the clock at once. It then registers this object for
 * preview frames, which are posted to a dedicated encoder HandlerThread and encoded with
 * timestamps relative to startTime. While startTime is -1, frames are dropped until the first
 * audio buffer after a frame starts the clock. The first frame of each recording is also written
 * as a JPEG into DCIM. stopRecording tears these parts down in order and, after recordings longer
 * than 30 seconds, adjusts the stored frame rate and preset for the profile's height.
 */
package com.torrodor.record.video;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.torrodor.camera.CameraView;
import com.torrodor.device2.DeviceInfo;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.media.tools.DataCollect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class VideoRecorder extends MediaEncoder implements CameraView.PreviewFrameListener, HvAudioRecord.OnAudioRecordListener {
    private final Context context;
    private MediaProfile profile;
    private CameraView cameraView;
    private HandlerThread encodeThread;
    private Handler encodeHandler;
    private HvAudioRecord audioRecorder;
    private int rotation = 0;
    private String outputPath;
    private int frameCount = 0;
    private boolean hasFrame = false;
    private boolean needsRateSync = false;
    DataCollect dataCollector;
    /**
     * -1 means the recorder is waiting for audio to start the clock; any other value is the
     * wall-clock start in milliseconds.
     */
    long startTime;
    /**
     * Audio bytes fed so far, counted only when needsRateSync is set.
     */
    long audioBytes = 0;
    /**
     * Audio bytes per second of real time, taken as two bytes per sample. For example, 44100 Hz
     * stereo gives 44100 × 2 × 2 = 176400.
     */
    float bytesPerSecond = 0.0f;
    /**
     * Static and reset to null by startRecording; the first frame sets it before starting the
     * writer thread, so later frames skip the snapshot.
     */
    public static String firstFramePath;

    public VideoRecorder(Context context) {
        this.context = context;
    }

    @Override
    public final void onFrame(final byte[] data, final Camera camera) {
        // Set even when the frame is dropped, because onRecord waits for this flag before starting
        // the clock.
        this.hasFrame = true;
        if (this.startTime == -1) {
            return;
        }
        Handler handler = this.encodeHandler;
        if (handler != null) {
            // The frame bytes go to the encoder thread as the message object; the handler there
            // ignores the what code.
            handler.obtainMessage(2, data).sendToTarget();
        }
        if (firstFramePath == null) {
            firstFramePath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getPath() + "/" + "firstFrame.jpeg";
            (new Thread(new Runnable() {
                public final void run() {
                    File firstFramePath = new File(VideoRecorder.firstFramePath);
                    if (firstFramePath.exists()) {
                        firstFramePath.delete();
                    }

                    try {
                        firstFramePath.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try (FileOutputStream outputStream = new FileOutputStream(firstFramePath)) {
                        Camera.Parameters parameters = camera.getParameters();
                        int height = parameters.getPreviewSize().height;
                        int width = parameters.getPreviewSize().width;
                        // Width and height come from the camera's current
                        // preview size and must match the layout of data.
                        YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
                        // Compresses the whole image at quality 100.
                        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, outputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            })).start();
        }

    }

    @Override
    public final void onRecord(byte[] data, int size) {
        // The first pass encodes the real buffer; with rate sync on, each further pass encodes a
        // zero-filled buffer of the same size. Example: with 176400 bytes per second, 176400 bytes
        // fed and 1.2 s elapsed, audio time is 1.0 s and 1.0 − 1.2 = −0.2 < −0.05, so another
        // buffer is fed.
        while(true) {
            if (this.hasFrame) {
                // Audio starts the clock only after the first frame has arrived, so video and
                // audio timestamps share the same origin.
                if (this.startTime == -1) {
                    this.startTime = System.currentTimeMillis();
                }

                this.encodeAudio(data, size);
                // while the audio lags behind the elapsed time, feed empty buffers to catch up
                if (this.needsRateSync && (float)(this.audioBytes += size) / this.bytesPerSecond - (float)((double)(System.currentTimeMillis() - this.startTime) / 1000.0) < -0.05) {
                    data = new byte[size];
                    continue;
                }
            }

            return;
        }
    }

    public final void setProfile(MediaProfile value) {
        this.profile = value;
    }

    public final void setRotation(int value) {
        this.rotation = value;
    }

    public final void flipRotation() {
        // Swaps 90 and 270 (360 − 90 = 270) and passes the result to the encoder; 0 and 180 are
        // left unchanged.
        if (this.rotation == 90 || this.rotation == 270) {
            this.rotation = 360 - this.rotation;
            this.setVideoRotate(this.rotation);
        }

    }

    public final void setCameraView(CameraView value) {
        this.cameraView = value;
    }

    public final void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public final void startRecording(final int audioSource) {
        firstFramePath = null;
        this.hasFrame = false;
        // Rate sync is switched on only for the one manufacturer and model pair checked here.
        this.needsRateSync = DeviceInfo.manufacturer.equalsIgnoreCase("Sony") && DeviceInfo.model.equalsIgnoreCase("D6653");
        // Falls back to 0 without a profile; the profile check just below then reports an error
        // instead of recording.
        this.bytesPerSecond = this.profile != null ? this.profile.getSampleRate() * this.profile.getChannels() * 2.0F : 0.0F;
        this.audioBytes = 0;
        if (this.profile != null && this.cameraView != null && !TextUtils.isEmpty(this.outputPath)) {
            MediaProfile currentProfile = this.profile;
            if (currentProfile != null) {
                StringBuilder log = (new StringBuilder("getChannels:")).append(currentProfile.getChannels());
                log = (new StringBuilder("getWidth:")).append(currentProfile.getWidth());
                log = (new StringBuilder("getHeight:")).append(currentProfile.getHeight());
                log = (new StringBuilder("getPreset:")).append(currentProfile.getPreset());
                log = (new StringBuilder("getRotate:")).append(this.rotation);
                log = (new StringBuilder("getSampleRate:")).append(currentProfile.getSampleRate());
            }

            // When init returns 0, the method returns without starting audio, the encoder thread
            // or frame delivery.
            if (init(this.profile.getRate(), this.profile.getWidth(), this.profile.getHeight(), this.profile.getPreset(), this.rotation, this.profile.getSampleRate(), this.profile.getChannels(), this.outputPath, audioSource) == 0) {
                return;
            }

            this.dataCollector = new DataCollect();
            this.dataCollector.startCalculate();
            // Audio is captured only for source 1 with RECORD_AUDIO granted; otherwise the clock
            // starts now and frames are encoded straight away.
            if (audioSource == 1 && PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                this.startTime = -1L;
                this.audioRecorder = new HvAudioRecord(this.context, this.profile.getSampleRate(), this.profile.getChannels());
                this.audioRecorder.setOnRecordListener(this);
                this.audioRecorder.start();
            } else {
                this.startTime = System.currentTimeMillis();
            }

            // Registration comes before the encoder handler exists; onFrame checks the handler for
            // null, so early frames are simply not posted.
            this.cameraView.setFirstFrameListener(this);
            this.encodeThread = new HandlerThread("video encoder");
            this.encodeThread.start();
            // The handler runs on the encoder thread's looper, so encodeVideo never runs on the
            // camera callback thread; each frame is stamped with the milliseconds elapsed since
            // startTime.
            this.encodeHandler = new Handler(this.encodeThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    encodeVideo((byte[]) msg.obj, System.currentTimeMillis() - startTime);
                }
            };
        } else {
            this.error(MediaEncoder.ErrorCode.ERROR_UNKONWN.ordinal(), "Missing MediaProfile or CameraView or OutputPath.");
        }

    }

    public final void pauseRecording() {
        // The base class receives the elapsed milliseconds since startTime for both pause and
        // resume.
        long elapsed = System.currentTimeMillis() - this.startTime;
        this.pause(elapsed);
    }

    public final void resumeRecording() {
        long elapsed = System.currentTimeMillis() - this.startTime;
        this.resume(elapsed);
    }

    public final void stopRecording() {
        // Teardown order: frame delivery is detached first, then audio is stopped, then the
        // encoder thread's looper is quit, which discards frames still queued.
        if (this.cameraView != null) {
            this.cameraView.setFirstFrameListener((CameraView.PreviewFrameListener) null);
        }

        if (this.audioRecorder != null) {
            this.audioRecorder.stop();
        }

        if (this.encodeThread != null) {
            this.encodeThread.quit();
            this.encodeThread = null;
        }

        if (this.dataCollector != null) {
            this.dataCollector.stopCalculate();
            // Whole seconds by integer division, so 30.9 s counts as 30 and does not pass the
            // check below.
            long seconds = (System.currentTimeMillis() - this.startTime) / (long)1000;
            if (this.startTime != -1L && seconds > (long)30) {
                float fps = (float) this.dataCollector.getFrameCount() / seconds;
                int maxLeaveSize = this.getMaxLeaveSize();
                int rate = this.profile.getRate();
                // Lowers the stored rate only when measured fps falls more than 2 below target.
                // Example: target 30 at 26.4 fps rounds to 26; at 22 fps the gap is 8, so it drops
                // one step to 29; no result goes below 15.
                if ((float)rate - fps > (float)2) {
                    int newRate;
                    if ((float)rate - fps < (float)5) {
                        newRate = Math.round(fps);
                    } else {
                        newRate = rate - 1;
                    }

                    if (newRate < 15) {
                        newRate = 15;
                    }

                    // The new rate is stored per profile height and then read back into the
                    // current profile.
                    MediaProfile.setFpsByPro(this.context, this.profile.getHeight(), newRate);
                    MediaProfile currentProfile = this.profile;
                    currentProfile.setRate(MediaProfile.getRateByPro(this.context, this.profile.getHeight()));
                }

                // The preset advances one step for this height when getMaxLeaveSize exceeds 20, or
                // when the target rate exceeds dataCollector.getMin() by more than 4.
                if (maxLeaveSize > 20) {
                    MediaProfile.setPresetByProNext(this.context, this.profile.getHeight(), this.profile.getPreset());
                    MediaProfile currentProfile = this.profile;
                    currentProfile.setPreset(MediaProfile.getPresetByPro(this.context, this.profile.getHeight()));
                } else if (rate - this.dataCollector.getMin() > 4) {
                    MediaProfile.setPresetByProNext(this.context, this.profile.getHeight(), this.profile.getPreset());
                    MediaProfile currentProfile = this.profile;
                    currentProfile.setPreset(MediaProfile.getPresetByPro(this.context, this.profile.getHeight()));
                }
            }
        }

        // With the handler cleared, frames that arrive after stopping are no longer posted.
        this.encodeHandler = null;
        this.audioRecorder = null;
        this.stop();
    }
}
