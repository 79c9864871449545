// Stand-in: OpenCV's Core with its obfuscated members (transpose, flip, sumElems) in plain Java.
package org.opencv.core;

/**
 * Transposes, flips and sums byte Mats in plain Java, moving every channel of each pixel together,
 * as OpenCV's transpose, flip and sumElems do.
 */
public class Core {

    // transpose
    public static void a(Mat src, Mat dst) {
        int n = src.channels();
        byte[] out = new byte[src.data.length];
        for (int y = 0; y < src.rows; y++) {
            for (int x = 0; x < src.cols; x++) {
                System.arraycopy(src.data, (y * src.cols + x) * n, out, (x * src.rows + y) * n, n);
            }
        }
        int rows = src.rows;
        int cols = src.cols;
        dst.create(cols, rows, src.type);
        dst.data = out;
    }

    // flip: 0 around the x axis, positive around the y axis, negative both
    public static void a(Mat src, Mat dst, int flipCode) {
        int n = src.channels();
        byte[] out = new byte[src.data.length];
        for (int y = 0; y < src.rows; y++) {
            for (int x = 0; x < src.cols; x++) {
                int ty = flipCode <= 0 ? src.rows - 1 - y : y;
                int tx = flipCode != 0 ? src.cols - 1 - x : x;
                System.arraycopy(src.data, (y * src.cols + x) * n, out, (ty * src.cols + tx) * n, n);
            }
        }
        dst.create(src.rows, src.cols, src.type);
        dst.data = out;
    }

    // sumElems
    public static d a(Mat src) {
        d sum = new d();
        int n = src.channels();
        for (int i = 0; i < src.data.length; i++) {
            if (i % n < 4) {
                sum.a[i % n] += src.data[i] & 0xff;
            }
        }
        return sum;
    }
}
