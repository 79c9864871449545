/*
 * Keeps a numbered undo history of cut-out results on disk inside one session directory. Each
 * saveResults call advances the current step and writes bitmap_N.png, mask_N.png and dash_N.png
 * for it. Undo and redo only move the step between 0 and maxIndex, and every load and path method
 * reads the files of whichever step is current. Landmarks are stored per step, while filename.txt
 * is shared by the whole session. Static helpers name a session directory after a source image's
 * base name under the grubcut folder of the files directory, test whether a session exists, and
 * delete sessions, including orphaned ones.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galnovio.graphlibray.jni.JniBase;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public final class GrabCutSession extends JniBase {
    public interface SaveListener {
        void onSaved();
    }

    /**
     * index is the current step and maxIndex is the furthest step redo can reach. Step 0 is the
     * floor for undo and is never written by saveResults, whose first call produces step 1.
     */
    private int maxIndex = 0;
    private int index = 0;

    private String dir;
    private String bitmapPath;
    private String maskPath;
    private String dashPath;

    private SaveListener listener;

    public GrabCutSession(final String dir) {
        this.dir = dir;
        File dirFile = new File(this.dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // Names are appended straight onto dir, so dir must end with a separator; with dir "/s/"
        // and step 3 the bitmap path formats to "/s/bitmap_3.png".
        bitmapPath = this.dir + "bitmap" + "_%d.png";
        maskPath = this.dir + "mask" + "_%d.png";
        dashPath = this.dir + "dash" + "_%d.png";
    }

    public final void saveResults(Bitmap result, Mat mask, Bitmap maskDisplay) {
        // Saving after undos cuts off the redo range: at index 2 with maxIndex 5, the new result
        // becomes step 3 and maxIndex drops to 3, though the files of old steps 4 and 5 stay on
        // disk until overwritten or trimmed.
        final int previousMaxIndex = maxIndex;
        ++index;
        maxIndex = index;

        // Bitmap
        try {
            BitmapUtils.saveAsPng(result, String.format(bitmapPath, index));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed bitmap write restores both counters and skips the mask, the dash file and
            // the listener, so the history is as it was before the call.
            --index;
            maxIndex = previousMaxIndex;
            return;
        }

        // Mask
        if (mask != null) {
            Imgcodecs.imwrite(String.format(maskPath, index), mask);
        } else {
            // With no mask, a file already at this step number from an earlier save is deleted, so
            // a later read through getMaskPath does not find a mask belonging to another result.
            File file = new File(String.format(maskPath, index));
            if (file.exists()) {
                file.delete();
            }
        }

        // Mask display
        if (maskDisplay != null) {
            try {
                BitmapUtils.saveAsPng(maskDisplay, String.format(dashPath, index));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file = new File(String.format(dashPath, index));
            if (file.exists()) {
                file.delete();
            }
        }

        if (listener != null) {
            // The listener is called even when the mask display PNG write failed and its exception was printed.
            listener.onSaved();
        }
    }

    /**
     * Rewrites only the mask and dash files of the current step in place; index, maxIndex and the
     * listener are untouched, and null arguments delete the matching files as in saveResults.
     */
    public final void saveEdits(Mat mask, Bitmap maskDisplay) {
        // Mask
        if (mask != null) {
            Imgcodecs.imwrite(String.format(maskPath, index), mask);
        } else {
            File file = new File(String.format(maskPath, index));
            if (file.exists()) {
                file.delete();
            }
        }

        // Mask display
        if (maskDisplay != null) {
            try {
                BitmapUtils.saveAsPng(maskDisplay, String.format(dashPath, index));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file = new File(String.format(dashPath, index));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public final Bitmap loadBitmap() {
        Bitmap bitmap = null;
        try {
            Bitmap temp = BitmapFactory.decodeFile(String.format(bitmapPath, index));
            // The copy is mutable ARGB_8888 so callers can draw on it, and the decoded original is
            // then handed to FileUtil.recycleBitmap; an OutOfMemoryError during decode or copy
            // yields null.
            bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
            FileUtil.recycleBitmap(temp);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public final String getMaskPath() {
        return String.format(maskPath, index);
    }

    public final Bitmap loadDashBitmap() {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(String.format(dashPath, index));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public final void writeFilename(final String filename) {
        // There is one filename.txt per session, not per step; hasSession reads it back to check
        // that the session's source file still exists.
        FileStorage.writeFile(dir + "filename.txt", filename);
    }

    public final String readFilename() {
        String path = dir + "filename.txt";
        if (!new File(path).exists()) {
            return "";
        }
        return FileStorage.readFileContent(path, true);
    }

    public final void writeLandmarks(float[] landmarks) {
        String content = Arrays.toString(landmarks);
        // Arrays.toString gives "[1.0, 2.5]"; dropping the last and first characters stores "1.0,
        // 2.5" in landmarks_ followed by the current step.
        content = content.substring(0, content.length() - 1).substring(1);
        FileStorage.writeFile(dir + "landmarks_" + index, content);
    }

    public final float[] readLandmarks() {
        String content = FileStorage.readFileText(dir + "landmarks_" + index);
        // Splitting "1.0, 2.5" on commas leaves " 2.5" with a leading space, which Float.valueOf
        // accepts because it ignores surrounding whitespace.
        String[] array = content.split(",");
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; ++i) {
            result[i] = Float.valueOf(array[i]);
        }
        return result;
    }

    public final void setIndex(final int i) {
        // Setting both counters to the same value leaves nothing to redo, so canRedo is false
        // right after.
        index = i;
        maxIndex = i;
    }

    public final void undo() {
        if (index == 0) {
            return;
        }
        --index;
    }

    public final void redo() {
        if (index == maxIndex) {
            return;
        }
        ++index;
    }

    public final boolean canUndo() {
        return index != 0;
    }

    public final boolean canRedo() {
        return index != maxIndex;
    }

    public final int countBitmaps() {
        // Matches "bitmap" anywhere in a name, so it counts the bitmap files of every step on
        // disk, not only those up to index; a missing directory gives 0.
        String[] array = new File(dir).list(new FilenameFilter() {
            @Override
            public final boolean accept(File file, String name) {
                return name.contains("bitmap");
            }
        });
        if (array == null) {
            return 0;
        }
        return array.length;
    }

    public final String getDir() {
        return dir;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * 释放多余的文件集
     * @param parameter 当前文件集的索引
     */
    public final void trimFiles(final int parameter) {
        List<String> basenames = new ArrayList<>();
        // Keeps the three files of steps 1 through parameter plus filename.txt and org.png, and
        // deletes everything else in dir, including landmark files and any step-0 or later-step
        // files; with parameter 0 only the two fixed names survive.
        for (int i = 1; i <= parameter; ++i) {
            basenames.add(String.format("bitmap_%d.png", i));
            basenames.add(String.format("mask_%d.png", i));
            basenames.add(String.format("dash_%d.png", i));
        }
        basenames.add("filename.txt");
        basenames.add("org.png");

        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!basenames.contains(file.getName())) {
                file.delete();
            }
        }
    }

    public final void clearDir() {
        FileUtil.deleteRecursively(new File(dir), false);
    }

    public final void setListener(SaveListener listener) {
        this.listener = listener;
    }

    private static String getRootDir(final Context context) {
        return context.getFilesDir() + "/grubcut/";
    }

    public static String stripExtension(final String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = new File(path).getName();
        // Returns the last path segment without its final extension, e.g. "/a/b/photo.v2.jpg"
        // gives "photo.v2"; this is the session directory name the static helpers use.
        return name.substring(0, name.lastIndexOf("."));
    }

    public static void deleteSession(final Context context, final String srcPath) {
        String basename = stripExtension(srcPath);
        FileUtil.deleteRecursively(new File(getRootDir(context) + basename), false);
    }

    public static void cleanOrphans(final Context context) {
        File[] files = new File(getRootDir(context)).listFiles();
        String portraitDir = FileStorage.getAppPortraitDirPath();
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                // A subdirectory survives only while the portrait directory holds a PNG of the
                // same name, e.g. folder "photo" needs portraitDir + "photo.png"; plain files in
                // the root are left alone.
                File test = new File(portraitDir + file.getName() + ".png");
                if (!test.exists()) {
                    FileUtil.deleteRecursively(file);
                }
            }
        }
    }

    public static boolean hasSession(final Context context, final String srcPath) {
        String basename = stripExtension(srcPath);
        // True only when filename.txt exists, its content is non-empty, and that content names a
        // file that still exists.
        String path = getRootDir(context) + basename + "/filename.txt";
        if (new File(path).exists()) {
            String content = FileStorage.readFileContent(path, true);
            if (!TextUtils.isEmpty(content) && new File(content).exists()) {
                return true;
            }
        }
        return false;
    }
}
