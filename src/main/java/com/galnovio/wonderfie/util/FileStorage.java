/*
 * Builds the app's file-system paths and carries out its basic file operations. Path getters join
 * a base directory (app files dir, cache dir, DCIM or external storage) with a fixed subpath, and
 * the folder getters create that directory through ensureDir. The media folders under DCIM take
 * their folder name and file prefix from the File section of ConfigManager, read once when the
 * class loads. The download and stream savers write to a ".det" side file that is renamed onto the
 * target afterwards; other helpers copy, read and write files, clear cache folders on a weekly
 * timer kept in SharedPreferences, and move a folder tree while reporting paths to
 * CommonUtils.notifyImageAdded.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileStorage {
    /**
     * Both values are read during class initialization, so later config changes are not seen;
     * getString returns "" rather than null for a missing key, so the path joins below never
     * contain "null".
     */
    private static final String mainFolder = ConfigManager.getInstance().getString("File", "main");
    private static final String filePrefix = ConfigManager.getInstance().getString("File", "prefix");

    /**
     * Each base-path getter returns the path with a trailing File.separator, or "" if the lookup
     * throws; for example, getExternalCacheDir can return null, and calling getPath on it then
     * throws.
     */
    public static String getFilesDirPath() {
        try {
            return WFApp.getInstance().getFilesDir().getPath() + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getInternalCacheDirPath() {
        try {
            return WFApp.getInstance().getCacheDir().getPath() + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getExternalCacheDirPath() {
        try {
            return WFApp.getInstance().getExternalCacheDir().getPath() + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getExternalStorageDirPath() {
        try {
            return Environment.getExternalStorageDirectory().getPath() + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the internal cache directory; getExternalCacheDirPath is a separate getter and is
     * not used here.
     */
    public static String getCacheDirPath() {
            return getInternalCacheDirPath();
    }

    /**
     * Missing directories are created with mkdirs, and the input is returned unchanged whether or
     * not creation worked, so callers get a path even when the directory could not be made.
     */
    private static String ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    private static String getDcimDirPath() {
        try {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Two Build.BRAND checks and one Build.MANUFACTURER check pick vendor-specific folders under
     * DCIM; a device that matches none of them gets the DCIM absolute path plus "/Camera", with no
     * trailing separator.
     */
    public static String getCameraDirPath() {
        return ensureDir(
                Build.BRAND.equalsIgnoreCase("sony") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "100ANDRO" :
                        Build.BRAND.equalsIgnoreCase("meizu") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() :
                                Build.MANUFACTURER.equalsIgnoreCase("SHARP") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "101SHARP" :
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera"
        );
    }

    /**
     * Uses the same checks as getCameraDirPath, but two of the matched devices map to different
     * subfolders for video, so their photo and video paths differ.
     */
    public static String getCameraVideoDirPath() {
        return ensureDir(
                Build.BRAND.equalsIgnoreCase("sony") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "100ANDRO" :
                        Build.BRAND.equalsIgnoreCase("meizu") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Video" :
                                Build.MANUFACTURER.equalsIgnoreCase("SHARP") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "100SHARP" :
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera"
        );
    }

    ///////////////////////////////
    // DO NOT CHANGE THESE PATHS //
    ///////////////////////////////

    public static String getAppImageDirPath() {
        // Example: with mainFolder "M" and filePrefix "P", this gives <DCIM>/M/P_Image/, and the
        // trailing slash is part of the prefix that isInAppImageDir tests against.
        return ensureDir(getDcimDirPath() + mainFolder + "/" + filePrefix + "_Image/");
    }

    public static String getAppVideoFolderPath() {
        return ensureDir(getDcimDirPath() + mainFolder + "/" + filePrefix + "_Video/");
    }
    /**
     * Names the same directory as getAppVideoFolderPath but without the trailing slash, so a
     * caller that appends a file name here must add the separator itself.
     */
    public static String getAppVideoDirPath() {
        return ensureDir(getDcimDirPath() + mainFolder + "/" + filePrefix + "_Video");
    }

    public static String getAppPortraitDirPath() {
        return ensureDir(getDcimDirPath() + mainFolder + "/" + filePrefix + "_Portrait/");
    }

    public static boolean isInAppImageDir(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return filePath.startsWith(getAppImageDirPath());
    }

    public static String getAppVideoIconDirPath() {
        return ensureDir(getDcimDirPath() + mainFolder + "/" + filePrefix + "_VideoIcon");
    }

    //////////////////////
    // INTERNAL FOLDERS //
    //////////////////////

    public static String getLogDirPath() {
        // Internal folders sit under the app's files dir; if getFilesDirPath fell back to "",
        // these become relative paths such as "log/".
        return ensureDir(getFilesDirPath() + "log/");
    }

    public static String getFontDirPath() {
        return ensureDir(getFilesDirPath() + "font/");
    }

    public static String getMagTempDirPath() {
        return ensureDir(getFilesDirPath() + "mag_temp/");
    }

    public static String getStarTempDirPath() {
        return ensureDir(getFilesDirPath() + "star_temp/");
    }

    public static String getPortraitTempDirPath() {
        return ensureDir(getFilesDirPath() + "portrait_temp/");
    }

    public static String getUserDirPath() {
        return ensureDir(getFilesDirPath() + "user/");
    }

    public static String getBookAlbumDirPath() {
        // The book folders are two levels deep; mkdirs also creates book/ when it is missing.
        return ensureDir(getFilesDirPath() + "book/album/");
    }

    public static String getBookMagazineDirPath() {
        return ensureDir(getFilesDirPath() + "book/magazine/");
    }

    public static String getBookExploreDirPath() {
        return ensureDir(getFilesDirPath() + "book/explore/");
    }

    public static String getBookAttachDirPath() {
        return ensureDir(getFilesDirPath() + "book/attach/");
    }

    public static String getDockDirPath() {
        return ensureDir(getFilesDirPath() + "dock/");
    }

    ///////////////
    // FILE OPS //
    ///////////////
    private static boolean ensureParentDir(String filePath) {
        // The parent dir is the text before the last '/', so "/a/b/c.jpg" gives "/a/b", and
        // "/c.jpg" gives "", which returns false. A non-empty path must contain '/', because
        // substring(0, -1) throws. Returns true when the dir already exists or mkdirs succeeds.
        boolean result = false;

        String dirPath = null;
        if (!TextUtils.isEmpty(filePath)) {
            dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
        }

        if (!TextUtils.isEmpty(dirPath)) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                result = dir.mkdirs();
            } else {
                result = true;
            }
        }
        return result;
    }


    /**
     * Returns true only when the source is a regular file, the destination's parent dir exists or
     * was made, and the copy in 5 KB chunks finished without an IOException; an existing
     * destination file is overwritten.
     */
    public static boolean copyFile(String srcFilePath, String dstFilePath) {
        File f = new File(srcFilePath);
        if (f.isFile() && ensureParentDir(dstFilePath)) {
            try {
                InputStream fosfrom = new FileInputStream(f);
                try {
                    OutputStream fosto = new FileOutputStream(dstFilePath);
                    try {
                        byte bt[] = new byte[1024 * 5];
                        int c;
                        while ((c = fosfrom.read(bt)) != -1) {
                            fosto.write(bt, 0, c);
                        }
                        fosto.flush();
                    } finally {
                        fosto.close();
                    }
                } finally {
                    fosfrom.close();
                }
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String buildHashedPath(String path, String url) {
        // Uses the same naming as DownloadManager.buildCachePath: the hash of the URL's bytes
        // appended to path, with no separator added.
        return path + CommonUtils.md5Hex(url.getBytes());
    }


    /**
     * Bytes already in p_filePath + ".det" are kept, and only the rest is requested with a Range
     * header; the finished side file is then renamed onto the target. Returns true when the rename
     * succeeds or the target already existed; an exception or a failed rename ends with the side
     * file deleted and false.
     */
    public static boolean downloadFile(String url, String p_filePath) {
        AppLog.info(FileStorage.class, "p_filePath:" + p_filePath);
        if (ensureParentDir(p_filePath)) {
            AppLog.info(FileStorage.class, "start save file:" + url);
            File file = new File(p_filePath + ".det"); // 支持断点续传
            long downloadedSize = 0;
            if (file.exists()) {
                downloadedSize = file.length();
            }
            HttpURLConnection cn = null;
            try {
                URL cUrl = new URL(url);
                cn = (HttpURLConnection) cUrl.openConnection();
                // Both timeouts are 10,000 ms, that is 10 seconds for connecting and for each
                // read.
                cn.setConnectTimeout(10000);
                cn.setReadTimeout(10000);
                byte[] buffer = new byte[1024];
                int offset;
                // Example: a 300 KB side file sends "bytes=307200-"; with no side file the header
                // is "bytes=0-", which asks for the whole body.
                cn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                cn.setAllowUserInteraction(true);
                BufferedInputStream bis = new BufferedInputStream(cn.getInputStream());
                try {
                    RandomAccessFile oSavedFile = new RandomAccessFile(p_filePath + ".det", "rw");
                    try {
                        // Any status other than 206 Partial Content is treated as a full body; a
                        // server that ignores Range and replies 200 would otherwise have its whole
                        // body written after the old bytes.
                        if (cn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            // The whole body is sent, so writing starts again at offset 0.
                            downloadedSize = 0;
                            oSavedFile.setLength(0);
                        }
                        while ((offset = bis.read(buffer)) > 0) {
                            synchronized (oSavedFile) {
                                // Writing at the running offset continues after the existing
                                // bytes: with 307200 bytes present and a 206 reply, the first
                                // chunk lands at offset 307200.
                                oSavedFile.seek(downloadedSize);
                                oSavedFile.write(buffer, 0, offset);
                                downloadedSize += offset;
                            }
                        }
                    } finally {
                        oSavedFile.close();
                    }
                } finally {
                    bis.close();
                }
                // When the target already exists, the rename is skipped and true is returned.
                if (!new File(p_filePath).exists()) {
                    boolean renamed = file.renameTo(new File(p_filePath));
                    cn.disconnect();
                    AppLog.info(FileStorage.class, "end save file:" + url + ",p_filepath:" + p_filePath);
                    if (renamed) {
                        return true;
                    } else {
                        AppLog.debug(FileStorage.class, "rename failed");
                    }
                } else {
                    return true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (cn != null) {
                    cn.disconnect();
                }
            }
            // Reached after any failure that follows the parent-dir check; deleting the side file
            // means the next attempt starts from byte 0 instead of resuming.
            if (file.exists()) {
                boolean b = file.delete();
                String path = file.getPath();
                AppLog.info(FileStorage.class, b + ",delete:" + path);
            }
        }
        AppLog.debug(FileStorage.class, "save file error:" + url);
        return false;
    }

    /**
     * Any earlier side file is truncated first, so nothing is resumed here; the result is that of
     * the final rename. The caller keeps ownership of is: it is wrapped but never closed in this
     * method.
     */
    public static boolean saveStream(InputStream is, String p_filePath) {
        if (ensureParentDir(p_filePath)) {
            try {
                long downloadedSize = 0;
                File file = new File(p_filePath + ".det");
                byte[] buffer = new byte[1024];
                int offset;
                BufferedInputStream bis = new BufferedInputStream(is);
                RandomAccessFile oSavedFile = new RandomAccessFile(p_filePath + ".det", "rw");
                try {
                    oSavedFile.setLength(0);
                    while ((offset = bis.read(buffer)) > 0) {
                        synchronized (oSavedFile) {
                            oSavedFile.seek(downloadedSize);
                            oSavedFile.write(buffer, 0, offset);
                            downloadedSize += offset;
                        }
                    }
                } finally {
                    oSavedFile.close();
                }
                boolean renamed = file.renameTo(new File(p_filePath));
                AppLog.info(FileStorage.class, "end save file");
                return renamed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String readFileText(String filePath) {
        return readFileContent(filePath, false);
    }

    /**
     * Reads line by line in the platform default charset; a file holding "a\r\nb" gives "ab" with
     * needRemoveEnter and "a\nb\n" without it, so the last line also gets "\n". Exceptions are
     * only printed, so an unreadable file gives "" or whatever was read before the error.
     */
    public static String readFileContent(String filePath, boolean needRemoveEnter) {
        StringBuffer sb = new StringBuffer();
        File file = new File(filePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if (needRemoveEnter) {
                    sb.append(tempString);
                } else {
                    sb.append(tempString + "\n");
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Overwrites the file with content.getBytes() in the default charset; the parent dir is not
     * created, so a missing folder shows up only as a printed FileNotFoundException.
     */
    public static void writeFile(String filePath, String content) {
        try {
            FileOutputStream FOut = new FileOutputStream(filePath);
            try {
                FOut.write(content.getBytes());
            } finally {
                FOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearExpiredCache() {
        long lastOpenAppTime = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getLong("openAppTime", 0);
        // A stored 0, the default for a missing key, means no timestamp yet: the current time is
        // recorded and nothing is deleted on this run.
        if (lastOpenAppTime == 0) {
            WFApp.getInstance()
                    .getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit().putLong("openAppTime", System.currentTimeMillis()).commit();
        } else {
            // clear at most once a week
            if (System.currentTimeMillis() - lastOpenAppTime > 604800000L) {
                // 604800000 ms is 7 × 24 × 3600 × 1000; the timestamp is reset only after a clear,
                // so it records the last clear rather than the last launch.
                deleteFilesIn(getInternalCacheDirPath());
                deleteFilesIn(FileStorage.getStarTempDirPath());
                WFApp.getInstance()
                        .getSharedPreferences("data", Context.MODE_PRIVATE)
                        .edit().putLong("openAppTime", System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * Deletes only the direct children; File.delete does not remove a non-empty subfolder, and
     * failed deletes are ignored.
     */
    public static void deleteFilesIn(String folderPath) {
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Removes the file, then its row in the MediaStore external images table matched on the DATA
     * column; for a file in a DCIM folder other than DCIM/Camera, it also passes the path to
     * CommonUtils.notifyImageAdded with false. Nothing happens when the file does not exist.
     */
    public static void deleteMediaFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            WFApp.getInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
            String folder = file.getParent();
            if (folder != null && folder.contains("/DCIM/")
                    && !folder.contains("/DCIM/Camera")) {
                AppLog.info(FileStorage.class, "start scan gallery");
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{filePath}, false);
            }
        }
    }

    public static String toFileUri(String filePath) {
        if (!filePath.startsWith("file://")) {
            return "file://" + filePath;
        }
        return filePath;
    }

    public static void migrateFiedoraFolder() {
        // Moves the named folder at the external storage root to the same name under DCIM; the
        // boolean result is dropped.
        moveDirContents(getExternalStorageDirPath() + "Fiedora", getDcimDirPath() + "Fiedora");
    }

    /**
     * Each file is renamed into toDir, and its old and new paths are passed to
     * CommonUtils.notifyImageAdded with false and then true; each subfolder is handled by a
     * recursive call with the matching subpath. Returns whether fromDir itself could be deleted,
     * which File.delete allows only when the folder ended up empty, so one file that failed to
     * move makes the result false.
     */
    private static boolean moveDirContents(String fromDir, String toDir) {
        File fromFile = new File(fromDir);
        if (!fromFile.exists() || !fromFile.isDirectory()) {
            return false;
        }

        File toFile = new File(toDir);
        if (!toFile.exists()) {
            toFile.mkdirs();
        }

        File[] files = fromFile.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                String from = file.getAbsolutePath();
                String to = toFile.getAbsolutePath();

                File fromFileInner = new File(from);
                if (!fromFileInner.exists() || !fromFileInner.isFile()) {
                    continue;
                }

                String toDirInner = to;
                File toDirInnerFile = new File(toDirInner);
                if (!toDirInnerFile.exists()) {
                    toDirInnerFile.mkdirs();
                }

                // renameTo does not copy data; when it fails, the file stays where it was and
                // neither notification is sent.
                if (fromFileInner.renameTo(new File(toDirInner + File.separator + fromFileInner.getName()))) {
                    CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{from}, false);
                    CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{toDirInner + File.separator + fromFileInner.getName()}, true);
                }
            } else if (file.isDirectory()) {
                moveDirContents(file.getAbsolutePath(), toFile.getAbsolutePath() + File.separator + file.getName());
            }
        }
        return fromFile.delete();
    }
}
