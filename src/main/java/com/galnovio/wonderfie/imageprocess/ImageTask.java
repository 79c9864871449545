/*
 * Holds the settings and working bitmap for one photo passing through ImageProcessor: beauty
 * levels and the resize and keep-original flags read from Preferences at construction, JPEG
 * qualities, rotation, target sizes, and source and result paths generated on first request. The
 * no-argument constructor starts with no source path and the IMG_ prefix, the other takes an
 * existing path, sizes and the fiebot_ prefix.
 */
package com.galnovio.wonderfie.imageprocess;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;

public final class ImageTask {

    private boolean saveToGallery, resize;
    private int whitenLevel, smoothLevel, firstQuality, secondQuality, targetWidth, targetHeight;
    private int rotation;
    private String sourcePath, resultPath, filePrefix;
    private Bitmap bitmap;

    public ImageTask() {
        whitenLevel = 0;
        smoothLevel = 0;
        firstQuality = 100;
        secondQuality = 98;
        // -1 marks no rotation, which ImageProcessor treats like 0 by writing no EXIF tag.
        rotation = -1;
        filePrefix = "IMG_";
        initFlags();
    }

    public ImageTask(String sourcePath, int resultWidth, int fiebotType) {
        whitenLevel = 0;
        smoothLevel = 0;
        firstQuality = 100;
        secondQuality = 98;
        rotation = -1;
        this.sourcePath = sourcePath;
        filePrefix = "fiebot_";

        targetWidth = resultWidth;
        // fiebotType is stored in targetHeight; the enqueue worker uses the smaller of the two as
        // its target size.
        targetHeight = fiebotType;
        initFlags();
    }

    /**
     * Levels are fixed values, 3 for whitening and 10 for smoothing. Resize needs late beauty
     * enabled plus at least one effect, and whenever resize is off saveToGallery is forced on, so
     * an unprocessed task always keeps its source.
     */
    private void initFlags() {
        resize = Preferences.isLateBeautyEnabled();
        boolean needWhite = Preferences.isLateBeautyWhiteEnabled();
        boolean needBlur = Preferences.isLateBeautyBlurEnabled();
        if (needWhite) {
            whitenLevel = 3;
        }
        if (needBlur) {
            smoothLevel = 10;
        }
        if (!needWhite && !needBlur) {
            resize = false; //不需要美肌功能，不需要压缩
        }
        saveToGallery = Preferences.isSaveOriginalEnabled();
        if (!resize) {
            saveToGallery = true; //如果不需要美肌功能，就需要保存原图
        }
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    public boolean getSaveToGallery() {
        return saveToGallery;
    }

    public boolean getResize() {
        return resize;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String ensureSourcePath() {
        if (TextUtils.isEmpty(sourcePath)) {
            // Millisecond timestamp with suffix _0, while the result path uses _1, so source and
            // result made in the same millisecond still differ.
            sourcePath = FileStorage.getAppImageDirPath() + filePrefix + System.currentTimeMillis() + "_0.jpg";
        }
        return sourcePath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String ensureResultPath() {
        if (TextUtils.isEmpty(resultPath)) {
            resultPath = FileStorage.getAppImageDirPath() + filePrefix + System.currentTimeMillis() + "_1.jpg";
        }
        return resultPath;
    }

    public String getResultPath() {
        return resultPath;
    }

    public int getWhitenLevel() {
        return whitenLevel;
    }

    public int getSmoothLevel() {
        return smoothLevel;
    }

    public int getFirstQuality() {
        return firstQuality;
    }

    public void resetSecondQuality() {
        secondQuality = 98;
    }

    public int getSecondQuality() {
        return secondQuality;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void recycleBitmap() {
        BitmapUtils.recycleBitmap(bitmap);
    }
}
