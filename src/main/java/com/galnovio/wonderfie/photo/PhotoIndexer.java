package com.galnovio.wonderfie.photo;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileTypeChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the photo index, the album lists AlbumLoader caches, in step with the files on storage.
 * refresh() rebuilds it on a worker thread and then tells the open photo lists through the
 * "photo.refresh" broadcast; isIdle() is true while no rebuild runs.
 */
public final class PhotoIndexer {

    private static final Object lock = new Object();
    // 正在进行的重建数目
    private static int running = 0;

    public static boolean isIdle() {
        synchronized (lock) {
            return running == 0;
        }
    }

    private static void setRunning(boolean start) {
        synchronized (lock) {
            running += start ? 1 : -1;
        }
    }

    /**
     * Returns at once. The broadcast goes out after the rebuild, so a list that reloads on it
     * reads the new index.
     */
    public static void refresh() {
        setRunning(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    rebuildIndex();
                } finally {
                    setRunning(false);
                }
                WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.photo.refresh", null);
            }
        }).start();
    }

    /**
     * Rebuilds the album lists on the caller's thread.
     */
    public static void rebuildIndex() {
        AlbumLoader.clearCache();
        AlbumLoader.refreshCache();
    }

    /**
     * The images in the folder, newest first; an empty list when the folder is missing.
     */
    public static List<File> indexFiles(String dirPath) {
        List<File> files = new ArrayList<>();
        File[] children = new File(dirPath).listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isFile() && FileTypeChecker.isValidImage(file.getPath())) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return -Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
            }
        });
        return files;
    }

    /**
     * Writes the bitmap as PNG when the path ends in ".png", otherwise as JPEG, then adds the file
     * to the media library and the index. A failed write is only printed.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            if (path.toLowerCase().endsWith(".png")) {
                BitmapUtils.saveAsPng(bitmap, path);
            } else {
                BitmapUtils.saveAsJpeg(bitmap, path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{path}, true);
        refresh();
    }

    /**
     * Adds a recorded video to the media library with its duration in ms, then refreshes the
     * index.
     */
    public static void indexVideo(String path, long duration) {
        CommonUtils.notifyVideoAdded(WFApp.getInstance(), new String[]{path}, new long[]{duration});
        refresh();
    }
}
