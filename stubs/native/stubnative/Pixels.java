// Stand-in: the pixel work of the native libraries HvJni/opencv_java3 in plain Java, shared by the shadows here.
package stubnative;

import org.opencv.core.Mat;

/**
 * An image as the native side sees a Mat: width, height and one ARGB int per pixel (a four-channel
 * Mat holds RGBA bytes, a one-channel Mat gray or labels).
 */
final class Pixels {
    final int w;
    final int h;
    final int[] argb;

    Pixels(int w, int h) {
        this.w = w;
        this.h = h;
        this.argb = new int[w * h];
    }

    Pixels copy() {
        Pixels p = new Pixels(w, h);
        System.arraycopy(argb, 0, p.argb, 0, argb.length);
        return p;
    }

    /** The image of the Mat at the address; null when there is none. */
    static Pixels of(long address) {
        Mat mat = Mat.at(address);
        if (mat == null || mat.b()) {
            return null;
        }
        int w = mat.a();
        int h = mat.d();
        byte[] bytes = new byte[w * h * 4];
        int n = mat.get(0, 0, bytes) / (w * h);
        Pixels p = new Pixels(w, h);
        for (int i = 0; i < p.argb.length; i++) {
            int r = bytes[i * n] & 0xff;
            int g = n >= 3 ? bytes[i * n + 1] & 0xff : r;
            int b = n >= 3 ? bytes[i * n + 2] & 0xff : r;
            int a = n == 4 ? bytes[i * n + 3] & 0xff : 0xff;
            p.argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return p;
    }

    /** Writes the image into the Mat at the address as RGBA bytes, giving it this size. */
    void to(long address) {
        Mat mat = Mat.at(address);
        if (mat == null) {
            return;
        }
        byte[] bytes = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            bytes[i * 4] = (byte) (c >> 16);
            bytes[i * 4 + 1] = (byte) (c >> 8);
            bytes[i * 4 + 2] = (byte) c;
            bytes[i * 4 + 3] = (byte) (c >>> 24);
        }
        new Mat(h, w, org.opencv.core.a.d).a(mat);
        mat.a(bytes);
    }

    /** A one-channel Mat of bytes (labels); null when there is none or it is another size. */
    static byte[] labels(long address, int w, int h) {
        Mat mat = Mat.at(address);
        if (mat == null || mat.b() || mat.a() != w || mat.d() != h) {
            return null;
        }
        byte[] bytes = new byte[w * h];
        mat.get(0, 0, bytes);
        return bytes;
    }

    static void putLabels(long address, int w, int h, byte[] labels) {
        Mat mat = Mat.at(address);
        if (mat != null) {
            new Mat(h, w, org.opencv.core.a.a).a(mat);
            mat.a(labels);
        }
    }

    static int r(int c) { return (c >> 16) & 0xff; }
    static int g(int c) { return (c >> 8) & 0xff; }
    static int b(int c) { return c & 0xff; }

    static int rgb(int a, int r, int g, int b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** The common RGB skin rule: reddish, not gray, red above green and blue. */
    static boolean isSkin(int c) {
        int r = r(c), g = g(c), b = b(c);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    /** Mean of each pixel's square of side 2 * radius + 1 (a box blur), from an integral image. */
    Pixels blur(int radius) {
        long[][] sum = new long[3][(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int[] v = {r(c), g(c), b(c)};
                for (int k = 0; k < 3; k++) {
                    int i = (y + 1) * (w + 1) + x + 1;
                    sum[k][i] = v[k] + sum[k][i - 1] + sum[k][i - w - 1] - sum[k][i - w - 2];
                }
            }
        }
        Pixels out = new Pixels(w, h);
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
                int n = (y1 - y0) * (x1 - x0);
                int[] m = new int[3];
                for (int k = 0; k < 3; k++) {
                    long s = sum[k][y1 * (w + 1) + x1] - sum[k][y0 * (w + 1) + x1] - sum[k][y1 * (w + 1) + x0] + sum[k][y0 * (w + 1) + x0];
                    m[k] = (int) (s / n);
                }
                out.argb[y * w + x] = rgb(argb[y * w + x] >>> 24, m[0], m[1], m[2]);
            }
        }
        return out;
    }

    /** Mixes a toward b by t (0..1) where the mask holds. */
    static int mix(int a, int b, float t) {
        return rgb(a >>> 24, (int) (r(a) + (r(b) - r(a)) * t), (int) (g(a) + (g(b) - g(a)) * t), (int) (b(a) + (b(b) - b(a)) * t));
    }

    /** Smooths and whitens the skin: levels 0..100. */
    Pixels beautify(int smooth, int whiten) {
        Pixels out = copy();
        Pixels blurred = smooth > 0 ? blur(Math.max(1, Math.min(w, h) * smooth / 1000)) : null;
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            if (!isSkin(c)) {
                continue;
            }
            if (blurred != null) {
                c = mix(c, blurred.argb[i], Math.min(1f, smooth / 100f));
            }
            if (whiten > 0) {
                c = mix(c, 0xffffffff & (c | 0x00ffffff), whiten / 200f);
            }
            out.argb[i] = c;
        }
        return out;
    }

    /** Applies a 4x5 colour matrix to every pixel, in place. */
    void colorMatrix(float[] m) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = r(c), g = g(c), b = b(c), a = c >>> 24;
            argb[i] = rgb(a, Math.round(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]),
                    Math.round(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]),
                    Math.round(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]));
        }
    }

    /** Magnifies the disc of radius r around (cx, cy) by strength 0..1. */
    Pixels bulge(int cx, int cy, int r, float strength) {
        Pixels out = copy();
        for (int y = Math.max(0, cy - r); y < Math.min(h, cy + r); y++) {
            for (int x = Math.max(0, cx - r); x < Math.min(w, cx + r); x++) {
                float dx = x - cx, dy = y - cy;
                float d2 = (dx * dx + dy * dy) / ((float) r * r);
                if (d2 < 1) {
                    float k = 1 - strength * (1 - d2);
                    out.argb[y * w + x] = at(cx + dx * k, cy + dy * k);
                }
            }
        }
        return out;
    }

    /** Pushes the pixels around (sx, sy) toward (ex, ey) within radius r (a liquify stroke). */
    Pixels push(int sx, int sy, int ex, int ey, int r) {
        Pixels out = copy();
        for (int y = Math.max(0, sy - r); y < Math.min(h, sy + r); y++) {
            for (int x = Math.max(0, sx - r); x < Math.min(w, sx + r); x++) {
                float dx = x - sx, dy = y - sy;
                float d2 = (dx * dx + dy * dy) / ((float) r * r);
                if (d2 < 1) {
                    float k = (1 - d2) * (1 - d2);
                    out.argb[y * w + x] = at(x - (ex - sx) * k, y - (ey - sy) * k);
                }
            }
        }
        return out;
    }

    int at(float x, float y) {
        int ix = Math.max(0, Math.min(w - 1, Math.round(x)));
        int iy = Math.max(0, Math.min(h - 1, Math.round(y)));
        return argb[iy * w + ix];
    }
}
