// Stand-in: OpenCV's Utils (bitmap <-> Mat) in plain Java; a Mat made from a bitmap holds its RGBA bytes.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * Copies Android ARGB pixels into a four-channel RGBA Mat and back. Both alpha flags are ignored
 * here, unlike OpenCV. matToBitmap copies only the overlapping area, where OpenCV throws on a size
 * mismatch.
 */
public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] bytes = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            bytes[i * 4] = (byte) (p >> 16);
            bytes[i * 4 + 1] = (byte) (p >> 8);
            bytes[i * 4 + 2] = (byte) p;
            bytes[i * 4 + 3] = (byte) (p >>> 24);
        }
        new Mat(h, w, org.opencv.core.a.d).a(mat);
        mat.a(bytes);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    // One channel is gray, three RGB, four RGBA
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = Math.min(mat.a(), bmp.getWidth());
        int h = Math.min(mat.d(), bmp.getHeight());
        byte[] bytes = new byte[mat.a() * mat.d() * 4];
        int length = mat.get(0, 0, bytes);
        int n = length / Math.max(1, mat.a() * mat.d());
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = (y * mat.a() + x) * n;
                int r = bytes[o] & 0xff;
                int g = n >= 3 ? bytes[o + 1] & 0xff : r;
                int b = n >= 3 ? bytes[o + 2] & 0xff : r;
                int alpha = n == 4 ? bytes[o + 3] & 0xff : 0xff;
                pixels[y * w + x] = (alpha << 24) | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
