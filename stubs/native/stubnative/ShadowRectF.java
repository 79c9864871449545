// Stand-in: the HvTracker rectangle behind the tracker's RectF native methods, four floats per handle.
package stubnative;

import com.galnovio.tracker.RectF;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each handle from nativeCreateObject gets four floats (x, y, width, height) in a static map,
 * shared by every test in the process; of() creates zeros for any unknown handle.
 */
@Implements(RectF.class)
public class ShadowRectF {
    private static final AtomicLong last = new AtomicLong();
    // x, y, width, height by handle
    static final Map<Long, float[]> rects = new ConcurrentHashMap<>();

    static float[] of(long handle) {
        return rects.computeIfAbsent(handle, h -> new float[4]);
    }

    @Implementation
    protected static long nativeCreateObject() {
        long handle = last.incrementAndGet();
        of(handle);
        return handle;
    }

    @Implementation
    protected static float nativeGetX(long thiz) {
        return of(thiz)[0];
    }

    @Implementation
    protected static float nativeGetY(long thiz) {
        return of(thiz)[1];
    }

    @Implementation
    protected static float nativeGetWidth(long thiz) {
        return of(thiz)[2];
    }

    @Implementation
    protected static float nativeGetHeight(long thiz) {
        return of(thiz)[3];
    }

    @Implementation
    protected static float nativeSetX(long thiz, float value) {
        return of(thiz)[0] = value;
    }

    @Implementation
    protected static float nativeSetY(long thiz, float value) {
        return of(thiz)[1] = value;
    }

    @Implementation
    protected static float nativeSetWidth(long thiz, float value) {
        return of(thiz)[2] = value;
    }

    @Implementation
    protected static float nativeSetHeight(long thiz, float value) {
        return of(thiz)[3] = value;
    }
}
