/*
 * Static helpers for files and bitmaps: copying a raw resource or an asset to disk in fixed-size
 * chunks, deleting directory trees, recycling a bitmap only while it is still live, and computing
 * usable screen height. Both copy methods delete a partly written target when an IOException
 * occurs, and both close their streams quietly in finally.
 */
package com.galnovio.graphlibray.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.galnovio.wonderfie.util.DeviceInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    // Screen height, minus the status bar unless the window is fullscreen or the screen is extra large
    public static int getVisibleHeight(Activity activity) {
        return ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN || DeviceInfo.isXLargeScreen()) ?
                DeviceInfo.getScreenHeight(activity) : DeviceInfo.getScreenHeight(activity) - DeviceInfo
                .getStatusBarHeight();
    }
    public static void recycleBitmap(Bitmap bitmap) {
        if(bitmap!=null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    public static void deleteRecursively(File dir) {
        FileUtil.deleteRecursively(dir, true);
    }
    public static void deleteRecursively(File dir, boolean isDeleteDir) {
        // A null argument, a missing path or a path that is not a directory is ignored.
        if(dir!=null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            int m = 0;
            int n = files.length;
            while(true) {
                if(m>=n) {
                    break;
                }
                File f = files[m];
                // Files are deleted directly and subdirectories are recursed into, always removing
                // the subdirectory itself; entries that are neither are left alone.
                if(f.isFile()) {
                    f.delete();
                }else if(f.isDirectory()) {
                    FileUtil.deleteRecursively(f,true);
                }
                m++;
            }
            // With isDeleteDir false, only the contents are removed and dir itself remains.
            if(isDeleteDir) {
                dir.delete();
            }
        }
    }
    public static void copyRawResource(Context context, int rawResId, File dist) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getResources().openRawResource(rawResId);
            os = new FileOutputStream(dist);
            byte[] b = new byte[4096];
            while(true) {
                int res = is.read(b);
                if(res==-1) {
                    break;
                }
                os.write(b, 0, res);
            }
            // Closing inside the try lets a failing close of os reach the catch, which then
            // deletes the file.
            is.close();
            os.close();
        }catch(IOException e) {
            e.printStackTrace();
            // The stream is closed and nulled before the delete, so the finally block does not
            // close it a second time.
            closeQuietly(os);
            os = null;
            dist.delete();
        }finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    private static void closeQuietly(Closeable c) {
        if(c!=null) {
            try {
                c.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void copyAssetFile(Context context, String srcAssetName, String target, String name) {
        File f1 = new File(target);
        if(!f1.exists()) {
            f1.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            File f2 = new File(f1, name);
            // Any existing target is deleted first, so the asset replaces it whole.
            if(f2.exists()) {
                f2.delete();
            }
            is = context.getAssets().open(srcAssetName);
            os = new FileOutputStream(f2);
            byte[] b = new byte[1024];
            while(true) {
                int res = is.read(b);
                // The loop stops on any read result that is not positive, not only on -1.
                if(res<=0) {
                    break;
                }
                os.write(b, 0, res);
            }
            is.close();
            os.close();
        }catch(FileNotFoundException e) {
            e.printStackTrace();
        }catch(IOException e2) {
            e2.printStackTrace();
            closeQuietly(os);
            os = null;
            new File(f1, name).delete();
        }finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }
}
