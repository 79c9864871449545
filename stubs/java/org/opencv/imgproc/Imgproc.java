// Stand-in: OpenCV's Imgproc with its obfuscated members (cvtColor, resize); it gives the result its size and type, with blank pixels.
package org.opencv.imgproc;

import org.opencv.core.Mat;
import org.opencv.core.e;

public class Imgproc {

    // cvtColor: NV21 to RGB/BGR (92, 93) drops the chroma rows, 11 (RGBA to gray) gives one
    // channel, other codes keep the source.
    public static void a(Mat src, Mat dst, int code) {
        if (code == 92 || code == 93) {
            new Mat(src.d() * 2 / 3, src.a(), org.opencv.core.a.c).a(dst);
        } else if (code == 11) {
            new Mat(src.d(), src.a(), org.opencv.core.a.a).a(dst);
        } else {
            src.a(dst);
        }
    }

    // resize (to one channel)
    public static void a(Mat src, Mat dst, e size) {
        new Mat((int) size.b, (int) size.a, org.opencv.core.a.a).a(dst);
    }
}
