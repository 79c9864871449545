/*
 * putPreference writes one typed value to any named preferences file and commits it; the other
 * preference readers use fixed keys in "TorroDor", with the two selection checks comparing a
 * stored device address against a given one. applyTextStyle picks alpha and size per manufacturer,
 * and bytesToInt decodes two bytes.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import com.torrodor.device2.DeviceInfo;

/**
 * Static helpers over the "TorroDor" preferences file, plus text styling.
 */
public final class PrefsHelper {
	public static int bufferSize = 1024;

	public static void putPreference(Context context, String name, String key, Object obj) {
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		// Only Boolean, Integer, Long, Float and String are written; any other type or null leaves
		// the file unchanged, though commit still runs.
		if (obj instanceof Boolean)
			editor.putBoolean(key, Boolean.parseBoolean(obj.toString()));
		else if (obj instanceof Integer)
			editor.putInt(key, Integer.parseInt(obj.toString()));
		else if (obj instanceof Long)
			editor.putLong(key, Long.parseLong(obj.toString()));
		else if (obj instanceof Float)
			editor.putFloat(key, Float.parseFloat(obj.toString()));
		else if (obj instanceof String) {
			editor.putString(key, obj.toString());
		}
		editor.commit();
	}

	public static int getFlashMode(Activity activity) {
		return activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Flash_Mode", 1);
	}

	public static void applyTextStyle(TextView textView) {
		// Alpha, size and layer type depend on DeviceInfo.manufacturer, matched
		// case-insensitively.
		if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")) {
			textView.setAlpha(0.9f);
			// Sizes are in dip, so 250 scales with screen density.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250f);
		} else if (DeviceInfo.manufacturer.equalsIgnoreCase("OPPO")) {
			textView.setAlpha(0.7f);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150f);
			textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			textView.setAlpha(0.7f);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200f);
		}
		textView.getPaint().setFakeBoldText(true);
	}

	public static String getSelectRemoteAddress(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		String address = sharedPreferences.getString("Select_Remote_Address", null);
		return address;
	}

	public static boolean isSelectedRemote(Context context, String address) {
		boolean opt = false;
		String selected = getSelectRemoteAddress(context);
		// An unset or empty stored address gives false; otherwise the match is exact and
		// case-sensitive, and a null address gives false.
		if (!TextUtils.isEmpty(selected))
			opt = selected.equals(address);
		return opt;
	}

	public static String getSelectDockAddress(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getString("Select_Dock_Address", null);
	}

	/**
	 * Same rule as isSelectedRemote, applied to "Select_Dock_Address".
	 */
	public static boolean isSelectedDock(Context context, String address) {
		boolean matches;
		String selected;
		selected = getSelectDockAddress(context);
		matches = false;
		if (!TextUtils.isEmpty(selected))
			matches = selected.equals(address);
		return matches;
	}

	// Reads the first two bytes as a big-endian unsigned value
	public static int bytesToInt(byte bytes[]) {
		// For {0x01, 0x02}: value becomes 1, then 1 << 8 | 2 = 258. Masking with 0xff turns byte
		// -1 into 255, so results run 0 to 65535; bytes past the second are ignored and fewer than
		// two throw ArrayIndexOutOfBoundsException.
		int value = 0;
		for (int index = 0; index < 2;) {
			byte current = bytes[index];
			int shifted = value << 8;
			value = current & 0xff | shifted;
			index++;
		}
		return value;
	}
}
