/*
 * Holds process-wide image-filter state behind a lazily created singleton: the current bitmap,
 * whether the native libraries are loaded, and whether the filter assets have been copied.
 * loadNativeLibs loads the OpenCV and JNI libraries, and loadFilters copies six filter assets into
 * filterDir. The static initializer sets filterDir from the application's files directory when the
 * class is first loaded. The two flags turn repeat calls into no-ops.
 */
package com.galnovio.graphlibray;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.wonderfie.WFApp;

import java.io.File;

public final class FilterManager {
    private static FilterManager instance;
    private Bitmap                     bitmap;
    private boolean                    nativeLoaded = false;
    private boolean                    filtersLoaded = false;
    public static FilterManager getInstance() {
        if(instance==null) {
            instance = new FilterManager();
        }
        return instance;
    }
    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public final Bitmap getBitmap() {
        return this.bitmap;
    }
    public final void loadNativeLibs() {
        // If either loadLibrary throws UnsatisfiedLinkError, nativeLoaded stays false, so a later
        // call tries both loads again.
        if (!this.nativeLoaded) {
            try {
                System.loadLibrary("opencv_java3");
                System.loadLibrary("HvJni");
                this.nativeLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    // Copies the asset at assetPrefix + name into dir unless it is already there
    private static void copyAssetIfMissing(String assetPrefix, String dir, String name) {
        // A file that already exists is kept as it is, even if its content differs from the asset.
        if (!new File(dir, name).exists()) {
           FileUtil.copyAssetFile(WFApp.getInstance(), assetPrefix + name, dir, name);
        }
    }

    public final void loadFilters() {
        if (this.filtersLoaded) {
            return;
        }
        // The flag is set before any copy runs, so a failed copy is not retried on a later call.
        this.filtersLoaded = true;
        String path = "filter/";
        copyAssetIfMissing(path, filterDir, "LomoMask");
        copyAssetIfMissing(path, filterDir, "phbackground");
        copyAssetIfMissing(path, filterDir, "LightleaksMask");
        copyAssetIfMissing(path, filterDir, "sharedboard");
        copyAssetIfMissing(path, filterDir, "sharedoverlay");
        copyAssetIfMissing(path, filterDir, "sharedvignette");
    }

    public static String filterDir;
    static {
        // The path ends with a slash, and WFApp's instance must already exist when FilterManager
        // is first used.
        filterDir = WFApp.getInstance().getFilesDir()+"/Filter/";
    }
}
