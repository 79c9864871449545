// Stand-in: the native mosaic frame processor under its obfuscated name (the mosaic library is not here): it takes the camera's preview frames into buffers of the size it is made with (the camera the holder c opened hands them), and each frame the renderer draws while recording goes into the mosaic where it continues the one before: the sideways shift (as the sweep turns one way) that best matches the two frames' brightness adds that many of the new frame's columns on the right. Its mosaic is NV21 of that width and the preview height, with the width and height in an 8-byte big-endian trailer.
package com.android.camera.panorama;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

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
    private byte[] mosaic;
    // the camera's last frame, and the one after which the next goes
    private byte[] latest;
    private byte[] previous;
    // the mosaic's parts, left to right: the first frame, then the new columns of each later one
    private final List<byte[]> strips = new ArrayList<>();
    private int mosaicWidth;

    public d(int width, int height, int bufferSize) {
        this.width = width;
        this.height = height;
        this.bufferSize = bufferSize;
    }

    /** Initialise: the camera's preview frames come into two buffers. */
    public synchronized void a() {
        initialized = true;
        c();
        Camera camera = c.a().camera();
        if (camera != null) {
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera cam) {
                    synchronized (d.this) {
                        latest = java.util.Arrays.copyOf(data, width * height * 3 / 2);
                    }
                    cam.addCallbackBuffer(data);
                }
            });
        }
    }

    /** Release. */
    public synchronized void b() {
        initialized = false;
        c();
    }

    /** Reset for a new sweep. */
    public synchronized void c() {
        mosaic = null;
        previous = null;
        strips.clear();
        mosaicWidth = 0;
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
            lay(latest);
            current = listener;
        }
        if (current != null) {
            current.a(false);
        }
    }

    private void lay(byte[] frame) {
        if (frame == null || frame == previous) {
            return;
        }
        int count = previous == null ? width : shift(previous, frame);
        if (count > 0) {
            // the frame's right-hand columns, as NV21 of their own width
            byte[] strip = new byte[count * height * 3 / 2];
            for (int row = 0; row < height * 3 / 2; row++) {
                System.arraycopy(frame, row * width + width - count, strip, row * count, count);
            }
            strips.add(strip);
            mosaicWidth += count;
        }
        previous = frame;
    }

    /** The even shift, up to a quarter of the width, by which next best continues last (mean brightness difference, every fourth pixel). */
    private int shift(byte[] last, byte[] next) {
        int best = 0;
        long bestDiff = Long.MAX_VALUE;
        for (int s = 0; s <= width / 4; s += 2) {
            long diff = 0;
            int n = 0;
            for (int y = 0; y < height; y += 4) {
                for (int x = 0; x + s < width; x += 4) {
                    diff += Math.abs((last[y * width + x + s] & 0xff) - (next[y * width + x] & 0xff));
                    n++;
                }
            }
            if (diff * 1000 / n < bestDiff) {
                bestDiff = diff * 1000 / n;
                best = s;
            }
        }
        return best;
    }

    /** Makes the mosaic: 0 done, -1 nothing recorded, -2 released. */
    public synchronized int b(boolean highRes) {
        if (!initialized) {
            return -2;
        }
        if (strips.isEmpty()) {
            return -1;
        }
        int size = mosaicWidth * height * 3 / 2;
        mosaic = new byte[size + 8];
        int at = 0;
        for (byte[] strip : strips) {
            int count = strip.length / (height * 3 / 2);
            for (int row = 0; row < height * 3 / 2; row++) {
                System.arraycopy(strip, row * count, mosaic, row * mosaicWidth + at, count);
            }
            at += count;
        }
        putInt(mosaic, size, mosaicWidth);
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
