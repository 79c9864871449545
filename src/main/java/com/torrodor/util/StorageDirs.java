/*
 * Builds the app's storage folders once per process and publishes their paths in static fields for
 * other code to read. Each path argument overrides its default and every folder is created if
 * absent; the Party video and image folders have no override. The first call fixes the paths: once
 * initialized is set, later calls with other arguments change nothing.
 */
package com.torrodor.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 存储目录工具类
 * 管理应用存储目录的初始化和创建
 */
public final class StorageDirs {
    public static boolean initialized;
    public static String videoDir;
    public static String videoIconDir;
    public static String captureDir;
    public static String imageDir;
    public static String imageIconDir;
    public static String panoramaDir;
    public static String rootDir;
    public static String partyVideoDir;
    public static String partyImageDir;

    /**
     * 初始化存储目录（使用默认路径）
     */
    public static void initDefault() {
        init(null, null, null, null, null, null, null);
    }

    /**
     * 初始化存储目录
     * @param rootPath 根目录路径
     * @param videoPath 视频目录路径
     * @param videoIconPath 视频图标目录路径
     * @param imagePath 图片目录路径
     * @param imageIconPath 图片图标目录路径
     * @param capturePath 捕获目录路径
     * @param panoramaPath 全景目录路径
     */
    public static void init(String rootPath, String videoPath, String videoIconPath,
                            String imagePath, String imageIconPath, String capturePath, String panoramaPath) {
        if (!initialized) {
            // With a storage directory of /sdcard, for example, the default video path becomes
            // /sdcard/TorroDor/Video.
            File storage = Environment.getExternalStorageDirectory();

            // A null or empty path falls back to a default under external storage. The defaults
            // never follow a custom rootPath; each one is always built from the storage directory
            // plus "TorroDor".
            if (TextUtils.isEmpty(rootPath))
                rootDir = String.format("%s/%s", storage, "TorroDor");
            else
                rootDir = rootPath;
            createDir(rootDir);
            // The default TorroDor folder is created even when rootPath overrides it, because
            // every default subfolder is built inside it.
            createDir(String.format("%s/%s", storage, "TorroDor"));

            if (TextUtils.isEmpty(videoPath))
                videoDir = String.format("%s/%s/Video", storage, "TorroDor");
            else
                videoDir = videoPath;
            createDir(videoDir);

            if (TextUtils.isEmpty(videoIconPath))
                videoIconDir = String.format("%s/%s/VideoIcon", storage, "TorroDor");
            else
                videoIconDir = videoIconPath;
            createDir(videoIconDir);

            if (TextUtils.isEmpty(imagePath))
                imageDir = String.format("%s/%s/Image", storage, "TorroDor");
            else
                imageDir = imagePath;
            createDir(imageDir);

            if (TextUtils.isEmpty(imageIconPath))
                imageIconDir = String.format("%s/%s/ImageIcon", storage, "TorroDor");
            else
                imageIconDir = imageIconPath;
            createDir(imageIconDir);

            if (TextUtils.isEmpty(capturePath))
                captureDir = String.format("%s/%s/Capture", storage, "TorroDor");
            else
                captureDir = capturePath;
            createDir(captureDir);

            if (TextUtils.isEmpty(panoramaPath))
                panoramaDir = String.format("%s/%s/Panorama", storage, "TorroDor");
            else
                panoramaDir = panoramaPath;
            createDir(panoramaDir);

            // The Party parent must come first: createDir uses mkdir, which makes only the last
            // path segment, so the two children would not be created without it.
            createDir(String.format("%s/%s/Party", storage, "TorroDor"));
            partyVideoDir = String.format("%s/%s/Party/Video", storage, "TorroDor");
            createDir(partyVideoDir);
            partyImageDir = String.format("%s/%s/Party/Image", storage, "TorroDor");
            createDir(partyImageDir);
            // Set only after every path field has been filled and its folder creation attempted.
            initialized = true;
        }
    }

    /**
     * 创建目录
     * @param path 目录路径
     */
    private static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir's result is ignored and it creates one level only, so a path whose parent is
            // missing stays absent without any error.
            dir.mkdir();
        }
    }
}
