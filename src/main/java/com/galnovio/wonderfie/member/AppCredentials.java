package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.util.ConfigManager;

/**
 * Keys of the sign-in and share platforms, and the login and register modes. The keys are neutral
 * placeholders; some values are read under more than one name. The modes come from config
 * [Member] loginMode and registerType, where "mobile" selects the SMS pages.
 */
public final class AppCredentials {

	/** Instagram client id; a non-empty value shows the Instagram login. */
	public static String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static String INSTAGRAM_REDIRECT_URI = "http://localhost/instagram";
	public static String appKey = INSTAGRAM_CLIENT_ID;

	public static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static String twitterKey = TWITTER_CONSUMER_KEY;
	public static String twitterConsumerKey = TWITTER_CONSUMER_KEY;
	public static String twitterConsumerSecret = TWITTER_CONSUMER_SECRET;

	public static String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static String sinaAppKey = WEIBO_APP_KEY;
	public static String weiboAppKey = WEIBO_APP_KEY;
	public static String weiboRedirectUrl = "http://localhost/weibo";

	public static String wechatAppId = "YOUR_WECHAT_APP_ID";
	public static String wechatAppSecret = "YOUR_WECHAT_APP_SECRET";

	public static String qqAppId = "YOUR_QQ_APP_ID";

	/** "mobile": login by SMS code (PhoneLoginDialog, MemberLoginMobileFragment); else by email. */
	public static String loginMode = ConfigManager.getInstance().getString("Member", "loginMode");
	public static String LOGIN_TYPE = loginMode;
	/** "mobile": register by SMS code; else by email. */
	public static String registerType = ConfigManager.getInstance().getString("Member", "registerType");
}
