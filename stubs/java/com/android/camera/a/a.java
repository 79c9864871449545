// Stand-in: the camera library's Size under its obfuscated name (a() width, b() height).
package com.android.camera.a;

public class a {
    private final int width;
    private final int height;

    public a(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }
}
