/*
 * Turns values into display text. A panorama type code becomes a localized label, and a
 * millisecond duration becomes an HH:MM:SS string with optional milliseconds.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.ui.R;

import java.util.Locale;

/**
 * 有关Text的方法合集
 */
public final class TextFormatter
{
    /**
     * 根据全景类型，提供显示文字
     *
     * @return 显示文字
     */
    public static String getPanoramaTypeLabel(Context context, int panoramaType)
    {
        String panoramaTypeString = null;
        // 10: 180度, 40: 180度居中, 20: 360度
        if(panoramaType == 10)
        {
            panoramaTypeString = context.getString(R.string.gw_panorama_180);
        }
        else if(panoramaType == 40)
        {
            panoramaTypeString = context.getString(R.string.gw_panorama_180_center);
        }
        else if(panoramaType == 20)
        {
            panoramaTypeString = context.getString(R.string.gw_panorama_360);
        }

        // Any other type code leaves the string null, so the generic Panorama label is used.
        if(TextUtils.isEmpty(panoramaTypeString))
        {
            panoramaTypeString = context.getString(R.string.Panorama);
        }

        return panoramaTypeString;
    }

    /**
     * 时间格式化
     *
     * @param duration     毫秒时间戳
     * @param needMillisec 是否需要毫秒
     * @return 时间格式化
     */
    public static String formatDuration(long duration, boolean needMillisec)
    {
        // For example, 3723456 ms gives 3723 s, which splits into hours 1, min 2, sec 3 and
        // millisec 456, giving "01:02:03.456". Hours do not wrap at 24.
        long seconds = duration / 1000L;
        long hours = seconds / 3600L;
        long min = seconds % 3600L;
        min /= 60L;
        long sec = seconds % 3600L % 60L;
        long millisec = duration % 1000L;
        String formatDuration = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, min, sec);
        if (needMillisec)
        {
            formatDuration += String.format(Locale.getDefault(), ".%03d", millisec);
        }
        return formatDuration;
    }
}
