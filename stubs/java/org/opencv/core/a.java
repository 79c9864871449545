// Stand-in: OpenCV's CvType under its obfuscated name; only the element types the code names.
package org.opencv.core;

public final class a {
    // 8-bit, one channel
    public static final int a = 0;
    // 8-bit, three channels
    public static final int c = 16;
    // 8-bit, four channels
    public static final int d = 24;

    static int channels(int type) {
        return (type >> 3) + 1;
    }
}
