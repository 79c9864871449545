// Stand-in: the phone's camera, with its recorder and microphone (Robolectric shadows named in robolectric.properties).
package stubdevice;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera films the scene in front of its lens (a picture a test puts there with setScene; a
 * plain grey wall until then). While its preview runs it makes a frame every 1/30 s of the wall
 * clock, on the looper that opened it, as NV21 for the preview callback (plain, one-shot or into
 * the buffers added), as a frame for the preview texture and for a recorder filming it. Its face
 * detection finds the skin-toned regions of the scene (as the native face detector's stand-in
 * does) and reports them in the driver's -1000..1000 space. A picture is the scene as a JPEG at
 * the picture size; autofocus succeeds 300 ms after it is asked. The phone has a back and a front
 * camera, each offering the preview sizes of a phone (16:9 and 4:3), zoom and its angles of view.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static Bitmap scene;
    private static android.app.Application sceneRun;
    // the last frame made of the scene
    private static Bitmap shotScene;
    private static int shotWidth;
    private static int[] shotArgb;
    private static byte[] shotNv21;

    @RealObject
    private Camera realCamera;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable tick = this::frame;
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean withBuffer;
    private final List<byte[]> buffers = new ArrayList<>();
    private SurfaceTexture texture;
    private boolean detecting;
    private int facesSeen;
    private final List<Recorder> recorders = new ArrayList<>();
    private long lastFrame;
    private Camera.AutoFocusCallback focusing;

    /** Puts the picture in front of every camera of the phone, for this run of the app; null takes it away. */
    public static synchronized void setScene(Bitmap picture) {
        scene = picture;
        sceneRun = RuntimeEnvironment.getApplication();
        shotArgb = null;
    }

    /**
     * The scene as a frame w by h sees it, ARGB: its middle cut to the frame's shape, then scaled
     * (as a phone's 16:9 modes see less of its 4:3 sensor); kept until the scene or the size changes.
     */
    private static synchronized int[] pixels(int w, int h) {
        if (sceneRun != RuntimeEnvironment.getApplication()) {
            setScene(null);
        }
        if (shotScene != scene || shotArgb == null || shotArgb.length != w * h || shotWidth != w) {
            shotArgb = new int[w * h];
            if (scene != null) {
                int cw = Math.min(scene.getWidth(), scene.getHeight() * w / h), ch = Math.min(scene.getHeight(), scene.getWidth() * h / w);
                Bitmap seen = Bitmap.createBitmap(scene, (scene.getWidth() - cw) / 2, (scene.getHeight() - ch) / 2, cw, ch);
                Bitmap.createScaledBitmap(seen, w, h, true).getPixels(shotArgb, 0, w, 0, 0, w, h);
            } else {
                java.util.Arrays.fill(shotArgb, 0xff808080);
            }
            shotScene = scene;
            shotWidth = w;
            shotNv21 = null;
        }
        return shotArgb;
    }

    /** The scene as a frame of this size: NV21, full-range YCbCr as JPEG has it; a new array each time. */
    static synchronized byte[] nv21(int w, int h) {
        int[] argb = pixels(w, h);
        if (shotNv21 == null) {
            shotNv21 = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = argb[y * w + x];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    shotNv21[y * w + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                    if ((y & 1) == 0 && (x & 1) == 0) {
                        int uv = w * h + (y / 2) * w + x;
                        shotNv21[uv] = (byte) Math.max(0, Math.min(255, (500 * r - 419 * g - 81 * b) / 1000 + 128));
                        shotNv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-169 * r - 331 * g + 500 * b) / 1000 + 128));
                    }
                }
            }
        }
        return shotNv21.clone();
    }

    static byte[] jpeg(byte[] nv21, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, out);
        return out.toByteArray();
    }

    /** The phone's two cameras: 0 at the back, 1 at the front. */
    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("preview-size-values", "1920x1080,1280x720,960x720,640x480,320x240");
            parameters.set("picture-size-values", "1920x1080,1280x960,1280x720,640x480");
            parameters.set("picture-size", "1280x960");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            parameters.set("zoom", "0");
            parameters.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200");
            parameters.set("horizontal-view-angle", "60.0");
            parameters.set("vertical-view-angle", "45.0");
            parameters.set("max-num-detected-faces-hw", "5");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000 / 30);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(tick);
        detecting = false;
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        frameTo(cb, false, false);
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        frameTo(cb, true, false);
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        frameTo(cb, false, true);
    }

    private void frameTo(Camera.PreviewCallback cb, boolean once, boolean intoBuffers) {
        callback = cb;
        oneShot = once;
        withBuffer = intoBuffers;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        texture = surfaceTexture;
    }

    @Implementation
    protected void startFaceDetection() {
        if (detecting) {
            throw new RuntimeException("Face detection is already running");
        }
        detecting = true;
        facesSeen = 0;
    }

    @Implementation
    protected void stopFaceDetection() {
        detecting = false;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        focusing = cb;
        handler.postDelayed(() -> {
            if (focusing == cb && cb != null) {
                focusing = null;
                cb.onAutoFocus(true, realCamera);
            }
        }, 300);
    }

    @Implementation
    @Override
    protected void cancelAutoFocus() {
        super.cancelAutoFocus();
        focusing = null;
    }

    /** Shutter, no raw data (as most phones), then the JPEG; the preview stops, as on a phone. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        byte[] picture = jpeg(nv21(size.width, size.height), size.width, size.height);
        stopPreview();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, realCamera);
            }
        });
    }

    private void frame() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        handler.postDelayed(tick, 1000 / 30);
        // the sensor keeps the wall clock's pace, however fast the looper's clock is run
        if (System.nanoTime() - lastFrame < 1000000000L / 30) {
            return;
        }
        lastFrame = System.nanoTime();
        Camera.Size size = getParameters().getPreviewSize();
        byte[] data = nv21(size.width, size.height);
        for (Recorder recorder : new ArrayList<>(recorders)) {
            recorder.film(data, size.width, size.height);
        }
        if (detecting) {
            detectFaces(size.width, size.height);
        }
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        Camera.PreviewCallback cb = callback;
        if (cb == null) {
            return;
        }
        if (withBuffer) {
            if (buffers.isEmpty() || buffers.get(0).length < data.length) {
                return;
            }
            byte[] buffer = buffers.remove(0);
            System.arraycopy(data, 0, buffer, 0, data.length);
            data = buffer;
        } else if (oneShot) {
            setPreviewCallback(null);
        }
        cb.onPreviewFrame(data, realCamera);
    }

    /** Faces while there are some, and one empty report when they are gone, as the driver reports them. */
    private void detectFaces(int w, int h) {
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(realCamera, "mFaceListener");
        int[] boxes = stubnative.ShadowFaceDetect.skinBoxes(pixels(w, h), w, h, Math.max(8, h / 12));
        Camera.Face[] faces = new Camera.Face[Math.min(boxes.length / 4, getParameters().getMaxNumDetectedFaces())];
        for (int i = 0; i < faces.length; i++) {
            int x = boxes[i * 4], y = boxes[i * 4 + 1];
            faces[i] = new Camera.Face();
            faces[i].rect = new Rect(x * 2000 / w - 1000, y * 2000 / h - 1000,
                    (x + boxes[i * 4 + 2]) * 2000 / w - 1000, (y + boxes[i * 4 + 3]) * 2000 / h - 1000);
            faces[i].score = 100;
            faces[i].id = i + 1;
        }
        if (listener != null && (faces.length > 0 || facesSeen > 0)) {
            listener.onFaceDetection(faces, realCamera);
        }
        facesSeen = faces.length;
    }

    /**
     * The phone's media recorder: once started it films the camera it was given, each frame the
     * camera makes written to the output file as a JPEG (a motion-JPEG stream); stop closes it.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private OutputStream out;

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                out = new FileOutputStream(getOutputPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (getCamera() != null) {
                ((PhoneCamera) Shadow.extract(getCamera())).recorders.add(this);
            }
        }

        void film(byte[] nv21, int w, int h) {
            try {
                out.write(jpeg(nv21, w, h));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            if (getCamera() != null) {
                ((PhoneCamera) Shadow.extract(getCamera())).recorders.remove(this);
            }
            try {
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The recording profiles of either camera: low, high, 480p, 720p and 1080p, of its preview sizes. */
    @Implements(android.media.CamcorderProfile.class)
    public static class Profiles {
        private static final int[][] QUALITIES = {{0, 320, 240}, {1, 1920, 1080}, {4, 640, 480}, {5, 1280, 720}, {6, 1920, 1080}};

        @Implementation
        protected static boolean hasProfile(int cameraId, int quality) {
            return get(cameraId, quality) != null;
        }

        @Implementation
        protected static android.media.CamcorderProfile get(int cameraId, int quality) {
            for (int[] q : QUALITIES) {
                if (q[0] == quality) {
                    return ShadowCamcorderProfile.createProfile(0, quality, 2, 2, 4000000, 30, q[1], q[2], 3, 96000, 44100, 2);
                }
            }
            return null;
        }
    }

    /**
     * The phone's JPEG encoder for camera frames (YuvImage; Robolectric has no native one): the
     * NV21 frame's rectangle to RGB (as the OpenCV stand-in converts it), then compressed as a Bitmap is.
     */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = image.getWidth(), h = image.getHeight();
            if (image.getYuvFormat() != ImageFormat.NV21) {
                return false;
            }
            org.opencv.core.Mat yuv = new org.opencv.core.Mat(h * 3 / 2, w, org.opencv.core.a.a);
            org.opencv.core.Mat rgb = new org.opencv.core.Mat();
            yuv.a(java.util.Arrays.copyOf(image.getYuvData(), w * h * 3 / 2));
            org.opencv.imgproc.Imgproc.a(yuv, rgb, 92);
            byte[] bytes = new byte[w * h * 3];
            rgb.get(0, 0, bytes);
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int i = ((rect.top + y) * w + rect.left + x) * 3;
                    argb[y * rect.width() + x] = 0xff000000 | (bytes[i] & 0xff) << 16 | (bytes[i + 1] & 0xff) << 8 | (bytes[i + 2] & 0xff);
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /**
     * The phone's microphone: the minimum buffer holds whole frames (Robolectric's own shadow
     * leaves the channel count out, which AudioRecord then refuses for stereo).
     */
    @Implements(android.media.AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 4 * 2 * channelCount;
        }
    }
}
