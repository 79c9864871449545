/*
 * Calls the server's "sms" module. Two methods ask for a verification code for a mobile number,
 * and two trade a number and code for a login or a new account. Login and registration pass the
 * response to saveSmsResult, which logs the data and hands it to MemberSession as a TYPE_SYSTEM
 * login. Each method turns a caught exception into ApiClient.errorResult().
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;

import org.json.JSONObject;

public class SmsApi {

	/**
	 * Nothing is saved here, so the returned result is the caller's only signal.
	 */
	public static LoadResult getRegisterCode(String mobile) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("sms", "getRegisterCode");
			request.addParam("mobile", mobile);

			result = ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	public static LoadResult getLoginCode(String mobile) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("sms", "getLoginCode");
			request.addParam("mobile", mobile);

			result = ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Saving as TYPE_SYSTEM means getSystemMemberId then holds the userid from the returned
	 * meminfo.
	 */
	public static LoadResult smsLogin(String mobile, String smsCode) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("sms", "login");
			request.addParam("mobile", mobile);
			request.addParam("smscode", smsCode);

			result = ApiClient.send(request);
			SmsApi.saveSmsResult(MemberSession.TYPE_SYSTEM, result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	public static LoadResult smsRegister(String mobile, String fullName, String smsCode) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("sms", "register");
			request.addParam("mobile", mobile);
			request.addParam("smscode", smsCode);
			request.addParam("name", fullName);

			result = ApiClient.send(request);
			SmsApi.saveSmsResult(MemberSession.TYPE_SYSTEM, result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * The data is logged before the cast, so its text reaches the log even when it is not a
	 * JSONObject and the cast throws.
	 */
	private static void saveSmsResult(String saveType, LoadResult response) {
		if (!response.isSuccess()) {
			AppLog.warn(SmsApi.class, String.valueOf(response.getData()));

			JSONObject jsonObject = (JSONObject) response.getData();
			if (jsonObject != null)
				MemberSession.getInstance().saveLoginResult(saveType, jsonObject.toString());
		}
	}
}
