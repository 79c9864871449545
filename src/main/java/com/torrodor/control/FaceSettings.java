/*
 * Stores the manual camera controls in one private SharedPreferences file: a global on/off switch,
 * plus an exposure index, a white balance and an ISO value kept separately for each camera by
 * adding the camera id to the key. Every setter writes with apply(), so a get right after a set in
 * the same process already sees the new value.
 */
package com.torrodor.control;

import android.content.Context;
import android.hardware.Camera;

// 负责：保存选中的配置项
public final class FaceSettings {

	public static final int FUNCTION_EXPOSURE = 1;
	public static final int FUNCTION_ISO = 2;
	public static final int FUNCTION_WHITE_BALANCE = 3;

	/**
	 * Plain concatenation, so "exposure_" with camera 1 gives "exposure_1", and an id of -1 gives
	 * "exposure_-1".
	 */
	private static String keyFor(String setting, int cameraId) {
		return setting + cameraId;
	}

	public static boolean isSwitchOn(Context context) {
		return context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.getBoolean("switch", false);
	}

	public static void setSwitchOn(Context context, boolean isOn) {
		context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.edit().putBoolean("switch", isOn).apply();
	}

	/**
	 * Returns 0 when nothing has been saved for that camera.
	 */
	public static int getExposure(Context context, int cameraId) {
		return context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.getInt(keyFor("exposure_", cameraId), 0);
	}

	public static void setExposure(Context context, int cameraId, int value) {
		context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.edit().putInt(keyFor("exposure_", cameraId), value).apply();
	}

	/**
	 * Falls back to the platform's auto white balance constant when nothing is saved.
	 */
	public static String getWhiteBalance(Context context, int cameraId) {
		return context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.getString(keyFor("white_balance_", cameraId), Camera.Parameters.WHITE_BALANCE_AUTO);
	}

	public static void setWhiteBalance(Context context, int cameraId, String value) {
		context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.edit().putString(keyFor("white_balance_", cameraId), value).apply();
	}

	/**
	 * Falls back to "auto" when no ISO is saved for that camera.
	 */
	public static String getIso(Context context, int cameraId) {
		return context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.getString(keyFor("iso_", cameraId), "auto");
	}

	public static void setIso(Context context, int cameraId, String value) {
		context.getSharedPreferences("GwManualOption", Context.MODE_PRIVATE)
				.edit().putString(keyFor("iso_", cameraId), value).apply();
	}

}
