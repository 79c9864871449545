package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a text or a file to WhatsApp through ACTION_SEND. Both return false when WhatsApp cannot
 * take the intent, for example when it is not installed.
 */
public final class WhatsAppShare {

	public static boolean shareText(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return send(activity, intent);
	}

	/**
	 * An empty text sends the file alone.
	 */
	public static boolean shareFile(Activity activity, Uri uri, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (text != null && text.length() > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		return send(activity, intent);
	}

	private static boolean send(Activity activity, Intent intent) {
		intent.setPackage("com.whatsapp");
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
