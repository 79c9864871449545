/*
 * Builds the Intents that open the camera settings screen and the photo screen. The camera
 * Intent's target class is read from AppConfig, and the Intent carries the given CameraParams.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.content.Intent;

import com.torrodor.camera.CameraParams;
import com.torrodor.integration.Setting;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;

/**
 * Activity跳转
 */
public final class ActivityNavigator
{
    public static Intent createCameraIntent(Context context, CameraParams cameraParams)
    {
        Class<?> clazz;
        try
        {
            // 确保配置已初始化
            AppConfig.getInstance();
            // If the configured class name cannot be loaded, the code falls back to Setting as the
            // target screen.
            clazz = Class.forName(AppConfig.getGimbalSettingActivityClassName());
        }
        catch (ClassNotFoundException e)
        {
            clazz = Setting.class;
        }
        Intent intent = new Intent(context, clazz);
        // The extra's key is the canonical class name of CameraParams, so the receiving screen
        // must read it with that same key.
        intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
        return intent;
    }

    public static Intent createPhotoIntent(Context context)
    {
        return new Intent(context, PhotoActivity.class);
    }
}
