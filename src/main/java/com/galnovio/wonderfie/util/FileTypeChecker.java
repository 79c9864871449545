package com.galnovio.wonderfie.util;

import android.graphics.BitmapFactory;

/**
 * Checks a file's content, not its name.
 */
public final class FileTypeChecker {

    /**
     * True when the file decodes as an image; only the bounds are read.
     */
    public static boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
