// Stand-in: the HVVideo encoder behind MediaEncoder's native methods. It consumes what the recorder
// hands it: to an rtmp:// output each video frame and audio buffer is pushed to that ingest (the
// live platforms' stand-in, over plain HTTP on the same host and path); a push the ingest does not
// take reports ERROR_FAILED_WRITE_FRAME, as a dropped connection would; a video frame the ingest
// takes later than its frame time (1 s / rate), or one dropped because the ingest is still taking
// the one before, reports ABNORMAL_NETWORK_POOR. To a file each video frame (NV21 of the size given)
// is written as a JPEG, one after another (a motion-JPEG stream; the sound is not kept there).
// stop() finishes the output and reports complete.
package stubnative;

import com.galnovio.media.record.MediaEncoder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaEncoder.class)
public class ShadowMediaEncoder {
    @RealObject
    private MediaEncoder encoder;
    private String output;
    private long frames;
    private long frameNanos;
    private int width;
    private int height;
    private OutputStream file;
    private ExecutorService sender;
    private Future<?> sending;

    /** The recorder's order: rate, size, preset, rotation, audio format, then the output path. */
    @Implementation
    protected int init(int rate, int width, int height, String preset, int rotation, int sampleRate, int channels, String outputPath, int audioSource) {
        output = outputPath;
        frames = 0;
        frameNanos = 1000000000L / Math.max(rate, 1);
        this.width = width;
        this.height = height;
        if (outputPath == null || outputPath.isEmpty()) {
            return 0;
        }
        if (outputPath.startsWith("rtmp://")) {
            sender = Executors.newSingleThreadExecutor();
            return 1;
        }
        try {
            file = new FileOutputStream(outputPath);
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    @Implementation
    protected void encodeVideo(byte[] data, long time) {
        frames++;
        ExecutorService pushing = sender;
        if (pushing == null) {
            write(data);
            return;
        }
        if (sending != null && !sending.isDone()) {
            encoder.abnormal(MediaEncoder.AbnormalCode.ABNORMAL_NETWORK_POOR.ordinal());
            return;
        }
        try {
            sending = pushing.submit(() -> {
                long start = System.nanoTime();
                if (push(data, data.length, "video/raw") && System.nanoTime() - start > frameNanos) {
                    encoder.abnormal(MediaEncoder.AbnormalCode.ABNORMAL_NETWORK_POOR.ordinal());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    @Implementation
    protected void encodeAudio(byte[] data, int size) {
        push(data, size, "audio/raw");
    }

    /** True when the ingest took the push. */
    private boolean push(byte[] data, int size, String type) {
        if (output == null || !output.startsWith("rtmp://")) {
            return false;
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + output.substring(7)).openConnection();
            http.setDoOutput(true);
            http.setConnectTimeout(2000);
            http.setRequestProperty("Content-Type", type);
            try (OutputStream out = http.getOutputStream()) {
                out.write(data, 0, size);
            }
            if (http.getResponseCode() != 200) {
                throw new IOException("ingest answered " + http.getResponseCode());
            }
            http.getInputStream().close();
            return true;
        } catch (IOException e) {
            encoder.error(MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME.ordinal(), String.valueOf(e.getMessage()));
            return false;
        }
    }

    @Implementation
    protected void stop() {
        if (output != null) {
            output = null;
            close();
            encoder.complete();
        }
    }

    @Implementation
    protected void cancel() {
        output = null;
        close();
        encoder.onCancel();
    }

    private synchronized void write(byte[] frame) {
        if (file == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new android.graphics.YuvImage(frame, android.graphics.ImageFormat.NV21, width, height, null)
                .compressToJpeg(new android.graphics.Rect(0, 0, width, height), 90, jpeg);
        try {
            jpeg.writeTo(file);
        } catch (IOException e) {
            encoder.error(MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME.ordinal(), String.valueOf(e.getMessage()));
        }
    }

    private synchronized void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            encoder.error(MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_TRAILER.ordinal(), String.valueOf(e.getMessage()));
        }
        file = null;
        if (sender != null) {
            sender.shutdown();
            sender = null;
        }
    }

    @Implementation
    protected int getMaxLeaveSize() {
        return 0;
    }

    @Implementation
    protected int getLeaveSize() {
        return 0;
    }
}
