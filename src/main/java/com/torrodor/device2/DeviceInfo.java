/*
 * Collects device details (Build properties, the OpenGL ES version the device reports, a library
 * or app version, camera megapixels and the text of /proc/cpuinfo) into a device.txt file under an
 * AcmeCam folder in external storage. saveDeviceInfo writes the file from scratch first. Every
 * later piece goes through appendToDeviceFile, which reads the whole file back with readFileText
 * and rewrites it with the new text at the end. Most errors are swallowed, so a failed step leaves
 * the file shorter rather than stopping the rest.
 */
package com.torrodor.device2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.torrodor.camera.CameraUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;

@SuppressWarnings("deprecation")
public final class DeviceInfo {
    /**
     * Build values are captured once, when the class is initialised.
     */
    public static final String board = Build.BOARD;
    public static final String brand = Build.BRAND;
    public static final String cpuAbi = Build.CPU_ABI;
    public static final String device = Build.DEVICE;
    public static final String display = Build.DISPLAY;
    public static final String fingerprint = Build.FINGERPRINT;
    public static final String host = Build.HOST;
    public static final String buildId = Build.ID;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
    public static final String product = Build.PRODUCT;
    public static final String tags = Build.TAGS;
    public static final String type = Build.TYPE;
    public static final String user = Build.USER;
    public static final String versionRelease = Build.VERSION.RELEASE;

    private static final File externalStorageDir = Environment
            .getExternalStorageDirectory();
    /**
     * The external storage path already starts with a slash, so for example "/storage/emulated/0"
     * gives "//storage/emulated/0/AcmeCam". File collapses the doubled slash when it parses the
     * path.
     */
    private static final String appDirPath = String.format("/%s/%s",
            externalStorageDir, "AcmeCam");
    private static final String deviceFilePath = appDirPath + File.separator
            + "device.txt";

    public static void saveDeviceInfo(Activity activity) {

        try {
            ActivityManager am = (ActivityManager) (activity.getSystemService(Context.ACTIVITY_SERVICE));
            ConfigurationInfo info = am.getDeviceConfigurationInfo();
            // reqGlEsVersion packs major and minor into one int, so 0x00030000 becomes "30000"
            // here.
            String openGlEs = Integer.toHexString(info.reqGlEsVersion);

            String strWrite = "Brand:" + brand;
            strWrite += "\nModel:" + model;
            strWrite += "\nManufacturer:" + manufacturer;
            strWrite += "\nOpenGL ES :" + openGlEs;
            strWrite += "\nAndroid Version :"+versionRelease;
            strWrite += "\nCPU ABI :"+cpuAbi;

            String strVersionWrite = readLibraryVersion(activity);
            String strLibVerWrite = strWrite
                    + "\nLibrary Version :" + strVersionWrite;

            try {
                File fileDevice = new File(deviceFilePath);
                // An existing file is deleted because the FileOutputStream below recreates it. A
                // missing file first needs its parent folders, or the stream cannot open.
                if (fileDevice.exists()) {
                    fileDevice.delete();
                } else {
                    (new File(fileDevice.getParent())).mkdirs();
                    fileDevice.createNewFile();
                }
                // file的OutputStream物件
                FileOutputStream outStream = new FileOutputStream(fileDevice);
                // 透過OutputStreamWriter來轉換
                OutputStreamWriter writer = new OutputStreamWriter(outStream);
                writer.append(strLibVerWrite);
                writer.close();
                outStream.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }

            // Camera lines are added only on API 18 and above. Each call reads and rewrites the
            // whole file once.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                appendToDeviceFile("Front Camera :"
                        + formatMegapixels(CameraUtils.getFrontCameraMegapixels())
                        + " (Megapixel)");
                appendToDeviceFile("Back Camera :"
                        + formatMegapixels(CameraUtils.getBackCameraMegapixels())
                        + " (Megapixel)");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // This runs outside the try, so CPU info is still appended after a RuntimeException in the
        // steps above.
        String strCpuInfo = readCpuInfo();
        appendToDeviceFile(strCpuInfo);
    }

    private static String formatMegapixels(float megapixels) {
        // Uses the default locale with at most two decimals and no forced trailing zeros, so 13.0f
        // gives "13".
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        String strBackCameraMegapixels = numberFormat.format(megapixels);
        return strBackCameraMegapixels;
    }

    /**
     * Prefers the GW_Ver.txt asset. Every line gets a trailing newline and every "library"
     * substring is removed, so "library 1.2" yields " 1.2\n".
     */
    private static String readLibraryVersion(Activity activity) {
        StringBuffer sb = null;
        AssetManager am = activity.getAssets();
        try {
            InputStream is = am.open("GW_Ver.txt");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));
            sb = new StringBuffer();
            String str = null;
            while ((str = reader.readLine()) != null) {
                sb.append(str + "\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String strVersionWrite = null;
        // sb stays null only when the asset could not be opened. A read failure after opening
        // keeps the partial text.
        if (sb != null)
            strVersionWrite = sb.toString().replace("library", "");
        else {

            // Fallback is the package versionName, or "0" if the package cannot be found.
            try {
                return activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "0";
            }
        }

        return strVersionWrite;
    }

    /**
     * Rewrites the file as its old text plus strAppend, with no separator added. Any exception,
     * such as a missing parent folder, silently skips the append.
     */
    public static void appendToDeviceFile(String strAppend) {
        try {
            File fileDevice = new File(deviceFilePath);
            // readFileText ends each line with "\n", so appended text starts on a new line
            // whenever the file already has content. A missing file reads as "".
            String strRead = readFileText(fileDevice);
            FileOutputStream outStream = new FileOutputStream(fileDevice);
            OutputStreamWriter writer = new OutputStreamWriter(outStream);
            writer.append(strRead + strAppend);
            writer.close();
            outStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string when /proc/cpuinfo is absent. A read error keeps whatever lines were
     * already read.
     */
    private static String readCpuInfo() {
        StringBuffer sb = new StringBuffer();
        File fileCpuInfo = new File("/proc/cpuinfo");
        if (fileCpuInfo.exists()) {
            try {
                BufferedReader bReader = new BufferedReader(new FileReader(
                        new File("/proc/cpuinfo")));
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                bReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return sb.toString();
    }

    /**
     * Decodes the file as UTF-8. Any failure returns the text gathered so far, which is "" if the
     * file could not be opened.
     */
    private static String readFileText(File file) {
        StringBuilder builder = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(
                    file), "utf-8"));
            String line;
            while ((line = in.readLine()) != null)
                builder.append(line + "\n");
        } catch (Exception ex) {
        } finally {
            try {
                // The reader is closed in finally so the file handle is released even when reading
                // fails.
                if (in != null)
                    in.close();
            } catch (Exception ignore) {
            }
        }
        return builder.toString();
    }
}
