// Stand-in: OpenCV's Mat with its obfuscated members, a plain byte matrix on the JVM.
package org.opencv.core;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mat {
    private static long lastAddress = 0;
    // the native side finds a Mat by its address, as the JNI routines do with a pointer
    private static final Map<Long, WeakReference<Mat>> byAddress = new ConcurrentHashMap<>();

    public final long nativeObj;
    int rows;
    int cols;
    int type;
    byte[] data = new byte[0];

    public Mat() {
        synchronized (Mat.class) {
            nativeObj = ++lastAddress;
        }
        byAddress.put(nativeObj, new WeakReference<>(this));
    }

    // The Mat at a native address, or null when it is gone
    public static Mat at(long address) {
        WeakReference<Mat> ref = byAddress.get(address);
        return ref == null ? null : ref.get();
    }

    public Mat(int rows, int cols, int type) {
        this();
        create(rows, cols, type);
    }

    public Mat(e size, int type, d scalar) {
        this((int) size.b, (int) size.a, type);
    }

    final void create(int rows, int cols, int type) {
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        int length = rows * cols * channels();
        if (data.length != length) {
            data = new byte[length];
        }
    }

    final int channels() {
        return org.opencv.core.a.channels(type);
    }

    // cols
    public int a() {
        return cols;
    }

    // rows
    public int d() {
        return rows;
    }

    // height
    public int g() {
        return rows;
    }

    // width
    public int h() {
        return cols;
    }

    // empty
    public boolean b() {
        return data.length == 0;
    }

    // release
    public void c() {
        create(0, 0, type);
    }

    // size
    public e e() {
        return new e(cols, rows);
    }

    // getNativeObjAddr
    public long i() {
        return nativeObj;
    }

    // put(0, 0, bytes)
    public int a(byte[] bytes) {
        int length = Math.min(bytes.length, data.length);
        System.arraycopy(bytes, 0, data, 0, length);
        return length;
    }

    // get(0, 0, bytes)
    public int get(int row, int col, byte[] bytes) {
        int offset = (row * cols + col) * channels();
        int length = Math.max(0, Math.min(bytes.length, data.length - offset));
        System.arraycopy(data, offset, bytes, 0, length);
        return length;
    }

    // copyTo
    public void a(Mat dst) {
        if (dst == this) {
            return;
        }
        dst.create(rows, cols, type);
        System.arraycopy(data, 0, dst.data, 0, data.length);
    }
}
