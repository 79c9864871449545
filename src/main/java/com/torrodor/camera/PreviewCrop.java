/*
 * Computes the largest rectangle of a chosen aspect ratio that fits a view of fixed size, and the
 * offsets that centre it in that view. setAspectRatio fills width, height and both offsets, and
 * the getters return 0 until it has been called.
 */
package com.torrodor.camera;

import android.text.TextUtils;

public final class PreviewCrop {
    private int width;

    private int height;

    private int offsetX;

    private int offsetY;

    private int viewWidth;

    private int viewHeight;

    public PreviewCrop(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Null, empty and unrecognised ratios are treated as 4:3, read as width to height. Width
     * starts as the full view width and height follows from the ratio. If that is taller than the
     * view, height becomes the view height and width follows from it: 4:3 in 1920x1080 gives
     * 1920/4*3 = 1440 > 1080, so width = 1080/3*4 = 1440.
     */
    public void setAspectRatio(String ratio) {

        if (TextUtils.isEmpty(ratio)) ratio = "4:3";

        if (ratio.equals("4:3")) width = viewWidth;
        else if (ratio.equals("16:9")) width = viewWidth;
        else if (ratio.equals("3:2")) width = viewWidth;
        else if (ratio.equals("1:1")) {
            // 1:1 uses the shorter view side for both sides and is centred by computeOffsets.
            height = Math.min(viewWidth, viewHeight);
            width = height;
            computeOffsets();
            return;
        } else width = viewWidth;

        if (ratio.equals("16:9")) {
            // Division comes before multiplication, so each step rounds down: width 1080 gives
            // 1080/16 = 67, times 9 = 603 rather than 607.
            height = width / 16 * 9;
            if (height > viewHeight) {
                width = viewHeight / 9 * 16;
                height = viewHeight;
            }

            computeOffsets();
            return;
        }
        if (ratio.equals("3:2")) {
            height = width / 3 * 2;
            if (height > viewHeight) {
                width = viewHeight / 2 * 3;
                height = viewHeight;
            }
            computeOffsets();
            return;
        } else {
            height = width / 4 * 3;
            if (height > viewHeight) {
                width = viewHeight / 3 * 4;
                height = viewHeight;
            }
            computeOffsets();

        }

    }

    /**
     * Each offset is half the leftover space, rounded toward zero. 1440x1080 in a 1920x1080 view
     * gives (1920 - 1440) / 2 = 240 and 0.
     */
    private void computeOffsets() {
        offsetX = (viewWidth - width) / 2;
        offsetY = (viewHeight - height) / 2;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
