/*
 * Background loader for the editor. It reads the "filepath" extra, decodes the source and posts a
 * preview, then unpacks three raw resources into the app's "stasm" directory for native face
 * detection. The detection result, the saved AutoLevel preset and the first auto-beauty pass are
 * stored on the activity before the done task is posted.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfiegraph.R;

import java.io.File;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

final class EditActivityLoadTask
    implements Runnable {

    @Override
    public final void run() {
        if(activity.intentExtras != null)
            activity.filePath = activity.intentExtras.getString("filepath");
        // TextUtils.isEmpty also covers a null path, which occurs when extras are missing.
        if(TextUtils.isEmpty(activity.filePath) || !(new File(activity.filePath)).exists()) {
            activity.runOnUiThread(new EditActivityMissingFileTask(this));
            return;
        }
        activity.sourceBitmap = activity.decodeBitmap();
        activity.runOnUiThread(new EditActivityPreviewTask(this));
        String cascadeDir = (new StringBuilder()).append(activity.getFilesDir()).append("/stasm/").toString();
        File file = new File(cascadeDir);
        if(!file.exists())
            file.mkdirs();
        BeautyJni.extractCascades(activity, cascadeDir, R.f.c, R.f.d, R.f.e);
        Mat mat = new Mat();
        Utils.bitmapToMat(activity.sourceBitmap, mat);
        boolean faceFound = activity.beautyJni.detectFace(mat.nativeObj, cascadeDir);
        BeautyJni.releaseMat(mat);
        // Must be set before applyPreset, which zeroes slimming, enlarger and acne when no face
        // was found.
        activity.faceDetected = faceFound;
        // On first use no level is stored, so level 0 applies the all-zero preset.
        int level = activity.prefs.getInt("AutoLevel", 0);
        activity.applyPreset(level);
        BeautyJni beautyjni = activity.beautyJni;
        Bitmap bitmap;
        if(activity.baseBitmap != null)
            bitmap = activity.baseBitmap;
        else
            bitmap = activity.sourceBitmap;
        activity.beautyBitmap = beautyjni.applyAutoBeauty(bitmap, activity.whitenLevel, activity.blurLevel, activity.acneLevel, activity.slimmingLevel, activity.enlargerLevel);
        activity.runOnUiThread(new EditActivityLoadDoneTask(this, level));
    }

    final EditActivity activity;

    EditActivityLoadTask(EditActivity activity) {
        this.activity = activity;
    }
}
