package com.galnovio.wonderfie.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

/**
 * Widget settings kept in the "data" preferences: the display mode (0 one album, 1 one tag, 2 all
 * albums), the album seq for mode 0 and the tag seq for mode 1.
 */
public final class AppWidgetPrefs {

    private static SharedPreferences prefs() {
        return WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static int getMode() {
        return prefs().getInt("appwidget_mode", 2);
    }

    public static void setMode(int mode) {
        prefs().edit().putInt("appwidget_mode", mode).commit();
    }

    public static int getAlbumSeq() {
        return prefs().getInt("appwidget_album_seq", -1);
    }

    public static void setAlbumSeq(int albumSeq) {
        prefs().edit().putInt("appwidget_album_seq", albumSeq).commit();
    }

    public static int getTagSeq() {
        return prefs().getInt("appwidget_tag_seq", -1);
    }
}
