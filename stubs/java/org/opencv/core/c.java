// Stand-in: OpenCV's Rect under its obfuscated name (a x, b y, c width, d height).
package org.opencv.core;

public class c {
    public int a;
    public int b;
    public int c;
    public int d;

    public c() {
    }

    public c(int x, int y, int width, int height) {
        this.a = x;
        this.b = y;
        this.c = width;
        this.d = height;
    }
}
