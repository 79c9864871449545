package com.galnovio.wonderfie.http;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

/**
 * Sends an ApiRequest and turns the answer into a LoadResult: data is the whole answer JSON.
 * As everywhere in the loaders, setSuccess(true) marks the error case.
 */
public final class ApiClient {

	private ApiClient() {
	}

	/**
	 * RetCode 1 is the only success; any other code sets the error flag and the Msg text.
	 * RetCode 999 (kicked out) also shows the kickout dialog.
	 */
	public static LoadResult send(ApiRequest request) {
		request.send();
		if (request.isFailed()) {
			return errorResult();
		}
		try {
			JSONObject json = request.getResponseJson();
			int retCode = CommonUtils.optInt(json, "RetCode", 0);
			LoadResult result = new LoadResult(json);
			result.setCode(retCode);
			if (retCode != 1) {
				result.setSuccess(true);
				result.setMessage(CommonUtils.optString(json, "Msg", ""));
				if (retCode == 999) {
					WFApp.getInstance().showKickoutDialog();
				}
			}
			return result;
		} catch (Exception e) {
			AppLog.warn(ApiClient.class, "bad answer:" + e.getMessage());
			return errorResult();
		}
	}

	public static LoadResult errorResult() {
		return errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error));
	}

	public static LoadResult errorResult(String message) {
		LoadResult result = new LoadResult();
		result.setSuccess(true);
		result.setMessage(message);
		return result;
	}
}
