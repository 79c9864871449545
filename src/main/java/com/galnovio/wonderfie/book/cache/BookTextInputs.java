/*
 * Fetches album text input settings from the server and keeps a copy in the SharedPreferences file
 * AlbumTextInput. fetchTextInputParam runs an ApiRequest and reads its response right after
 * execute. It returns a BookTextInputParam only when RetCode is 1 and both TextUrl and
 * TextWebSocket are non-empty, and null otherwise. loadSavedTextInput and saveTextInput read and
 * write the same three keys, and fetching does not save anything by itself.
 */
package com.galnovio.wonderfie.book.cache;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONObject;

public final class BookTextInputs {
	static String category = "album";
	static String textInputType = "textInput";

	/**
	 * 获取文字输入参数
	 */
	public static BookTextInputParam fetchTextInputParam(BaseActivity activity) {
		BookTextInputParam inputParam = null;
		try {
			ApiRequest req = new ApiRequest(category, textInputType);
			if (activity != null) {
				// The request is registered with the activity only for its duration. If execute
				// throws, removeRequest is skipped.
				activity.addRequest(req);
			}
			req.execute();
			if (activity != null) {
				activity.removeRequest(req);
			}
			// A failed request, a non-1 RetCode, or unparsable JSON all end in a null result.
			if (!req.isFailed()) {
				JSONObject response = new JSONObject(req.getResponseString());

				int retCode = CommonUtils.optInt(response, "RetCode", 0);
				if (retCode == 1) {
					String textUrl = CommonUtils.optString(response, "TextUrl", null);
					String textWebSocket = CommonUtils.optString(response, "TextWebSocket",
							null);
					// UrlFilter is optional and defaults to an empty string, unlike the two
					// required values.
					String urlFilter = CommonUtils.optString(response, "UrlFilter", "");

					if (!TextUtils.isEmpty(textUrl) && !TextUtils.isEmpty(textWebSocket)) {
						inputParam = new BookTextInputParam();
						inputParam.setTextUrl(textUrl);
						inputParam.setTextWebSocket(textWebSocket);
						inputParam.setUrlFilter(urlFilter);

						return inputParam;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputParam;
	}

	/**
	 * 加载已经保存的数据
	 */
	public static BookTextInputParam loadSavedTextInput() {
		SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("AlbumTextInput",
				Activity.MODE_PRIVATE);
		// Missing keys load as empty strings, so this always returns a non-null object even when
		// nothing was ever saved.
		String textUrl = preferences.getString("TextUrl", "");
		String textWebSocket = preferences.getString("TextWebSocket", "");
		String urlFilter = preferences.getString("UrlFilter", "");

		BookTextInputParam inputParam = new BookTextInputParam();
		inputParam.setTextUrl(textUrl);
		inputParam.setTextWebSocket(textWebSocket);
		inputParam.setUrlFilter(urlFilter);

		return inputParam;
	}

	/**
	 * 保存text input数据
	 */
	public static void saveTextInput(BookTextInputParam param) {
		SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("AlbumTextInput",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("TextUrl", param.getTextUrl()).putString("TextWebSocket", param.getTextWebSocket())
				.putString("UrlFilter", param.getUrlFilter());

		// commit writes synchronously and returns whether it succeeded, and that result is not
		// checked here.
		editor.commit();
	}

}
