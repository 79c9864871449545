/*
 * Java wrapper for native GrabCut routines that keeps one mask Mat across calls. initGrabCut hands
 * the source image to native setup, initMask creates the mask and fills it natively, and
 * runGrabCut generates the mask for a mode and writes the cut result back into the caller's
 * bitmap. Other methods draw a dash image, refine an image with a curve bitmap, run matting with
 * the image's EXIF rotation, and load, expose or release the mask. hvRelease frees native state.
 */
package com.galnovio.graphlibray.jni;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.util.BitmapUtils;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.d;
import org.opencv.imgcodecs.Imgcodecs;

public class GrabCut extends JniBase {
    private Mat mMask;
    public GrabCut() {
        super();
    }
    public final void initGrabCut(Bitmap bitmap) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);
        this.hvGrabCutInit(srcMat.i());
    }
    // Only mode 2 hands the bitmap to the native mask init; other modes pass -1
    public final void initMask(Bitmap bitmap, int mode) {
        // The mask Mat is created once and reused, so later calls hand the same mask to the native
        // init.
        if (this.mMask == null) {
            this.mMask = new Mat();
        }
        long addr = -1;
        if (mode == 2) {
            Mat mat = new Mat();
            Utils.bitmapToMat(bitmap, mat);
            addr = mat.i();
        }
        this.hvGrabCutInitMask(addr, this.mMask.i(), mode);
    }
    /**
     * On success the caller's bitmap is overwritten and returned; null means hvGenMask returned
     * false or hvGrabCut threw.
     */
    public final Bitmap runGrabCut(Bitmap bitmap, int mode) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        if (this.mMask == null) {
            // With no mask yet, one is initialized with the same mode before mask generation.
            this.initMask(bitmap, mode);
        }
        if (this.hvGenMask(mat.i(), this.mMask.i(), mode)) {
            try {
                this.hvGrabCut(mat.i(), this.mMask.i());
                Utils.matToBitmap(mat, bitmap, true);
                mat.c();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // Even when mask generation fails, the Mat is written back into the bitmap with
            // premultiplication off, and null signals the failure.
            Utils.matToBitmap(mat, bitmap,false);
            mat.c();
            return null;
        }
    }
    public final Bitmap updateByCurve(Bitmap bitmap, Bitmap curveBmp) {
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat, true);
        Mat currMat = new Mat();
        Utils.bitmapToMat(curveBmp, currMat, true);
        try {
            // The mode is fixed at 1, and the source bitmap is overwritten with the result; on an
            // exception that same bitmap is returned as it stands.
            this.hvUpdateByCurve(srcMat.i(), currMat.i(), 1);
            Utils.matToBitmap(srcMat, bitmap, true);
            srcMat.c();
            currMat.c();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }
    public final Bitmap generateDash(Bitmap bitmap) {
        Bitmap res = null;
        // A null input returns null without touching native code.
        if (bitmap == null) {
            return res;
        } else {
            Mat srcMat = new Mat();
            Utils.bitmapToMat(bitmap, srcMat);
            Mat dstMat = new Mat(srcMat.e(), org.opencv.core.a.d, new d());
            this.hvGenDash(srcMat.i(), dstMat.i());
            try {
                res = Bitmap.createBitmap(dstMat.a(), dstMat.d(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(dstMat, res, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            this.releaseMat(srcMat);
            this.releaseMat(dstMat);
            return res;
        }
    }
    public final Bitmap matting(Bitmap bitmap, Bitmap maskBmp, int width, int height, String imagePath) {
        Bitmap res = null;
        try {
            Mat srcMat = new Mat();
            Utils.bitmapToMat(bitmap, srcMat);
            Mat maskMat = new Mat();
            Utils.bitmapToMat(maskBmp, maskMat);
            Mat dstMat = new Mat();
            // The path itself and the EXIF rotation read from it are both passed to the native
            // call.
            this.hvMatting(srcMat.i(), maskMat.i(), dstMat.i(), width, height, imagePath, BitmapUtils.readExifRotation(imagePath));
            res = Bitmap.createBitmap(dstMat.a(), dstMat.d(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dstMat, res, true);
            this.releaseMat(srcMat);
            this.releaseMat(maskMat);
            this.releaseMat(dstMat);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }
    /**
     * Returns the shared mask itself, so changes to it affect later calls; it is null before
     * initMask and after releaseMask.
     */
    public final Mat getMask() {
        return this.mMask;
    }
    public final void loadMask(String path) {
        this.releaseMat(this.mMask);
        this.mMask = Imgcodecs.imread(path, org.opencv.core.a.a);
    }
    public final void releaseMask() {
        this.releaseMat(this.mMask);
        // Clearing the field makes the next runGrabCut call initMask again.
        this.mMask = null;
    }
    private native void hvGenDash(long srcAddr, long dstAddr);
    private native boolean hvGenMask(long srcAddr, long maskAddr, int mode);
    private native void hvGrabCut(long srcAddr, long maskAddr);
    private native void hvGrabCutInit(long srcAddr);
    private native void hvGrabCutInitMask(long srcAddr, long maskAddr, int mode);
    private native void hvMatting(long srcAddr, long maskAddr, long dstAddr, int width, int height, String imagePath, int rotation);
    private native void hvUpdateByCurve(long srcAddr, long curveAddr, int mode);
    public native void hvRelease();
}
