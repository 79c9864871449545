/*
 * Java side of a native beauty-editing library: it turns bitmaps into OpenCV Mats, hands them to
 * native routines for skin smoothing and whitening, automatic beauty, filters and body reshaping,
 * and copies native output back into ARGB_8888 bitmaps. Each of the three apply methods builds a
 * source and a destination Mat, calls one native routine, copies the result into a new bitmap,
 * then releases both Mats. extractCascades copies three Haar cascade XML files out of raw
 * resources into a directory. The feature-template and reshaping methods are native only.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.effect.filter.FilterType;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class BeautyJni extends JniBase {
    private Mat mSrcMat;
    public BeautyJni() {
        super();
    }
    public final void setSource(Bitmap bitmap) {
        if (this.mSrcMat != null) {
            this.mSrcMat.c();
        }
        this.mSrcMat = new Mat();
        Utils.bitmapToMat(bitmap,this.mSrcMat);
    }
    public native boolean detectFace(long matAddr, String cascadePath);
    public static void extractCascades(Context context, String filesDir, int faceRawResId,int leftEyeRawResId, int rightEyeRawResId) {
        // Each cascade is copied only when its file is absent, so an existing file is never
        // overwritten.
        File cacadeFile = new File(filesDir,"haarcascade_frontalface_alt2.xml");
        if(!cacadeFile.exists()) {
            FileUtil.copyRawResource(context,faceRawResId,cacadeFile);
        }
        cacadeFile = new File(filesDir,"haarcascade_mcs_lefteye.xml");
        if(!cacadeFile.exists()) {
            FileUtil.copyRawResource(context,leftEyeRawResId,cacadeFile);
        }
        cacadeFile = new File(filesDir,"haarcascade_mcs_righteye.xml");
        if(!cacadeFile.exists()) {
            FileUtil.copyRawResource(context,rightEyeRawResId,cacadeFile);
        }
    }
    public native void setDealType(int dealType);
    public native void setFeatureTmp(float[] features);
    public native float[] getFeatureTmp();
    public native void commitFeatureTmp();
    public native void resetFeatureTmp();
    public native void dealAuto(long srcAddr, long dstAddr, int left, int top, int right, int bottom, int level);
    public native void dealFilter(long srcAddr, long dstAddr, int left, int top, int right, int bottom, int filterType);
    public final Bitmap applySkinBeauty(Bitmap bitmap, int smoothLevel, int whitenLevel) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);
        Mat dstMat = new Mat();
        // The mode is fixed at 0 here; other beautySkin modes can only be reached by calling the
        // native method directly.
        this.beautySkin(srcMat.i(), dstMat.i(), smoothLevel, whitenLevel, 0);
        // The result bitmap is sized from dstMat after the native call, not from the input bitmap.
        Bitmap res = Bitmap.createBitmap(dstMat.h(), dstMat.g(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, res);
        dstMat.c();
        srcMat.c();
        return res;
    }
    public final Bitmap applyAutoBeauty(Bitmap bitmap, int left, int top, int right, int bottom, int level) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);
        Mat dstMat = new Mat();
        dealAuto(srcMat.i(), dstMat.i(), left, top, right, bottom, level);
        Bitmap res = Bitmap.createBitmap(dstMat.h(), dstMat.g(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, res);
        dstMat.c();
        srcMat.c();
        return res;
    }
    public final Bitmap applyFilter(Bitmap bitmap, int left, int top, int right, int bottom, FilterType filterType) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);
        Mat dstMat = new Mat();
        // A null filterType falls back to Original, and the native side receives only the enum
        // ordinal, so reordering FilterType constants changes which filter each value selects.
        int filterInt = filterType == null ? FilterType.Original.ordinal() : filterType.ordinal();
        this.dealFilter(srcMat.i(), dstMat.i(), left, top, right, bottom, filterInt);
        Bitmap res = Bitmap.createBitmap(dstMat.h(), dstMat.g(), Bitmap.Config.ARGB_8888);
        // Unlike the other two apply methods, this passes true for OpenCV's premultiplyAlpha flag
        // when copying back to the bitmap.
        Utils.matToBitmap(dstMat, res, true);
        dstMat.c();
        srcMat.c();
        return res;
    }
    public native void acne(long matAddr, int x, int y, int radius);
    public native void beautySkin(long srcAddr, long dstAddr, int smoothLevel, int whitenLevel, int mode);
    public native void breast(long srcAddr, long dstAddr, int p2, int p3, int p4, int p5, int p6, int p7, int p8);
    public native void enlarger(long srcAddr, long dstAddr, int x, int y, int level);
    public native void heighten(long srcAddr, long dstAddr, int top, int bottom, int level, boolean commit);
    public native void slimming(long srcAddr, long dstAddr, int p2, int p3, int p4, int p5, int p6);
    public native void releaseHeighten();
}
