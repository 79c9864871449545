package com.galnovio.wonderfie.http;

import android.text.TextUtils;

import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;

/**
 * A call to the app's server: the URL comes from config [Domain] url ([DomainCN] url first in a
 * Chinese locale), and Fun and op name the module and the operation.
 */
public class ApiRequest extends HttpRequest {

	public ApiRequest(String fun, String op) {
		super(serverUrl());
		addParam("Fun", fun);
		addParam("op", op);
	}

	/**
	 * loginRequired also sends the member's logininfo.
	 */
	public ApiRequest(String fun, String op, boolean loginRequired) {
		this(fun, op);
		if (loginRequired) {
			addParam("logininfo", MemberSession.getInstance().getLoginInfo());
		}
	}

	private static String serverUrl() {
		String url = null;
		if (DeviceInfo.isChineseLocale()) {
			url = ConfigManager.getInstance().getString("DomainCN", "url");
		}
		return TextUtils.isEmpty(url) ? ConfigManager.getInstance().getString("Domain", "url") : url;
	}

	/**
	 * Posts the parameters; the answer is read with getResponseJson.
	 */
	public final boolean execute() {
		return post();
	}
}
