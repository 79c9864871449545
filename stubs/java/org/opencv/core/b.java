// Stand-in: OpenCV's MatOfRect under its obfuscated name; one row of four ints (x, y, width, height) per rectangle.
package org.opencv.core;

public class b extends Mat {
    // Address handed to the native detectors.
    public final long a_4 = nativeObj;

    public b() {
    }

    // toArray
    public c[] j() {
        java.nio.IntBuffer ints = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.nativeOrder()).asIntBuffer();
        c[] rects = new c[data.length / 16];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new c(ints.get(), ints.get(), ints.get(), ints.get());
        }
        return rects;
    }
}
