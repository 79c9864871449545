package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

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

    /**
     * Plays the video at the address in whatever app views video.
     */
    public static void openVideo(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        activity.startActivity(intent);
    }

    /**
     * Picks a picture from the gallery; the result comes back to the activity with request code
     * 500 and the picture's Uri as data.
     */
    public static void pickFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 500);
    }

    /**
     * Takes a photo with the camera app into a new file in the external cache dir. The result comes
     * back to the fragment with request code 501; the returned Uri names the photo, or is null
     * when the file cannot be made.
     */
    public static Uri capturePhoto(Fragment fragment) {
        Uri uri = null;
        try {
            File file = File.createTempFile("photo", ".jpg", fragment.getActivity().getExternalCacheDir());
            uri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            fragment.startActivityForResult(intent, 501);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Crops the picture at input to a square written to output; the result comes back to the
     * activity with request code 503.
     */
    public static void cropImage(Activity activity, Uri input, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, 503);
    }

    /**
     * Hands a file the web page offers to the system's download manager, which saves it under
     * Downloads and opens it from its notification.
     */
    public static void openDownloadedFile(Context context, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
