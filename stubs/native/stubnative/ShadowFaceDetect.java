// Stand-in: the HvObjDetect face detector behind FaceDetect's native methods, in plain Java: skin-toned regions of the frame.
package stubnative;

import com.galnovio.objectdetect.FaceDetect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.opencv.core.Mat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The frame comes as BGR; each run of columns holding skin-toned pixels is one face, its box the
 * bounding box of those pixels. The boxes go into the MatOfRect as x, y, width, height.
 */
@Implements(FaceDetect.class)
public class ShadowFaceDetect {

    @Implementation
    protected static long nativeCreateObject(int width, int height, int minSize, String modelPath) {
        return 1;
    }

    @Implementation
    protected static void nativeDestroyObject(long handle) {
    }

    @Implementation
    protected static void nativeDetect(long handle, long imgHandle, long resultHandle) {
        Pixels p = Pixels.of(imgHandle);
        putRects(resultHandle, p == null ? new int[0] : skinBoxes(p, 40));
    }

    // Boxes of at least minSize on each side, four ints apiece
    static int[] skinBoxes(Pixels p, int minSize) {
        int[] rgb = new int[p.argb.length];
        for (int i = 0; i < rgb.length; i++) {
            int c = p.argb[i];
            // BGR read as RGB: swap red and blue back
            rgb[i] = (c & 0xff00ff00) | ((c & 0xff) << 16) | ((c >> 16) & 0xff);
        }
        return skinBoxes(rgb, p.w, p.h, minSize);
    }

    /** The same for an RGB image, w by h (the phone camera's face detection, stubs/device, uses it). */
    public static int[] skinBoxes(int[] rgb, int w, int h, int minSize) {
        int[] top = new int[w], bottom = new int[w];
        for (int x = 0; x < w; x++) {
            top[x] = -1;
            for (int y = 0; y < h; y++) {
                if (Pixels.isSkin(rgb[y * w + x])) {
                    if (top[x] < 0) {
                        top[x] = y;
                    }
                    bottom[x] = y + 1;
                }
            }
        }
        int[] boxes = new int[0];
        for (int x = 0; x < w; x++) {
            if (top[x] < 0) {
                continue;
            }
            int start = x, t = top[x], b = bottom[x];
            while (x + 1 < w && top[x + 1] >= 0) {
                x++;
                t = Math.min(t, top[x]);
                b = Math.max(b, bottom[x]);
            }
            if (x + 1 - start >= minSize && b - t >= minSize) {
                boxes = java.util.Arrays.copyOf(boxes, boxes.length + 4);
                System.arraycopy(new int[]{start, t, x + 1 - start, b - t}, 0, boxes, boxes.length - 4, 4);
            }
        }
        return boxes;
    }

    // A MatOfRect holds one row of four ints per box
    static void putRects(long address, int[] boxes) {
        Mat mat = Mat.at(address);
        if (mat == null) {
            return;
        }
        ByteBuffer bytes = ByteBuffer.allocate(boxes.length * 4).order(ByteOrder.nativeOrder());
        bytes.asIntBuffer().put(boxes);
        new Mat(boxes.length / 4, 16, org.opencv.core.a.a).a(mat);
        mat.a(bytes.array());
    }
}
