/*
 * Wraps ZXing's PlanarYUVLuminanceSource over a cropped region of a YUV frame, forwarding the size
 * queries and the thumbnail render.
 */
package com.zbar.lib.bitmap;

/**
 * @文件名 : PlanarYUVLuminanceSource
 * @功能 : 从 YUV 预览数据中取裁剪区域的亮度，生成灰度图像素
 */
public final class PlanarYUVLuminanceSource {

    private final com.google.zxing.PlanarYUVLuminanceSource source;

    public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top,
                                    int width, int height) {
        // The final false means the image is not mirrored horizontally.
        source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top,
                width, height, false);
    }

    public final int getWidth() {
        return source.getWidth();
    }

    public final int getHeight() {
        return source.getHeight();
    }

    /**
     * 裁剪区域的灰度像素，宽高各为裁剪区域的一半
     */
    public final int[] renderCroppedGreyscaleBitmap() {
        // ZXing samples every second pixel into opaque grey ARGB values, so a 720x1280 crop yields
        // 360x640 ints.
        return source.renderThumbnail();
    }
}
