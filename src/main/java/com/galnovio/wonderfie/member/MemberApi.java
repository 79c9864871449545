/*
 * Wraps the member actions of the server's "mem" module: each public method builds an ApiRequest
 * with an action name and form fields, sends it through ApiClient and returns the LoadResult,
 * substituting ApiClient.errorResult() when an exception is caught. Login and registration pass
 * the response to saveResult, which hands logininfo and meminfo to MemberSession.saveLoginResult
 * under a login type. Mobile, profile and password calls use saveMemInfo to replace only the
 * stored meminfo. Most calls read the user id from MemberSession, so they depend on an earlier
 * login.
 */
package com.galnovio.wonderfie.member;

import android.text.TextUtils;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public final class MemberApi {

	/**
	 * Saving the response does not set the session's logged-in flag; MemberSession.login() is a
	 * separate call.
	 */
	public static LoadResult login(String account, String passwd) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "login");
			request.addParam("userid", account);
			request.addParam("passwd", passwd);
			result = ApiClient.send(request);
			MemberApi.saveResult(MemberSession.TYPE_SYSTEM, result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	public static LoadResult register(String account, String fullName, String passwd) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "register");
			request.addParam("userid", account);
			request.addParam("passwd", passwd);
			request.addParam("name", fullName);

			result = ApiClient.send(request);
			MemberApi.saveResult(MemberSession.TYPE_SYSTEM, result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Only meminfo is refreshed from the response, so loginType and loginInfo stay as they were,
	 * and a BindMobile value in the new meminfo is what hasBindMobile checks.
	 */
	public static LoadResult bindMobile(String mobile, String smsCode) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "bindMobile");
			request.addParam("mobile", mobile);
			request.addParam("smscode", smsCode);

			result = ApiClient.send(request);
			MemberApi.saveMemInfo(result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Each map entry becomes a form field next to userid, with its key unchanged. Only
	 * URISyntaxException is caught here, so any other exception reaches the caller instead of
	 * becoming errorResult().
	 */
	public static LoadResult updateProfile(Map<String, String> params) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "update");
			// getUserId gives "" when the session is not logged in, so the request then carries an
			// empty userid.
			request.addParam("userid", MemberSession.getInstance().getUserId());
			if (params.size() > 0) {
				for (Iterator<Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
					Entry<String, String> entry = it.next();
					request.addParam(entry.getKey(), entry.getValue());
				}
			}

			result = ApiClient.send(request);
			MemberApi.saveMemInfo(result);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Uses the same update action as updateProfile, but attaches the file at photoPath under the
	 * part name Photo.
	 */
	public static LoadResult updatePhoto(final String photoPath) {
		LoadResult result;

		try {
			ApiRequest request = new ApiRequest("mem", "update");
			request.addParam("userid", MemberSession.getInstance().getUserId());
			request.addFile(photoPath, "Photo");
			result = ApiClient.send(request);
			MemberApi.saveMemInfo(result);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * As in updateProfile, only URISyntaxException becomes errorResult().
	 */
	public static LoadResult changePassword(String oldPassword, String newPassword) {
		LoadResult result;

		try {
			ApiRequest request = new ApiRequest("mem", "chgpasswd");
			request.addParam("userid", MemberSession.getInstance().getUserId());
			request.addParam("oldpasswd", oldPassword);
			request.addParam("newpasswd", newPassword);
			result = ApiClient.send(request);

			MemberApi.saveMemInfo(result);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Runs on a new thread and returns at once, so the caller gets no result and exceptions are
	 * only printed; MemberSession is left untouched.
	 */
	public static void signOut() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ApiRequest request = new ApiRequest("mem", "signout");
					request.addParam("userid", MemberSession.getInstance().getUserId());
					request.execute();
					// abort runs only when the request did not fail.
					if (!request.isFailed()) {
						request.abort();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends fb_yn=1 with the profile fields, adding photoUrl only when it is non-empty, and saves
	 * under the caller's saveType rather than TYPE_SYSTEM.
	 */
	public static LoadResult registerFacebookUser(String userId, String fullName, String gender, String email, String birthday, String photoUrl, String saveType) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "register");
			request.addParam("fb_yn", "1");
			request.addParam("userid", userId);
			request.addParam("name", fullName);
			request.addParam("email", email);
			request.addParam("gender", gender);
			request.addParam("birth", birthday);
			if (!TextUtils.isEmpty(photoUrl)) {
				request.addParam("photoUrl", photoUrl);
			}
			result = ApiClient.send(request);

			if (!result.isSuccess()) {
				// 脚本返回消息需要先修正一下
				JSONObject jsonObject = (JSONObject) result.getData();
				if (jsonObject.has("meminfo")) {
					JSONObject memInfoJson = jsonObject.getJSONObject("meminfo");
					String p = CommonUtils.optString(memInfoJson, "photo", "");
					// When the returned meminfo has an empty photo but a photoUrl was supplied,
					// the url is written in before saving, so loadPhoto has a picture to show.
					if (TextUtils.isEmpty(p) && !TextUtils.isEmpty(photoUrl)) {
						memInfoJson.put("photo", photoUrl);
						jsonObject.put("meminfo", memInfoJson);
					}
				}
				MemberSession.getInstance().saveLoginResult(saveType, jsonObject.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	/**
	 * Reads userid straight from meminfo instead of through getUserId, so it works while the
	 * logged-in flag is false, and it keeps the current login type when saving.
	 */
	public static LoadResult registerSavedFacebookUser() {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "register");
			request.addParam("fb_yn", "1");
			String userId = MemberSession.getInstance().getMemInfoValue("userid");
			request.addParam("userid", userId);
			result = ApiClient.send(request);

			if (!result.isSuccess()) {
				JSONObject jsonObject = (JSONObject) result.getData();
				MemberSession.getInstance().saveLoginResult(MemberSession.getInstance().getLoginType(), jsonObject.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}

		return result;
	}

	public static LoadResult getStorageInfo() {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "getStorageInfo");
			result = ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}
		return result;
	}

	/**
	 * 按userid请求找回密码<br/>
	 * 
	 * @param userid 用户id
	 */
	public static LoadResult lookupPassword(String userid) {
		LoadResult result;
		try {
			ApiRequest request = new ApiRequest("mem", "pwdLookup");
			request.addParam("userid", userid);
			result = ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}
		return result;
	}

	private static void saveResult(String saveType, LoadResult response) {
		if (!response.isSuccess()) {
			JSONObject jsonObject = (JSONObject) response.getData();
			if (jsonObject != null)
				MemberSession.getInstance().saveLoginResult(saveType, jsonObject.toString());
		}
	}

	/**
	 * Unlike saveResult, this replaces only meminfo, through setMemInfo. Any exception, such as
	 * data that is not a JSONObject, is printed and swallowed.
	 */
	private static void saveMemInfo(LoadResult response) {
		if (!response.isSuccess()) {
			try {
				JSONObject jsonObject = (JSONObject) response.getData();
				if (jsonObject != null) {
					if (jsonObject.has("meminfo")) {
						String meminfo = CommonUtils.optString(jsonObject, "meminfo", "");
						MemberSession.getInstance().setMemInfo(meminfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
