// Stand-in: OpenCV's Imgproc with its obfuscated members (cvtColor, resize); NV21 to RGB/BGR and resize work on the pixels, other conversions give the result its size and type only.
package org.opencv.imgproc;

import org.opencv.core.Mat;
import org.opencv.core.e;

public class Imgproc {

    // cvtColor: NV21 to RGB/BGR (92, 93) converts the pixels, 11 (RGBA to gray) gives one blank
    // channel, other codes keep the source.
    public static void a(Mat src, Mat dst, int code) {
        if (code == 92 || code == 93) {
            int w = src.a();
            int h = src.d() * 2 / 3;
            byte[] yuv = new byte[w * src.d()];
            src.get(0, 0, yuv);
            byte[] out = new byte[w * h * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int l = yuv[y * w + x] & 0xff;
                    int uv = w * h + (y / 2) * w + (x & ~1);
                    int v = (yuv[uv] & 0xff) - 128;
                    int u = (yuv[uv + 1] & 0xff) - 128;
                    int[] rgb = {l + (int) (1.402f * v), l - (int) (0.344f * u + 0.714f * v), l + (int) (1.772f * u)};
                    for (int k = 0; k < 3; k++) {
                        out[(y * w + x) * 3 + (code == 92 ? k : 2 - k)] = (byte) Math.max(0, Math.min(255, rgb[k]));
                    }
                }
            }
            new Mat(h, w, org.opencv.core.a.c).a(dst);
            dst.a(out);
        } else if (code == 11) {
            new Mat(src.d(), src.a(), org.opencv.core.a.a).a(dst);
        } else {
            src.a(dst);
        }
    }

    // resize, nearest pixel, keeping the channels
    public static void a(Mat src, Mat dst, e size) {
        int w = (int) size.a;
        int h = (int) size.b;
        int n = src.b() ? 1 : src.get(0, 0, new byte[src.a() * src.d() * 4]) / (src.a() * src.d());
        byte[] in = new byte[src.a() * src.d() * n];
        src.get(0, 0, in);
        byte[] out = new byte[w * h * n];
        for (int y = 0; y < h && src.d() > 0; y++) {
            for (int x = 0; x < w; x++) {
                System.arraycopy(in, ((y * src.d() / h) * src.a() + x * src.a() / w) * n, out, (y * w + x) * n, n);
            }
        }
        new Mat(h, w, n == 3 ? org.opencv.core.a.c : n == 4 ? org.opencv.core.a.d : org.opencv.core.a.a).a(dst);
        dst.a(out);
    }
}
