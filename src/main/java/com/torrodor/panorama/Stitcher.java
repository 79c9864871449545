/*
 * Stitches image files into one bitmap using native stitch and crop routines loaded at
 * construction, and reports through Listener. stitchImages calls onStart, gets a Mat from
 * stitchSmart, crops it, writes it to a timestamped JPEG, decodes that file back and deletes it,
 * then calls onSuccess or onFailure. stitchSmart splits more than 12 inputs into overlapping
 * windows, stitches each with stitchOnce, and recursively stitches the partial results.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import com.galnovio.common.util.NativeLibLoader;

/**
 * Panorama stitching helper backed by native OpenCV stitching code.
 */
public class Stitcher {
    private Activity activity;
    private Listener listener;
    private File cacheDir;
    /**
     * Reset to true on each stitchImages call and cleared once windowed stitching is used; its
     * value goes to onFailure.
     */
    private boolean canRetry = true;

    private int width;
    private int height;

    public interface Listener {
        void onStart();
        void onSuccess(Bitmap bitmap);
        void onFailure(boolean retryable);
    }

    private static native void crop(long matAddress);
    private static native int stitch(long matAddress, String[] filePaths, int gridSize);

    public Stitcher(Activity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;

        File storageDir = this.activity.getExternalCacheDir();
        cacheDir = new File(storageDir + File.separator + "stitch");

        // Load failures are only printed; the native methods then cannot be called.
        try {
            NativeLibLoader.loadLibrary("opencv_java3");
            NativeLibLoader.loadLibrary("panorama_stitcher_v1.8");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void stitchImages(List<File> imageFiles, boolean onePass) {
        // An empty list returns without calling any listener method.
        if (imageFiles.isEmpty()) {
            return;
        }

        canRetry = true;
        // The listener must be set before this call, or it fails here.
        listener.onStart();

        new StringBuilder("Done writing disk. Starting stitching ").append(imageFiles.size()).append(" images");
        Mat outMat = stitchSmart(imageFiles, onePass);

        Bitmap bitmap = null;
        if (outMat != null) {
            crop(outMat.nativeObj);

            Date today = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TRADITIONAL_CHINESE);

            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            // The result goes through a timestamped JPEG in the "stitch" cache folder so it can be
            // decoded into a Bitmap; the file is deleted afterwards.
            String outputFile = cacheDir.getPath() + File.separator + "pano" + df.format(today) + ".jpg";
            Imgcodecs.imwrite(outputFile, outMat);
            outMat.c();

            File temp = new File(outputFile);
            if (temp.isFile() && temp.getFreeSpace() > 0) {
                bitmap = BitmapFactory.decodeFile(outputFile);
            }
            temp.delete();
        }

        // A null bitmap covers both a failed stitch and a failed decode.
        if (bitmap != null) {
            listener.onSuccess(bitmap);
        } else {
            listener.onFailure(canRetry);
        }
    }

    private Mat stitchSmart(List<File> imageFiles, boolean force) {
        int count = imageFiles.size();

        if (!force && count > 12) {
            canRetry = false;
            // Example: 15 files gives 15/2 + 15%1 + 1 = 8, so the windows are files 0 to 7 and
            // then 7 to 14, clamped to the last 8 files.
            int windowSize = count / 2 + count % 1 + 1;
            List<File> nextRound = new ArrayList<File>();
            // Stitch overlapping windows separately, then stitch the partial results together.
            int start = 0;
            int end;
            do {
                List<File> window = new ArrayList<File>();
                end = start + windowSize;
                if (end > count) {
                    // A window past the end is moved back to cover the final windowSize files, so
                    // each window has the same size.
                    window.addAll(imageFiles.subList(count - windowSize, count));
                } else {
                    window.addAll(imageFiles.subList(start, end));
                }

                Mat result = stitchOnce(window);
                if (result != null) {
                    String outputFile = "smart" + nextRound.size();
                    if (!cacheDir.exists()) {
                        cacheDir.mkdir();
                    }

                    String outputFilePath = cacheDir.getAbsolutePath() + File.separator + outputFile + ".jpg";
                    nextRound.add(new File(outputFilePath));
                    Imgcodecs.imwrite(outputFilePath, result);
                    result.c();
                    start = end;
                } else {
                    // A failed window is retried one file later; the loop still ends once end
                    // reaches count.
                    start++;
                }
            } while (end < count);

            // Partial results are stitched again, still windowed if there are more than 12, and
            // the temporary files are deleted afterwards.
            Mat finalResult = stitchSmart(nextRound, false);
            for (File temp : nextRound) {
                temp.delete();
            }
            return finalResult;
        }

        // A pair of images gets a second stitchOnce attempt if the first returns null.
        if (count == 2) {
            Mat result = stitchOnce(imageFiles);
            if (result != null) {
                return result;
            }
        }
        return stitchOnce(imageFiles);
    }

    private Mat stitchOnce(List<File> imageFiles) {
        Mat outMat = new Mat(width, height, org.opencv.core.a.c);
        String[] paths = new String[imageFiles.size()];

        int pathCount = imageFiles.size();
        for (int i = 0; i < pathCount; i++) {
            paths[i] = imageFiles.get(i).getAbsolutePath();
        }
        // A grid size of 1 is passed, and a return of 1 means outMat holds the result; on any
        // other value the Mat is handled and null is returned.
        if (stitch(outMat.nativeObj, paths, 1) == 1) {
            return outMat;
        }

        outMat.c();
        return null;
    }
}
