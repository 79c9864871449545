/*
 * Makes a newly saved image visible to the media store. It first broadcasts ACTION_MEDIA_MOUNTED
 * for the external storage root. Only if sending that throws does it scan the given paths and,
 * when each scan completes, read the first row of the image table. In both cases it then inserts
 * paths[0] with MIME type image/jpeg into the external images table.
 */
package com.torrodor.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public final class MediaScanHelper {
    /**
     * paths needs at least one entry for the insert. An empty array throws inside the second try
     * and is only printed.
     */
    public static void refreshMediaStore(final Context context, final String[] paths) {
        try {
            final Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());//内置SD卡路径
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));//发送需要更新的媒体库的路径，和广播出去。
        } catch (Exception e) {
            e.printStackTrace();
            // scanFile works in the background and calls onScanCompleted once per scanned path, so
            // this query can run several times.
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    ContentResolver resolver = context.getContentResolver();

                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE}, null, null, null);
                    if (null == cursor) {
                        return;
                    }

                    if (cursor.moveToPosition(0)) {
                        final int colNum = cursor.getColumnCount();
                        final int rowNum = cursor.getCount();
                        new StringBuilder("colNum:").append(colNum).append(",rowNum:").append(rowNum);
                        // Columns are looked up by name through getColumnIndex, so the projection
                        // order does not matter.
                        final String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        final String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
                        final String size = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));


                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }
            });

        }

        // Runs whether or not the broadcast succeeded. Any exception from the insert is printed
        // and ignored.
        try {
            // 把图片插入到系统图库
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, paths[0]);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
