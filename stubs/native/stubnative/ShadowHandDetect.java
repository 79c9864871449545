// Stand-in: the HvObjDetect hand detector behind HandDetect's native methods, in plain Java: a raised hand is a skin-toned region at least twice as tall as it is wide.
package stubnative;

import com.galnovio.objectdetect.HandDetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The frame comes as BGR, as for the face detector; of the skin-toned boxes it finds, those at
 * least twice as tall as wide (an open hand held up, fingers together) are hands.
 */
@Implements(HandDetect.class)
public class ShadowHandDetect {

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
        int[] boxes = p == null ? new int[0] : ShadowFaceDetect.skinBoxes(p, 40);
        int[] hands = new int[0];
        for (int i = 0; i < boxes.length; i += 4) {
            if (boxes[i + 3] >= 2 * boxes[i + 2]) {
                hands = java.util.Arrays.copyOf(hands, hands.length + 4);
                System.arraycopy(boxes, i, hands, hands.length - 4, 4);
            }
        }
        ShadowFaceDetect.putRects(resultHandle, hands);
    }
}
