// Stand-in: the mosaic renderer of MosaicRendererSurfaceView under its obfuscated name (no GL here): it hands its listener a texture name when the surface comes up and then tells it the surface is ready.
package com.android.camera.panorama;

public class e {
    /** a(int) the camera texture's name, a() the surface is ready for the preview. */
    public interface a {
        void a(int textureName);

        void a();
    }

    private a listener;
    private int textureName = 1;

    public void a(a listener) {
        this.listener = listener;
    }

    void b() {
        if (listener != null) {
            listener.a(textureName);
            listener.a();
        }
    }
}
