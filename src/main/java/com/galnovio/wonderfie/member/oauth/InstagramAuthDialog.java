/*
 * Runs Instagram's token-in-redirect OAuth flow inside the shared web dialog. loadAuthPage opens
 * the authorize URL with response_type=token. The WebViewClient checks every page start for a URL
 * containing access_token. When one appears, the token is saved under "Instagram_Token" in the
 * app's private "data" preferences, loading stops, the dialog closes and the callback is called
 * with a null message. Other navigations stay inside the same WebView, and an SSL error cancels
 * the load.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.util.MessageHandler;

public final class InstagramAuthDialog extends WebAuthDialog {
	private Activity activity;
	private MessageHandler callback;

	public InstagramAuthDialog(Context context, MessageHandler callback) {
		super(context);
		// The context is cast to Activity, so the dialog must be built with an Activity context or
		// the constructor throws ClassCastException.
		activity = (Activity) context;
		this.callback = callback;
	}

	@Override
	public final WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
				// the fragment carries the access token, so it is left out of the log
				AppLog.info(getClass(), "instagram url:" + url.split("#")[0]);
				// Example: for ".../cb#access_token=abc123", splitting on "#" gives
				// "access_token=abc123", and splitting that on "=" gives "abc123".
				if (url.contains("access_token")) {
					String[] split = url.split("#");
					String token = split[1].split("=")[1];
					AppLog.info(getClass(), "instagram token received");
					Context context = WFApp.getInstance();
					SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = data.edit();
					editor.putString("Instagram_Token", token);
					// commit writes synchronously, so the token is stored before the callback
					// runs.
					editor.commit();
					webView.stopLoading();
					dismiss();
					if (callback != null) {
						// The callback receives no payload; the token is available only from
						// preferences.
						callback.handle(null);
					}
				} else {
					super.onPageStarted(webView, url, favicon);
				}
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every URL in this WebView keeps the redirect inside the dialog, where
				// onPageStarted can see it.
				view.loadUrl(url);
				return true;
			}

			@Override
			public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the page instead of proceeding.
				handler.cancel();
			}
		};
	}

	@Override
	public final void loadAuthPage() {
		String url = "https://instagram.com/oauth/authorize/?client_id=" + AppCredentials.INSTAGRAM_CLIENT_ID + "&redirect_uri=";
		url += AppCredentials.INSTAGRAM_REDIRECT_URI + "&response_type=token";
		getWebView().loadUrl(url);
	}
}
