// Stand-in: OpenCV's MatOfRect under its obfuscated name; with no native detector behind it, it holds no rectangles.
package org.opencv.core;

public class b extends Mat {
    // Address handed to the native detectors.
    public final long a_4 = nativeObj;

    public b() {
    }

    public c[] j() {
        return new c[0];
    }
}
