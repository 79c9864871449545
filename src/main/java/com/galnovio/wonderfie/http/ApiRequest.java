package com.galnovio.wonderfie.http;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.DeviceRegistrar;

import java.net.URISyntaxException;

/**
 * A call to the app's server: the URL comes from config [Domain] url ([DomainCN] url first in a
 * Chinese locale), and Fun and op name the module and the operation.
 */
public class ApiRequest extends HttpRequest {

	private static ApiRequest instance;
	private String op = "";

	/**
	 * The shared instance only hands out the URLs; it is never sent.
	 */
	private ApiRequest() {
		super(baseUrl());
	}

	public static synchronized ApiRequest getInstance() {
		if (instance == null) {
			instance = new ApiRequest();
		}
		return instance;
	}

	/**
	 * Besides Fun and op every call sends devCode, AreaCode and chk.
	 */
	public ApiRequest(String fun, String op) throws URISyntaxException {
		super(getInstance().getServerUrl());
		this.op = op;
		addParam("Fun", fun);
		addParam("op", op);
		addParam("devCode", DeviceInfo.getOrCreateDeviceId());
		addParam("AreaCode", WFApp.getInstance().getCountryCode());
		addParam("chk", getChecksum());
	}

	/**
	 * loginRequired also sends the member's logininfo.
	 */
	public ApiRequest(String fun, String op, boolean loginRequired) throws URISyntaxException {
		this(fun, op);
		if (loginRequired) {
			addParam("logininfo", MemberSession.getInstance().getLoginInfo());
		}
	}

	/**
	 * cache lets identical requests sent together share one answer (see HttpRequest.send).
	 */
	public ApiRequest(String fun, String op, boolean loginRequired, boolean cache) throws URISyntaxException {
		this(fun, op, loginRequired);
		cacheEnabled = cache;
	}

	private static String baseUrl() {
		String url = null;
		if (DeviceInfo.isChineseLocale()) {
			url = ConfigManager.getInstance().getString("DomainCN", "url");
		}
		return TextUtils.isEmpty(url) ? ConfigManager.getInstance().getString("Domain", "url") : url;
	}

	/**
	 * The server base, e.g. http://host/; log.php and register.php sit beside api.php.
	 */
	public final String getBaseUrl() {
		return baseUrl();
	}

	/**
	 * Empty when no server is configured.
	 */
	public final String getServerUrl() {
		String base = baseUrl();
		return TextUtils.isEmpty(base) ? "" : base + "api.php";
	}

	/**
	 * For GET links: callers append "&Fun=...&op=...".
	 */
	public final String getApiUrl() {
		return getServerUrl() + "?platform=android";
	}

	public final String getRegisterUrl() {
		return baseUrl() + "register.php";
	}

	/**
	 * First 6 hex chars of md5(devCode + salt + op), as AppLog's upload builds it.
	 */
	public final String getChecksum() {
		String salt = DeviceRegistrar.getInstance().registerDevice("");
		return CommonUtils.md5Hex((DeviceInfo.getOrCreateDeviceId() + salt + op).getBytes()).substring(0, 6);
	}

	/**
	 * Posts the parameters; the answer is read with getResponseJson.
	 */
	public final boolean execute() {
		return post();
	}
}
