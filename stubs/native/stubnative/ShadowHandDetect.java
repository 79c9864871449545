// Stand-in: the HvObjDetect hand detector behind HandDetect's native methods; no plain rule tells a hand from a face, so it finds none.
package stubnative;

import com.galnovio.objectdetect.HandDetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
        ShadowFaceDetect.putRects(resultHandle, new int[0]);
    }
}
