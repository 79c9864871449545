// Stand-in: the HVVideo encoder behind MediaEncoder's native methods. It consumes what the recorder
// hands it: to an rtmp:// output each video frame and audio buffer is pushed to that ingest (the
// live platforms' stand-in, over plain HTTP on the same host and path); a push the ingest does not
// take reports ERROR_FAILED_WRITE_FRAME, as a dropped connection would. File outputs only count.
// stop() finishes the output and reports complete.
package stubnative;

import com.galnovio.media.record.MediaEncoder;

import java.io.IOException;
import java.io.OutputStream;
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

    /** The recorder's order: rate, size, preset, rotation, audio format, then the output path. */
    @Implementation
    protected int init(int rate, int width, int height, String preset, int rotation, int sampleRate, int channels, String outputPath, int audioSource) {
        output = outputPath;
        frames = 0;
        return outputPath == null || outputPath.isEmpty() ? 0 : 1;
    }

    @Implementation
    protected void encodeVideo(byte[] data, long time) {
        frames++;
        push(data, data.length);
    }

    @Implementation
    protected void encodeAudio(byte[] data, int size) {
        push(data, size);
    }

    private void push(byte[] data, int size) {
        if (output == null || !output.startsWith("rtmp://")) {
            return;
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + output.substring(7)).openConnection();
            http.setDoOutput(true);
            http.setConnectTimeout(2000);
            try (OutputStream out = http.getOutputStream()) {
                out.write(data, 0, size);
            }
            if (http.getResponseCode() != 200) {
                throw new IOException("ingest answered " + http.getResponseCode());
            }
            http.getInputStream().close();
        } catch (IOException e) {
            encoder.error(MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME.ordinal(), String.valueOf(e.getMessage()));
        }
    }

    @Implementation
    protected void stop() {
        if (output != null) {
            output = null;
            encoder.complete();
        }
    }

    @Implementation
    protected void cancel() {
        output = null;
        encoder.onCancel();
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
