/*
 * Static helpers for member screens. They load the stored avatar into an ImageView, resolve string
 * resources by name, and decide which login providers to offer. Each provider check requires its
 * SDK class on the classpath, plus either a non-empty credential in AppCredentials or a config
 * entry not set to "false".
 */
package com.galnovio.wonderfie.member;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiemember.R;

public final class MemberUtils {

	/**
	 * With no photo in meminfo, the default drawable is set directly; otherwise ImageLoaderWrapper
	 * is given the photo url along with the same drawable.
	 */
	public static void loadPhoto(ImageView view) {
		String photo = MemberSession.getInstance().getMemInfoValue("photo");
		if (TextUtils.isEmpty(photo)) {
			view.setImageResource(R.drawable.member_user_default_pic);
		} else {
			Drawable defaultDrawable = WFApp.getInstance().getResources().getDrawable(R.drawable.member_user_default_pic);
			ImageLoaderWrapper loader = new ImageLoaderWrapper(FileStorage.getUserDirPath(), defaultDrawable);
			loader.displayWithCallbacks(photo, view, null, null);
		}
	}

	/**
	 * A view whose tag has a non-empty string form is left alone, so an image a caller put there
	 * itself is not replaced.
	 */
	public static void loadPhotoIfNotTagged(ImageView view) {
		Object tag = view.getTag();
		if (tag == null || tag.toString().isEmpty()) {
			loadPhoto(view);
		}
	}

	/**
	 * 获取指定名称的string资源<br/>
	 * 
	 * @param stringName stringName不存在的话就返回原值
	 * @return 指定值
	 */
	public static String getStringByName(String stringName) {
		String result = stringName;
		int id = WFApp.getInstance().getResourceId("string", stringName);
		if (id > 0) {
			result = WFApp.getInstance().getString(id);
		}
		return result;
	}

	public static boolean isLoginDisabled() {
		// Only the exact lower-case string "true" disables login; "TRUE" or any other value leaves
		// it enabled.
		String value = ConfigManager.getInstance().getString("Member", "disableLoginForPaiDuoLa");
		return "true".equals(value);
	}

	public static boolean isFacebookAvailable() {
		// Facebook and Google+ stay on unless the config value equals "false" ignoring case, as
		// long as the SDK class is present.
		return CommonUtils.isClassAvailable("com.facebook.LoginActivity") && !"false".equalsIgnoreCase(ConfigManager.getInstance().getString("Facebook", "enable"));
	}

	public static boolean isAppKeyConfigured() {
		return !TextUtils.isEmpty(AppCredentials.appKey);
	}

	public static boolean isSinaLoginAvailable() {
		// Sina, WeChat, Twitter and QQ need both the SDK class and a non-empty AppCredentials key;
		// no config switch turns them off.
		return CommonUtils.isClassAvailable("com.sina.weibo.sdk.register.mobile.MobileRegisterActivity") && !TextUtils.isEmpty(AppCredentials.sinaAppKey);
	}

	public static boolean isWeChatAvailable() {
		return CommonUtils.isClassAvailable("com.tencent.mm.sdk.openapi.WXMediaMessage") && !TextUtils.isEmpty(AppCredentials.wechatAppId);
	}

	public static boolean isTwitterAvailable() {
		return CommonUtils.isClassAvailable("twitter4j.TwitterFactory") && !TextUtils.isEmpty(AppCredentials.twitterKey);
	}

	public static boolean isQqAvailable() {
		return CommonUtils.isClassAvailable("com.tencent.tauth.AuthActivity") && !TextUtils.isEmpty(AppCredentials.qqAppId);
	}

	public static boolean isGooglePlusAvailable() {
		return CommonUtils.isClassAvailable("com.google.android.gms.plus.Plus") && !"false".equalsIgnoreCase(ConfigManager.getInstance().getString("GPlus", "enable"));
	}

	/**
	 * WhatsApp has only the config switch and no class check.
	 */
	public static boolean isWhatsAppEnabled() {
		return !"false".equalsIgnoreCase(ConfigManager.getInstance().getString("WhatsApp", "enable"));
	}

}
