// Stand-in: OpenCV's Size under its obfuscated name (a width, b height).
package org.opencv.core;

public class e {
    public double a;
    public double b;

    public e() {
    }

    public e(double width, double height) {
        this.a = width;
        this.b = height;
    }
}
