// Stand-in: the native mosaic frame processor under its obfuscated name (the mosaic library is not here): it counts the frames handed to it, and its mosaic is a plain grey NV21 frame of the preview size with the width and height in an 8-byte big-endian trailer.
package com.android.camera.panorama;

public class d {
    /** Told after each frame; true would mean the mosaic is full. */
    public interface a {
        void a(boolean finished);
    }

    private final int width;
    private final int height;
    private final int bufferSize;
    private a listener;
    private boolean initialized;
    private int frames;
    private byte[] mosaic;

    public d(int width, int height, int bufferSize) {
        this.width = width;
        this.height = height;
        this.bufferSize = bufferSize;
    }

    /** Initialise. */
    public synchronized void a() {
        initialized = true;
        frames = 0;
        mosaic = null;
    }

    /** Release. */
    public synchronized void b() {
        initialized = false;
        frames = 0;
        mosaic = null;
    }

    /** Reset for a new sweep. */
    public synchronized void c() {
        frames = 0;
        mosaic = null;
    }

    public synchronized void a(a listener) {
        this.listener = listener;
    }

    /** Takes the frame the renderer just drew. */
    public void e() {
        a current;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            frames++;
            current = listener;
        }
        if (current != null) {
            current.a(false);
        }
    }

    /** Makes the mosaic: 0 done, -1 nothing recorded, -2 released. */
    public synchronized int b(boolean highRes) {
        if (!initialized) {
            return -2;
        }
        if (frames == 0) {
            return -1;
        }
        int size = width * height * 3 / 2;
        mosaic = new byte[size + 8];
        java.util.Arrays.fill(mosaic, 0, size, (byte) 0x80);
        putInt(mosaic, size, width);
        putInt(mosaic, size + 4, height);
        return 0;
    }

    public synchronized byte[] d() {
        return mosaic;
    }

    private static void putInt(byte[] out, int at, int value) {
        out[at] = (byte) (value >>> 24);
        out[at + 1] = (byte) (value >>> 16);
        out[at + 2] = (byte) (value >>> 8);
        out[at + 3] = (byte) value;
    }
}
