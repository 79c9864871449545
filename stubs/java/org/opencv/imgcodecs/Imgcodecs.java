// Stand-in: OpenCV's Imgcodecs; with no codec on the JVM, nothing is written or read.
package org.opencv.imgcodecs;

import org.opencv.core.Mat;

public class Imgcodecs {

    public static boolean imwrite(String filename, Mat img) {
        return false;
    }

    // An empty Mat: nothing is read
    public static Mat imread(String filename, int flags) {
        return new Mat();
    }
}
