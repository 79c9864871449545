package com.galnovio.graphlibray.jni;

import org.opencv.core.Mat;

/**
 * Base of the native wrappers. The libraries themselves are loaded by FilterManager.loadNativeLibs.
 */
public class JniBase {
    public JniBase() {
        super();
    }
    // A null Mat is ignored
    public static void releaseMat(Mat mat) {
        if (mat != null) {
            mat.c();
        }
    }
}
