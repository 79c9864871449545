// Stand-in: OpenCV's CascadeClassifier with its obfuscated members; with no native detector it loads no cascade and finds nothing.
package org.opencv.objdetect;

import org.opencv.core.Mat;
import org.opencv.core.b;
import org.opencv.core.e;

public class CascadeClassifier {

    public CascadeClassifier(String filename) {
    }

    // empty
    public boolean a() {
        return true;
    }

    // detectMultiScale(image, objects, minSize, maxSize)
    public void a(Mat image, b objects, e minSize, e maxSize) {
    }
}
