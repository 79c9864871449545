/*
 * Fetches the brand web links from the server and keeps the last good set in the "brandGwAppUrl"
 * preferences, returning whatever is stored once the attempt ends.
 */
package com.galnovio.wonderfie.gwbrand;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONObject;

public final class BrandUrlCache {
	private static SharedPreferences getPrefs() {
		return WFApp.getInstance().getSharedPreferences("brandGwAppUrl", Context.MODE_PRIVATE);
	}
	
	public static BrandUrls load() {
		try {
			ApiRequest req = new ApiRequest("brand", "gwappUrl", false);
			req.post();
			// A failed request, a RetCode other than 1, or an exception leaves the previously
			// stored links untouched.
			if (!req.isFailed()) {
				JSONObject json = new JSONObject(req.getResponseString());
				int res = CommonUtils.optInt(json, "RetCode", 0);
				if (res == 1) {
					String cnUrl = CommonUtils.optString(json, "url_s", null);
					String twUrl = CommonUtils.optString(json, "url_t", null);
					String defaultUrl = CommonUtils.optString(json, "url_def", "");
					
					getPrefs().edit()
						.putString("url_s", cnUrl)
						.putString("url_t", twUrl)
						.putString("url_def", defaultUrl)
						.apply();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		BrandUrls brandUrls = null;
		
		// url_def is saved with "" as its fallback, so its key is present after any successful
		// save; if nothing was ever saved, load returns null.
		SharedPreferences prefs = getPrefs();
		if (prefs.contains("url_def")) {
			brandUrls = new BrandUrls();
			brandUrls.cnUrl = prefs.getString("url_s", null);
			brandUrls.twUrl = prefs.getString("url_t", null);
			brandUrls.defaultUrl = prefs.getString("url_def", null);
		}
		
		return brandUrls;
	}
	
}
