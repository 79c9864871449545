package com.torrodor.camera.dock;

import android.util.DisplayMetrics;

/**
 * Holds the preview size, rotation and frame size ratio derived from the
 * display metrics.
 */
public final class PreviewConfig {

    private int width;
    private int height;
    private int horizontalPad;
    private int verticalPad;
    private int rotation = 0;
    private float ratio = 0f;

    public PreviewConfig() { /* fields set via setters */ }

    /**
     * The 4:3 size is fitted to the shorter display side. A 1280x720 landscape display gives
     * height 720 and width (int)(720*640/480.0) = 960.
     */
    public PreviewConfig(DisplayMetrics metrics, int rotation) {
        if (metrics.widthPixels > metrics.heightPixels) {
            height = metrics.heightPixels;
            width = (int) (height * 640 / 480.0F);
        } else {
            width = metrics.widthPixels;
            height = (int) (width * 640 / 480.0F);
        }
        // Integer division. For 960x720, the pads are 106 and 144.
        horizontalPad = width / 9;
        verticalPad = height / 5;
        this.rotation = rotation;
        // FocusRects adds this to each rect's fixed ratio offset, so it scales every frame size.
        ratio = 0.15f;
    }

    /** Uses the longer display side as width and the shorter one as height,
     *  without scaling to the 4:3 camera aspect. */
    public PreviewConfig(DisplayMetrics metrics, int rotation, byte unused) {
        if (metrics.heightPixels > metrics.widthPixels) {
            height = metrics.widthPixels;
            width = metrics.heightPixels;
        } else {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        horizontalPad = width / 9;
        verticalPad = height / 5;
        this.rotation = rotation;
        // Frame sizes then come only from the fixed offsets in FocusRects, the manufacturer bump
        // and the stored preference.
        ratio = 0f;
    }

    public int getWidth()  { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getRotation() { return rotation; }
    public void setRotation(int rotation) { this.rotation = rotation; }
    public float getRatio() { return ratio; }
    public void setRatio(float ratio) { this.ratio = ratio; }
}
