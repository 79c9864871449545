// Stand-in: the mosaic preview view (a GL renderer over the native mosaic, not here); a plain SurfaceView whose events run on the main thread and whose renderer e comes up on onResume.
package com.android.camera.panorama;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MosaicRendererSurfaceView extends SurfaceView {
    private final e renderer = new e();
    private final float[] transform = new float[16];
    private boolean warping;
    private boolean ready;
    private boolean previewLocked;

    public MosaicRendererSurfaceView(Context context) {
        super(context);
    }

    public MosaicRendererSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public e e() {
        return renderer;
    }

    /** Warp the preview into the mosaic (true while recording). */
    public void a(boolean warping) {
        this.warping = warping;
    }

    /** The camera texture's transform for the next draw. */
    public void a(float[] matrix) {
        System.arraycopy(matrix, 0, transform, 0, Math.min(matrix.length, transform.length));
    }

    /** Lock the preview-ready flag. */
    public void a() {
        previewLocked = true;
    }

    /** Unlock the preview-ready flag. */
    public void b() {
        previewLocked = false;
    }

    /** The frame is ready to draw. */
    public void c() {
        ready = true;
    }

    /** Wait until the preview frame is drawn: nothing is drawn here, so it is at once. */
    public void d() {
        ready = false;
    }

    public void queueEvent(Runnable r) {
        post(r);
    }

    public void requestRender() {
        invalidate();
    }

    public void onPause() {
        ready = false;
    }

    public void onResume() {
        post(new Runnable() {
            public void run() {
                renderer.b();
            }
        });
    }
}
