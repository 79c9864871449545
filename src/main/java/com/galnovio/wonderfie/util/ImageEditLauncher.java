/*
 * Opens the image-editing screens by class name: each method puts the file path under "filepath"
 * in a Bundle, wraps it in a LaunchRequest and passes it to the calling BaseActivity's
 * startWithOptionsName.
 */
package com.galnovio.wonderfie.util;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;

public final class ImageEditLauncher {
  
    /** 抠图 */
    public static void openGrabCut(BaseActivity fromActivity, String filePath) {
        Bundle data = new Bundle();
        // Only this launcher also passes "UseFor" with the value "ChangeBackground".
        data.putString("UseFor", "ChangeBackground");
        data.putString("filepath", filePath);
        LaunchRequest request = new LaunchRequest();
        request.setExtras(data);
        fromActivity.startWithOptionsName(request, "com.galnovio.wonderfie.gui.GrabCutActivity");
    }
    
    /** 更换背景 */
    public static void openChangeBackground(BaseActivity fromActivity, String filePath) {
        Bundle data = new Bundle();
        data.putString("filepath", filePath);
        LaunchRequest request = new LaunchRequest();
        request.setExtras(data);
        fromActivity.startWithOptionsName(request, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
    }
    
    /** 图片编辑 */
    public static void openEdit(BaseActivity fromActivity, String filePath) {
        Bundle data = new Bundle();
        data.putString("filepath", filePath);
        LaunchRequest request = new LaunchRequest();
        request.setExtras(data);
        fromActivity.startWithOptionsName(request, "com.galnovio.wonderfie.gui.EditActivity");
    }
    
}
