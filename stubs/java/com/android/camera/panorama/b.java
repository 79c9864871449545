// Stand-in: the panorama code's "camera could not be opened" exception under its obfuscated name (thrown by g.a(Activity,int)).
package com.android.camera.panorama;

public class b extends Exception {
    public b(Throwable cause) {
        super("camera open failed", cause);
    }
}
