/*
 * Static helpers that read device, display, locale, network and process state, mostly through the
 * application object from WFApp.getInstance(). The methods hold no state of their own; the only
 * persisted value is the generated device id in the "data" shared preferences. getContentHeight
 * combines getScreenHeight, getRawScreenHeight, isXLargeScreen and getStatusBarHeight to estimate
 * the usable height. WorkerThread uses isNetworkConnected, isExternalStorageMounted and
 * isAppInForeground to decide whether to run and how long to wait.
 */
package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Returns true as soon as any network reports CONNECTED; a missing manager or a null network
     * array gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return false;
        }
        final NetworkInfo[] networks = cm.getAllNetworkInfo();
        if (networks != null) {
            for (int i = 0; i < networks.length; i++) {
                if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppInForeground() {
        final KeyguardManager km = (KeyguardManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as background, whatever is on top.
        if (km.inKeyguardRestrictedInputMode()) {
            return false;
        } else {
            // Only the most recent task is read, and the result depends on whether its top
            // activity's package equals this app's package.
            final ActivityManager.RunningTaskInfo rt = ((ActivityManager)WFApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
            ComponentName topActivity = rt.topActivity;
            String pact = topActivity.getPackageName();
            String pack = WFApp.getInstance().getPackageName();
            AppLog.warn(DeviceInfo.class, pact + " pack=" + pack);
            if (rt.topActivity.getPackageName().equals(WFApp.getInstance().getPackageName())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static String getTopActivityClassName() {
        // Reads the top activity of the single most recent running task.
        final ActivityManager.RunningTaskInfo rt = ((ActivityManager)WFApp.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
        ComponentName topActivity = rt.topActivity;
        return topActivity.getClassName();
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is built on each call, so callers share no formatter state.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    public static long parseTimestamp(String timestamp) {
        // The pattern is parsed in the default time zone, so the same string gives different
        // milliseconds in different zones.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date newDate;
        try {
            newDate = fmt.parse(timestamp);
            long milis = newDate.getTime();
            return milis;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure returns 0, which callers cannot tell apart from a real result of 0.
        return 0;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * On first use, or if the stored value is empty, a random UUID is generated and saved under
     * "android_device_id"; later calls return the saved value.
     */
    public static String getOrCreateDeviceId() {
        String uuid="";
        final SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data",
                Context.MODE_PRIVATE);
        uuid=prefs.getString("android_device_id","");
        if (TextUtils.isEmpty(uuid)) {
            uuid=UUID.randomUUID().toString();
            SharedPreferences.Editor editor=prefs.edit();
            editor.putString("android_device_id", uuid);
            // apply() writes asynchronously, but the in-memory preferences already hold the new id
            // for later reads.
            editor.apply();
        }
        AppLog.info(DeviceInfo.class, "uuid=" + uuid);
        return uuid;
    }

    /**
     * Tries Display.getRawHeight by reflection; any failure, such as the method being absent,
     * falls back to the metrics height.
     */
    private static int getRawScreenHeight(Activity activity) {
        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method getRawHeight = displayClass.getMethod("getRawHeight");
            return (Integer)getRawHeight.invoke(mDisplay);
        } catch (Exception e) {
            DisplayMetrics dm = new DisplayMetrics();
            mDisplay.getMetrics(dm);
            return dm.heightPixels;
        }
    }
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getContentHeight(Activity activity) {
        // Example: metrics height 1800, raw height 1920 and not xlarge, with a status bar of 75,
        // gives 1800 - 75 = 1725; on an xlarge screen with differing heights it gives 1800.
        if (getScreenHeight(activity) != getRawScreenHeight(activity)
                && isXLargeScreen()) {
            return getScreenHeight(activity);
        } else {
            return getScreenHeight(activity) - getStatusBarHeight();
        }
    }

    public static int getActivityScreenWidth(Activity activity) {
        // Delegates to getScreenWidth, since an Activity is a Context.
        return getScreenWidth(activity);
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getStatusBarHeight() {
        Class<?> c = null;
        Object instance = null;
        Field field = null;
        int x = 0, sbar = 0;
        try {
            // Reads the resource id from the internal R$dimen field by reflection, then resolves
            // it to pixels; any failure along the way returns 0.
            c = Class.forName("com.android.internal.R$dimen");
            instance = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(instance).toString());
            sbar = WFApp.getInstance().getResources()
                    .getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sbar;
    }

    public static boolean isXLargeScreen() {
        // Below HONEYCOMB this is always false; above it, isLayoutSizeAtLeast is called
        // reflectively and any exception also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Configuration config = WFApp.getInstance().getResources()
                    .getConfiguration();
            Class<?> configClass = config.getClass();
            boolean result = false;
            try {
                result = (Boolean) configClass
                        .getMethod("isLayoutSizeAtLeast", Integer.TYPE).invoke(config,
                                Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        return false;
    }

    public static String getCountryCode() {
        // The country of the default locale, which can be an empty string.
        return Locale.getDefault().getCountry();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) WFApp.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached for the hide to target
        // a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) WFApp.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The toggle only runs while the input method manager reports itself active.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 2);
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isChineseLocale() {
        // The app-level country code is compared case-insensitively with a fixed list; a null code
        // matches nothing and gives false.
        String code = WFApp.getInstance().getCountryCode();
        if ("zh-cn".equalsIgnoreCase(code)
                || "86".equalsIgnoreCase(code)// China
                || "cn".equalsIgnoreCase(code) ||
                "zh_cn".equalsIgnoreCase(code)
                || "zh-hans".equalsIgnoreCase(code)
                || "zh-hans-cn".equalsIgnoreCase(code)
                || "zh-hans-hk".equalsIgnoreCase(code)
                || "zh-hans-sg".equalsIgnoreCase(code)
                || "zh-hans-my".equalsIgnoreCase(code)
                || "zh-my".equalsIgnoreCase(code)) {
            return true;
        }
        return false;
    }
    /**
     * Whether packageName installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // A NameNotFoundException leaves packageInfo null, so the method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (packageInfo != null);
    }

    /**
     * @return true for running on UI thread, false for running on a worker
     *         thread.
     */
    public static boolean isMainThread() {
        // A thread with no Looper gets null from myLooper(), so it counts as a worker thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
