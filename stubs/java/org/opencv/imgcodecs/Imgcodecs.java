// Stand-in: OpenCV's Imgcodecs; with no codec on the JVM, nothing is written.
package org.opencv.imgcodecs;

import org.opencv.core.Mat;

public class Imgcodecs {

    public static boolean imwrite(String filename, Mat img) {
        return false;
    }
}
