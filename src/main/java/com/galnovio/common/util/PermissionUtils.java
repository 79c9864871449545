/*
 * Wraps runtime-permission checks and requests around ContextCompat and ActivityCompat, and opens
 * the app's system settings page. The request helpers cast the Context to Activity, so they must
 * be given an Activity. Answers to a request arrive later through that Activity's
 * permission-result callback, not through these methods. A GrantedCallback passed here is called
 * at once, and only when everything checked is already granted.
 */
package com.galnovio.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    public static boolean hasPermission(final Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Context context, String permission, int requestCode) {
        // A Context that is not an Activity makes this cast throw ClassCastException.
        ActivityCompat.requestPermissions(((Activity) context), new String[]{permission},
                requestCode);
    }

    public static boolean shouldShowRationale(final Context context, String permission) {
        return (ActivityCompat.shouldShowRequestPermissionRationale(((Activity) context),
                permission));
    }

    public static void requestPermissionIfNeeded(Context context, String permission) {
        if (hasPermission(context, permission)) {
            return;
        }
        // Uses the fixed request code 1001, which the Activity's result handler must match.
        requestPermission(context, permission, 1001);
    }

    public static void checkPermission(Context context, String permission, int requestCode,
            GrantedCallback callback) {
        // When the permission is missing, nothing here calls the callback after the user answers;
        // the Activity must handle requestCode itself.
        if (hasPermission(context, permission)) {
            callback.onGranted();
        } else {
            requestPermission(context, permission, requestCode);
        }
    }

    // 只检查前两项权限
    public static void requestPermissions(Context context, String[] permissions,
            GrantedCallback callback) {
        List<String> permissionList = new ArrayList<>();
        // Needs at least two entries, or indexing throws; entries after index 1 are never checked
        // or requested.
        for (int i = 0; i < 2; i++) {
            if (!hasPermission(context, permissions[i])) {
                permissionList.add(permissions[i]);
            }
        }
        // For example, if only permissions[1] is missing, just that one is requested, under code
        // 1000.
        if (permissionList.size() == 0) {
            callback.onGranted();
        } else {
            String[] newPermissions = new String[permissionList.size()];
            newPermissions = permissionList.toArray(newPermissions);
            ActivityCompat.requestPermissions(((Activity) context), newPermissions, 1000);
        }
    }

    public static void openAppSettings(Context context) {
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and up open the app-details screen through a package: URI; API 8 and below name
        // the legacy settings component and pass the package as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            i.setAction(Intent.ACTION_VIEW);
            i.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            i.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as an
        // application context.
        context.startActivity(i);
    }

    /**
     * 权限请求监听
     */
    public interface PermissionListener {
        /**
         * 已获得权限
         */
        void onGranted();

        /**
         * 拒绝权限
         */
        void onDenied();

        /**
         * 需要说明权限用途
         */
        void onRationale();
    }

    /**
     * 授权回调
     */
    public interface GrantedCallback {
        void onGranted();
    }
}
