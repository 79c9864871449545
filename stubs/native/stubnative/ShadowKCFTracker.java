// Stand-in: the HvTracker KCF tracker behind KCFTracker's native methods, in plain Java: template match near the last box.
package stubnative;

import com.galnovio.tracker.KCFTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * init keeps the gray patch under the box; update searches a window of half the box size around
 * the last place for the position with the least mean difference, and fails when even that
 * differs by more than a quarter of the range.
 */
@Implements(KCFTracker.class)
public class ShadowKCFTracker {
    private static final AtomicLong last = new AtomicLong();
    private static final Map<Long, int[][]> templates = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> places = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreateObject() {
        return last.incrementAndGet();
    }

    @Implementation
    protected static void nativeDestroyObject(long thiz) {
        templates.remove(thiz);
        places.remove(thiz);
    }

    private static int gray(int c) {
        return (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
    }

    @Implementation
    protected static void nativeInit(long thiz, long im, long rect, boolean hogcolor) {
        Pixels p = Pixels.of(im);
        float[] r = ShadowRectF.of(rect);
        int x = Math.round(r[0]), y = Math.round(r[1]), w = Math.round(r[2]), h = Math.round(r[3]);
        if (p == null || w <= 0 || h <= 0) {
            return;
        }
        int[][] t = new int[h][w];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                t[j][i] = gray(p.argb[Math.min(p.h - 1, Math.max(0, y + j)) * p.w + Math.min(p.w - 1, Math.max(0, x + i))]);
            }
        }
        templates.put(thiz, t);
        places.put(thiz, new int[]{x, y});
    }

    @Implementation
    protected static boolean nativeUpdate(long thiz, long im, long rect) {
        Pixels p = Pixels.of(im);
        int[][] t = templates.get(thiz);
        int[] at = places.get(thiz);
        if (p == null || t == null) {
            return false;
        }
        int h = t.length, w = t[0].length;
        long best = Long.MAX_VALUE;
        int bx = at[0], by = at[1];
        for (int y = Math.max(0, at[1] - h / 2); y <= Math.min(p.h - h, at[1] + h / 2); y++) {
            for (int x = Math.max(0, at[0] - w / 2); x <= Math.min(p.w - w, at[0] + w / 2); x++) {
                long sum = 0;
                for (int j = 0; j < h && sum < best; j++) {
                    for (int i = 0; i < w; i++) {
                        sum += Math.abs(gray(p.argb[(y + j) * p.w + x + i]) - t[j][i]);
                    }
                }
                if (sum < best) {
                    best = sum;
                    bx = x;
                    by = y;
                }
            }
        }
        if (best == Long.MAX_VALUE || best / (w * h) > 64) {
            return false;
        }
        at[0] = bx;
        at[1] = by;
        float[] r = ShadowRectF.of(rect);
        r[0] = bx;
        r[1] = by;
        r[2] = w;
        r[3] = h;
        return true;
    }
}
