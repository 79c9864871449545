package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands pictures, videos and pages to the other apps on the device.
 */
public final class ImagePicker {

    /**
     * Opens the address in the browser.
     */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
