/*
 * Assembles a plain-text diagnostic report and posts it over HTTP from a background thread.
 * sendReport is the entry point. It calls collectDeviceInfo, which gathers the app label and
 * version, readable Build fields, the /proc/cpuinfo text, a core count, cpu0 frequency limits and
 * memory totals into one StringBuffer. sendReport then appends the recording figures the caller
 * passed in. Each helper swallows its own failures and substitutes a fallback such as 0 or
 * "Unknown", so a partly filled report is still sent. The cached core count is the only state kept
 * between calls.
 */
package com.galnovio.media.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class ReportUtil {

    /**
     * Core count cached across calls; -1 means not yet computed. Only a positive value is reused,
     * so a count of 0 is recomputed on the next call.
     */
    private static int sLastCpuCoreCount = -1;

    // 获取CPU核数
    private static int calcCpuCoreCount() {
        if (sLastCpuCoreCount > 0) {
            return sLastCpuCoreCount;
        }

        try {
            // Counts entries whose whole name is "cpu" plus one digit, so cpu0 to cpu9 match while
            // cpufreq, cpuidle or cpu10 do not; a device exposing cpu0 to cpu3 gives 4. If the
            // directory can't be listed, listFiles returns null and .length throws into the
            // fallback below.
            sLastCpuCoreCount = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Exception e) {
            // Any failure in the scan falls back to the processor count the runtime reports.
            sLastCpuCoreCount = Runtime.getRuntime().availableProcessors();
        }

        return sLastCpuCoreCount;
    }

    // 从指定文件中读取第一行，为Integer
    private static int readIntegerFile(String filePath) {
        try {
            // Only the first line is read. parseInt throws on a null line or non-numeric text, and
            // that, like any open failure, ends in the return of 0, so callers get 0 instead of an
            // exception.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)), 1000);
            String line = br.readLine();
            br.close();
            return Integer.parseInt(line);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 获取CPU最小频率
    public static int takeMinCpuFreq() {
        // Reads cpu0's limit only and yields 0 when the file is absent or unreadable;
        // takeMaxCpuFreq does the same for the upper limit.
        return readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
    }

    //获取CPU最大频率
    private static int takeMaxCpuFreq() {
        return readIntegerFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    /**
     * Each line is followed by "\n", so non-empty output ends in a newline, which lets
     * collectDeviceInfo start the next label on a fresh line. On a read error the lines read so
     * far are returned, and the reader is closed either way.
     */
    private static String getStringFromInputStream(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    private static String getCpuInfo() {
        Process process = null;
        try {
            // Runs cat in a child process and reads its stdout. The process is destroyed in
            // finally whether or not reading succeeds, and "Unknown" is returned only when exec
            // itself throws.
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            return getStringFromInputStream(process.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return "Unknown";
    }

    // 获取版本号
    private static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    private static StringBuffer collectDeviceInfo(Context context) {
        StringBuffer builder = new StringBuffer();
        try {
            // The header lines share one try, so a failure part way drops the remaining header
            // lines but not the Build, CPU or memory sections that follow.
            builder.append("Product:"+"RecordDemo"+"\n");
            builder.append("appname:"+getApplicationName(context)+"\n");
            builder.append("SDKVersion:"+ getVersionCode(context)+"\n");
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                builder.append("versionName:"+versionName+"\n");
                builder.append("versionCode:"+versionCode+"\n");
            }
        } catch (Exception e) {
        }

        // Get Model Info
        Field[] fields = Build.class.getDeclaredFields();
        // Covers every field Build declares, not only public ones. field.get(null) yields a value
        // only for static fields; any field that throws, including a null value failing on
        // toString, is silently left out.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String key = field.getName();
                String value = field.get(null).toString();
                builder.append(key + ":" + value + "\n");
            } catch (Exception e) {
            }
        }

        builder.append("CPU INFO:\n").append(getCpuInfo()).append("CPU CORE NUM:").append(calcCpuCoreCount()).append("\n")
                .append("CPU MIN FREQ:").append(takeMinCpuFreq()).append("\n")
                .append("CPU MAX FREQ:").append(takeMaxCpuFreq()).append("\n");

        // Get Memory Info
        builder.append("\n\nMemory Info:\n");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryInfo fills the passed object in place. totalMem and availMem are byte counts,
        // which formatFileSize turns into sizes with units.
        activityManager.getMemoryInfo(memoryInfo);
        long maxMemory = memoryInfo.totalMem;
        long availableMemory = memoryInfo.availMem;
        String formattedMaxMemory = Formatter.formatFileSize(context, maxMemory);
        String formattedAvailMemory = Formatter.formatFileSize(context, availableMemory);
        builder.append("TotalMemory:").append(formattedMaxMemory).append("\n")
                .append("AvailMemory:").append(formattedAvailMemory).append("\n");
        return builder;
    }

    /**
     * Zero-pads minutes and seconds to two digits each: 125 gives 2 and 5, so "02:05". Minutes are
     * not capped, so 3725 gives "62:05".
     */
    private static String timeToString(long totalSeconds) {
        StringBuffer buffer = new StringBuffer();
        int minutes = (int) (totalSeconds / 60);
        int seconds = (int) (totalSeconds % 60);

        if (minutes >= 10) {
            buffer.append(minutes);
        } else {
            buffer.append("0").append(minutes);
        }

        buffer.append(":");

        if (seconds >= 10) {
            buffer.append(seconds);
        } else {
            buffer.append("0").append(seconds);
        }

        return buffer.toString();
    }

    /**
     * The report is built synchronously on the calling thread and the upload runs on a new thread,
     * so no network I/O happens on the caller's thread; the caller gets no result or callback.
     */
    public static void sendReport(final Context context, long timeInSeconds, String resolution, float fpsAvg,
                                  int fpsMax, int fpsMin, int leavesizeMax, boolean crv, String abi, int videoRotationAngle, String rate) {
        String url = getBugReportUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final StringBuffer builder = collectDeviceInfo(context);
        // crv true is written as FrontCamera and false as BackCamera; the duration goes through
        // timeToString.
        builder.append("\n\n\n")
                .append("Camera:").append(crv ? "FrontCamera" : "BackCamera").append("\n")
                .append("Resolution:").append(resolution).append("\n")
                .append("Rotate:").append(videoRotationAngle).append("\n")
                .append("Time:").append(timeToString(timeInSeconds)).append("\n")
                .append("FPS AVG:").append(fpsAvg).append(" Min:").append(fpsMin).append(" Max:").append(fpsMax).append("\n")
                .append("Max Leave Size:").append(leavesizeMax).append("\n")
                .append("Preset:").append(rate).append("\n");
        builder.append("NDK ABI:").append(abi).append("\n");

        // The Runnable can capture builder because it is final, and nothing appends to it after
        // this point, so the thread sends the finished text.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = Build.MODEL;
                    String code = DeviceInfo.getOrCreateDeviceId();
                    String ckv = token + "G/W" + code;
                    // chk is the first 16 characters of md5Hex over the model, the literal "G/W"
                    // and the UUID; it is sent along with those two values.
                    String chk = CommonUtils.md5Hex(ckv.getBytes()).substring(0, 16);
                    // The URL is read again rather than reused from the guard above; a
                    // URISyntaxException is only printed and the report is dropped.
                    HttpRequest httpGet = new HttpRequest(new URI(getBugReportUrl()));
                    httpGet.addParam("model", token);
                    httpGet.addParam("deviceInfo", code);
                    httpGet.addParam("FbType", "video");
                    httpGet.addParam("msg", builder.toString());
                    httpGet.addParam("chk", chk);
                    httpGet.post();
                    // The response body is read only on success, and its value is discarded.
                    if (!httpGet.isFailed()) {
                        httpGet.getResponseString();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static String getBugReportUrl() {
        return "https://app.example/gwFeedback.php";
    }
}
