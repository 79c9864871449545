// Stand-in: OpenCV's Scalar under its obfuscated name; a holds the four values.
package org.opencv.core;

public class d {
    public double[] a = new double[4];

    public d() {
    }
}
