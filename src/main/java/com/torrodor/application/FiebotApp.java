/*
 * Application subclass that holds two GattClient instances and a default
 * WindowManager.LayoutParams, all created when the system constructs the application object.
 */
package com.torrodor.application;

import android.app.Application;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.GattClient;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FiebotApp extends Application {

    private GattClient primaryClient = new GattClient();
    private GattClient secondaryClient = new GattClient();
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

}
