// Stand-in: the HvJni cut-out routines behind GrabCut's native methods, in plain Java on the pixels.
package stubnative;

import com.galnovio.graphlibray.jni.GrabCut;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The mask Mat holds one label a pixel as OpenCV's grabcut does (0 background, 1 foreground, 2 and
 * 3 probably so); the mask bitmap the views draw shows the foreground tinted green over the photo and
 * the background clear, with the user's strokes on it: opaque green keeps, opaque blue removes.
 * A cut sorts every pixel that no stroke fixed by the colours of the two sides (a colour histogram
 * of each, the background side taking the picture's border too) and keeps the foreground joined to
 * a kept stroke.
 */
@Implements(GrabCut.class)
public class ShadowGrabCut {
    private static final int TINT = 0x8000ff00;
    private Pixels source;

    private static boolean isForeground(int c) {
        return (c >>> 24) > 0 && Pixels.g(c) > Pixels.b(c);
    }

    private static int stroke(int c) {
        if ((c >>> 24) < 200) {
            return -1;
        }
        int r = Pixels.r(c), g = Pixels.g(c), b = Pixels.b(c);
        return g > 200 && r < 100 && b < 100 ? 1 : b > 200 && r < 100 && g < 100 ? 0 : -1;
    }

    @Implementation
    protected void hvGrabCutInit(long srcAddr) {
        source = Pixels.of(srcAddr);
    }

    // From the mask bitmap (mode 2), or all probably background
    @Implementation
    protected void hvGrabCutInitMask(long srcAddr, long maskAddr, int mode) {
        Pixels p = srcAddr == -1 ? null : Pixels.of(srcAddr);
        if (p == null && source == null) {
            return;
        }
        int w = p != null ? p.w : source.w, h = p != null ? p.h : source.h;
        byte[] labels = new byte[w * h];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (byte) (p != null && isForeground(p.argb[i]) ? 3 : 2);
        }
        Pixels.putLabels(maskAddr, w, h, labels);
    }

    // The strokes on the mask bitmap become fixed labels; false when there is no stroke
    @Implementation
    protected boolean hvGenMask(long srcAddr, long maskAddr, int mode) {
        Pixels p = Pixels.of(srcAddr);
        if (p == null) {
            return false;
        }
        byte[] old = Pixels.labels(maskAddr, p.w, p.h);
        byte[] labels = new byte[p.w * p.h];
        boolean stroked = false;
        for (int i = 0; i < labels.length; i++) {
            int s = stroke(p.argb[i]);
            stroked |= s >= 0;
            labels[i] = (byte) (s >= 0 ? s : old != null && old[i] < 2 ? old[i] : isForeground(p.argb[i]) ? 3 : 2);
        }
        Pixels.putLabels(maskAddr, p.w, p.h, labels);
        return stroked;
    }

    // Sorts the probable pixels, writes the labels back and shows them in the mask bitmap
    @Implementation
    protected void hvGrabCut(long srcAddr, long maskAddr) {
        Pixels p = Pixels.of(srcAddr);
        if (p == null || source == null) {
            return;
        }
        int w = p.w, h = p.h;
        byte[] labels = Pixels.labels(maskAddr, w, h);
        if (labels == null) {
            return;
        }
        int[] colour = new int[w * h];
        boolean sure = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                colour[y * w + x] = source.at(x * (float) source.w / w, y * (float) source.h / h);
                sure |= labels[y * w + x] == 1;
            }
        }
        int[] fg = new int[4096], bg = new int[4096];
        int nf = 0, nb = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int bin = bin(colour[i]);
                if (labels[i] == 1 || (!sure && labels[i] == 3)) {
                    fg[bin]++;
                    nf++;
                } else if (labels[i] == 0 || (labels[i] == 2 && (x == 0 || y == 0 || x == w - 1 || y == h - 1))) {
                    bg[bin]++;
                    nb++;
                }
            }
        }
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] >= 2) {
                int bin = bin(colour[i]);
                labels[i] = (byte) ((fg[bin] + 1f) / (nf + 4096f) > (bg[bin] + 1f) / (nb + 4096f) ? 3 : 2);
            }
        }
        if (sure) {
            keepJoined(labels, w, h);
        }
        Pixels.putLabels(maskAddr, w, h, labels);
        for (int i = 0; i < labels.length; i++) {
            p.argb[i] = labels[i] == 1 || labels[i] == 3 ? TINT : 0;
        }
        p.to(srcAddr);
    }

    private static int bin(int c) {
        return (Pixels.r(c) >> 4) << 8 | (Pixels.g(c) >> 4) << 4 | Pixels.b(c) >> 4;
    }

    // Probable foreground not joined to a fixed foreground pixel turns background
    private static void keepJoined(byte[] labels, int w, int h) {
        boolean[] seen = new boolean[labels.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == 1) {
                seen[i] = true;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % w, y = i / w;
            int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int j : next) {
                if (j >= 0 && !seen[j] && labels[j] == 3) {
                    seen[j] = true;
                    queue.add(j);
                }
            }
        }
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == 3 && !seen[i]) {
                labels[i] = 2;
            }
        }
    }

    // The inside of the closed curve (drawn 5 px in from the curve bitmap's edge) becomes the foreground
    @Implementation
    protected void hvUpdateByCurve(long srcAddr, long curveAddr, int mode) {
        Pixels p = Pixels.of(srcAddr);
        Pixels curve = Pixels.of(curveAddr);
        if (p == null || curve == null) {
            return;
        }
        boolean[] outside = new boolean[curve.argb.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        outside[0] = true;
        queue.add(0);
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % curve.w, y = i / curve.w;
            int[] next = {x > 0 ? i - 1 : -1, x < curve.w - 1 ? i + 1 : -1, y > 0 ? i - curve.w : -1, y < curve.h - 1 ? i + curve.w : -1};
            for (int j : next) {
                if (j >= 0 && !outside[j] && (curve.argb[j] >>> 24) == 0) {
                    outside[j] = true;
                    queue.add(j);
                }
            }
        }
        for (int y = 0; y < p.h; y++) {
            for (int x = 0; x < p.w; x++) {
                int j = Math.min(curve.h - 1, y + 5) * curve.w + Math.min(curve.w - 1, x + 5);
                p.argb[y * p.w + x] = outside[j] ? 0 : TINT;
            }
        }
        p.to(srcAddr);
    }

    // The edge of the foreground as a black and white dashed line
    @Implementation
    protected void hvGenDash(long srcAddr, long dstAddr) {
        Pixels p = Pixels.of(srcAddr);
        if (p == null) {
            return;
        }
        Pixels out = new Pixels(p.w, p.h);
        for (int y = 0; y < p.h; y++) {
            for (int x = 0; x < p.w; x++) {
                if (isForeground(p.argb[y * p.w + x]) && (x == 0 || y == 0 || x == p.w - 1 || y == p.h - 1
                        || !isForeground(p.argb[y * p.w + x - 1]) || !isForeground(p.argb[y * p.w + x + 1])
                        || !isForeground(p.argb[(y - 1) * p.w + x]) || !isForeground(p.argb[(y + 1) * p.w + x]))) {
                    out.argb[y * p.w + x] = ((x + y) / 4) % 2 == 0 ? 0xffffffff : 0xff000000;
                }
            }
        }
        out.to(dstAddr);
    }

    // The photo's foreground on a clear background, cut to its bounds
    @Implementation
    protected void hvMatting(long srcAddr, long maskAddr, long dstAddr, int width, int height, String imagePath, int rotation) {
        Pixels p = Pixels.of(srcAddr);
        Pixels mask = Pixels.of(maskAddr);
        if (p == null || mask == null) {
            return;
        }
        int left = p.w, top = p.h, right = -1, bottom = -1;
        boolean[] keep = new boolean[p.argb.length];
        for (int y = 0; y < p.h; y++) {
            for (int x = 0; x < p.w; x++) {
                if (isForeground(mask.at(x * (float) mask.w / p.w, y * (float) mask.h / p.h))) {
                    keep[y * p.w + x] = true;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return;
        }
        Pixels out = new Pixels(right - left + 1, bottom - top + 1);
        for (int y = 0; y < out.h; y++) {
            for (int x = 0; x < out.w; x++) {
                int i = (y + top) * p.w + x + left;
                out.argb[y * out.w + x] = keep[i] ? p.argb[i] : 0;
            }
        }
        out.to(dstAddr);
    }

    @Implementation
    protected void hvRelease() {
        source = null;
    }
}
