/*
 * Holds the member's login state in a lazily created singleton backed by a private
 * SharedPreferences file, whose values the constructor loads once. saveLoginResult and setMemInfo
 * update the fields and persist them. login and logout flip the flag, send an app broadcast and
 * run each class named in IMemberTrigger.triggers. memInfo is a JSON string reparsed by
 * getMemInfoValue, which the user-id, mobile and privacy getters read through.
 */
package com.galnovio.wonderfie.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemberSession {
	public static MemberSession getInstance() {
		if (instance == null) {
			instance = new MemberSession();
		}

		return instance;
	}

	private MemberSession() {
		loggedIn = false;

		// WFApp must already exist, since the first getInstance() call opens the preferences
		// through it.
		preferences = WFApp.getInstance().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		loginType = preferences.getString(SHARE_LOGINTYPE, "");
		loginInfo = preferences.getString(SHARE_LOGININFO, "");
		memInfo = preferences.getString(SHARE_MEMINFO, "");
		loggedIn = preferences.getBoolean(SHARE_IS_LOGIN, false);
	}

	public String getLoginInfo() {
		return loginInfo;
	}

	public String getUserNbr() {
		String result = "";

		if (isLoggedIn()) {
			result = getMemInfoValue("UserNbr");
		}

		return result;
	}

	/**
	 * Returns "" while loggedIn is false, even if memInfo still holds a userid.
	 */
	public String getUserId() {
		String result = "";

		if (isLoggedIn()) {
			result = getMemInfoValue("userid");
		}

		return result;
	}

	/**
	 * 是否已绑定手机号码<br/>
	 */
	public boolean hasBindMobile() {
		return !TextUtils.isEmpty(getMemInfoValue("BindMobile"));
	}

	/**
	 * An empty or malformed memInfo, or a missing key, gives "" rather than null; for example,
	 * memInfo {"userid":"abc"} gives "abc" for key userid and "" for key photo.
	 */
	public String getMemInfoValue(String key) {
		String value = "";
		if (TextUtils.isEmpty(memInfo)) {
			return value;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(memInfo);
			value = CommonUtils.optString(jsonObject, key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Counts as public when logged out. When logged in, only a public_yn equal to "1" is public,
	 * so "0", "" or a missing field all mean private.
	 */
	public boolean isPublicProfile() {
		boolean result = true;

		if (isLoggedIn()) {
			String public_yn = getMemInfoValue("public_yn");
			result = "1".equals(public_yn);
		}

		return result;
	}

	public void setMemInfo(String memInfo) {
		this.memInfo = memInfo;
		preferences.edit().putString(SHARE_MEMINFO, memInfo).commit();
	}

	/**
	 * A key absent from response keeps its earlier loginInfo or memInfo, and JSON that fails to
	 * parse still persists the new loginType with the old values. For TYPE_SYSTEM, matched
	 * case-insensitively, the new userid is also kept as the system member id, which later
	 * third-party saves leave alone.
	 */
	public void saveLoginResult(String saveType, String response) {
		loginType = saveType;
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.has("logininfo")) {
				this.loginInfo = jsonObject.getString("logininfo");
			}
			if (jsonObject.has("meminfo")) {
				this.memInfo = jsonObject.getString("meminfo");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SHARE_LOGINTYPE, loginType);
		editor.putString(SHARE_LOGININFO, loginInfo);
		editor.putString(SHARE_MEMINFO, memInfo);
		if (saveType.equalsIgnoreCase(MemberSession.TYPE_SYSTEM)) {
			// 记录系统账号的userid
			editor.putString(SHARE_SYSTEM_MEMBER_ID, this.getMemInfoValue("userid"));
		}
		editor.commit();
	}

	/**
	 * 获取最近一次登录成功的 系统用账号
	 */
	public String getSystemMemberId() {
		String userId = "";
		if (preferences != null) {
			userId = preferences.getString(SHARE_SYSTEM_MEMBER_ID, "");
		}
		return userId;
	}

	public String getLoginType() {
		return loginType;
	}

	/**
	 * An empty loginType counts as not third-party.
	 */
	public boolean isThirdPartyLogin() {
		return !TextUtils.isEmpty(loginType) && !loginType.equals("system");
	}

	/**
	 * Each trigger class is loaded and created anew through its no-arg constructor; one that fails
	 * is printed and skipped without stopping the others.
	 */
	public void login() {
		loggedIn = true;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHARE_IS_LOGIN, true);
		editor.commit();

		// Broadcast the login.
		WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.login", null);

		// Execute triggers
		for (String trigger : IMemberTrigger.triggers) {
			try {
				Class<?> c = Class.forName(trigger);
				IMemberTrigger imt = (IMemberTrigger) c.newInstance();
				imt.loginSuccess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * memInfo, loginInfo and loginType stay in memory and in preferences, so getMemInfoValue still
	 * returns old values after logout while getUserId returns "".
	 */
	public void logout() {
		loggedIn = false;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHARE_IS_LOGIN, false);
		editor.commit();

		// clear cookies
		CookieSyncManager.createInstance(WFApp.getInstance());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();

		// Broadcast the logout.
		WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.logout", null);

		// Execute triggers
		for (String trigger : IMemberTrigger.triggers) {
			try {
				Class<?> c = Class.forName(trigger);
				IMemberTrigger imt = (IMemberTrigger) c.newInstance();
				imt.logoutSuccess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public static String TYPE_SYSTEM = "system";
	public static String TYPE_SINA = "sina";
	public static String TYPE_GOOGLEPLUS = "googleplus";
	public static String TYPE_QQ = "qq";
	public static String TYPE_TWITTER = "twitter";
	public static String TYPE_FACEBOOK = "fb";
	public static String TYPE_INSTAGRAM = "instagram";
	public static String TYPE_WECHAT = "wx";

	private static MemberSession instance;
	private SharedPreferences preferences;

	/**
	 * 登录状态<br/>
	 */
	private boolean loggedIn;

	/**
	 * 登录类型，可以是系统、或是第三方<br/>
	 */
	private String loginType;

	/**
	 * 登录信息<br/>
	 */
	private String loginInfo;

	/**
	 * 会员信息<br/>
	 */
	private String memInfo;

	private static final String SHARE_NAME = "meminfo";
	private static final String SHARE_LOGINTYPE = "logintype";
	private static final String SHARE_LOGININFO = "logininfo";
	private static final String SHARE_MEMINFO = "meminfo";
	private static final String SHARE_SYSTEM_MEMBER_ID = "system_memberId";
	private static final String SHARE_IS_LOGIN = "isLogin";
}
