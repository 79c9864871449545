/*
 * Computes the size of a centred preview frame for a ratio string such as "4:3", plus the margins
 * around it. The height comes from the display height and the width from the ratio. Each offset is
 * half the leftover space on its axis. An empty or unknown ratio uses the full display, so both
 * offsets are zero.
 */
package com.torrodor.camare;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * 根据构图比例计算预览区域尺寸.
 */
public final class PreviewSizeCalculator {

    private DisplayMetrics metrics;
    private Context context;
    private String ratio = "";
    private int width, height, topOffset, leftOffset;

    public PreviewSizeCalculator(Context context, String ratio) {
        this.context = context;
        metrics = this.context.getResources().getDisplayMetrics();
        this.ratio = ratio;
        computeSize();
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
        // An empty ratio returns early, keeping the previous size and offsets.
        if (TextUtils.isEmpty(this.ratio)) return;
        computeSize();
    }

    private void computeSize() {
        if (TextUtils.isEmpty(ratio)) ratio = "default";
        switch (ratio) {
            case "1:1":
                height = metrics.heightPixels;
                width = height;
                break;
            case "4:3":
                height = metrics.heightPixels;
                // Division runs before multiplication: a height of 1080 gives 1080 / 3 × 4 = 1440,
                // and 1081 gives the same.
                width = height / 3 * 4;
                break;
            case "3:2":
                height = metrics.heightPixels;
                width = height / 2 * 3;
                break;
            case "16:9":
                height = metrics.heightPixels;
                width = metrics.widthPixels;
                // Integer width / height is 0 only when width is below height: 1080×2340 gives
                // height 1080 / 16 × 9 = 603, while 2340×1080 gives width 1080 / 9 × 16 = 1920.
                if (width / height <= 0) {
                    height = width / 16 * 9;
                } else {
                    width = height / 9 * 16;
                }
                break;
            default:
                height = metrics.heightPixels;
                width = metrics.widthPixels;
                break;
        }
        // An offset goes negative when the frame exceeds the display on that axis, e.g. 1:1 on a
        // display taller than it is wide.
        topOffset = (metrics.heightPixels - height) / 2;
        leftOffset = (metrics.widthPixels - width) / 2;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getLeftOffset() {
        return leftOffset;
    }
}
