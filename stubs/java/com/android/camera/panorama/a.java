// Stand-in: the panorama code's "camera disabled" exception under its obfuscated name (thrown by g.a(Activity,int)).
package com.android.camera.panorama;

public class a extends Exception {
    public a() {
        super("camera disabled");
    }
}
