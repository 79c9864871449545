/*
 * Reads app settings from the private SharedPreferences file "settings", fetching it from the
 * application on each call. Each getter's second argument is the value used when the key has never
 * been written. News alerts, beep, sync and the late-beauty white and blur options default on; the
 * rest default to off or 0.
 */
package com.galnovio.wonderfie.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

public final class Preferences {
	
	public static SharedPreferences getPreferences() {
		return WFApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	public static boolean isNewsAlertEnabled()
	{
		return getPreferences().getBoolean("nofi_newsAlert", true);
	}
	
	public static boolean isSystemBeepEnabled()
	{
		return getPreferences().getBoolean("nofi_systemBeep", true);
	}
	
	public static boolean isWifiSyncEnabled()
	{
		return getPreferences().getBoolean("sync_wifi", false);
	}
	
	public static boolean isSyncEnabled()
	{
		return getPreferences().getBoolean("sync", true);
	}
	
	public static int getAlbumViewType()
	{
		return getPreferences().getInt("album_view_type", 0);
	}
	
	public static boolean isLateBeautyEnabled()
	{
		return getPreferences().getBoolean("graph_late_beauty", false);
	}
	
	public static void resetLateBeauty()
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("graph_late_beauty", false);
		// commit writes synchronously on the calling thread, and its success result is ignored.
		editor.commit();
	}
	
	public static boolean isLateBeautyWhiteEnabled()
	{
		return getPreferences().getBoolean("graph_late_beauty_white", true);
	}
	
	public static boolean isLateBeautyBlurEnabled()
	{
		return getPreferences().getBoolean("graph_late_beauty_blur", true);
	}
	
	public static boolean isSaveOriginalEnabled()
	{
		return getPreferences().getBoolean("graph_save_original", false);
	}
}
