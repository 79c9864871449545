/*
 * Runs a numbered effect from EffectBase over a source image held as an OpenCV Mat. setSource
 * converts and stores the bitmap, releasing any earlier Mat. render applies the effect id into a
 * fresh Mat and returns it as a new ARGB_8888 bitmap, so setSource must be called before render.
 */
package com.galnovio.graphlibray.effect;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.jni.JniBase;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public final class EffectProcessor extends JniBase {
    private EffectBase mEffect;
    private Mat mSrcMat;
    public EffectProcessor() {
        this.mEffect = new EffectBase();
    }
    public final void setSource(Bitmap bitmap) {
        this.releaseMat(this.mSrcMat);
        this.mSrcMat = new Mat();
        Utils.bitmapToMat(bitmap,this.mSrcMat);
    }
    public final Bitmap render(int effectId) {
        EffectBase effect = this.mEffect;
        Mat srcMat = this.mSrcMat;
        Mat disMat = new Mat();
        effect.applyEffect(srcMat.i(),disMat.i(),effectId);
        Bitmap bmp = Bitmap.createBitmap(disMat.h(),disMat.g(),Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(disMat,bmp);
        // Only the output Mat is released, so the source stays available for further renders.
        this.releaseMat(disMat);
        return bmp;
    }
}
