/*
 * Runs Twitter's OAuth 1.0a sign-in with twitter4j inside the shared web dialog. loadAuthPage
 * creates the client and fetches a request token on a background thread, then posts the
 * authentication URL to the UI thread. The twitter and requestToken fields are shared with the
 * WebViewClient and must be set before a verifier redirect arrives. When a page URL carries
 * oauth_verifier, a second thread exchanges it for an access token, saves the token and secret in
 * "data" preferences, and posts back to close the dialog and call AuthCallback.onSuccess. A
 * failure in either step cancels the dialog.
 */
package com.galnovio.wonderfie.member.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.AppCredentials;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public final class TwitterAuthDialog extends WebAuthDialog {
	private static final String CONSUMER_KEY = AppCredentials.TWITTER_CONSUMER_KEY;
	private static final String CONSUMER_SECRET = AppCredentials.TWITTER_CONSUMER_SECRET;
	/**
	 * Bound to the looper of the thread that constructs the dialog; both background threads post
	 * their UI work through it.
	 */
	private Handler handler = new Handler();
	private WebAuthDialog.AuthCallback callback;
	private Twitter twitter;
	private RequestToken requestToken;

	public TwitterAuthDialog(Context context, WebAuthDialog.AuthCallback callback) {
		super(context);
		this.callback = callback;
	}

	@Override
	public final WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public final void onPageStarted(final WebView webView, String url, Bitmap favicon) {
				if (url.indexOf("oauth_verifier=") != -1) {
					// the verifier is expected in the first or second query parameter
					String code = url.split("\\?")[1];
					String[] params = code.split("&");
					String verifier = "";
					if (params[0].startsWith("oauth_verifier")) {
						// Example: for "?oauth_token=t&oauth_verifier=v", params[1] is
						// "oauth_verifier=v", which yields "v". If neither parameter matches, the
						// empty string is sent.
						verifier = params[0].split("=")[1];
					} else if (params[1].startsWith("oauth_verifier")) {
						verifier = params[1].split("=")[1];
					}
					final String verifyCode = verifier;
					// The token exchange is a blocking network call, so it runs off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifyCode);
								Context context = WFApp.getInstance();
								SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = data.edit();
								editor.putString("twitter_Token", accessToken.getToken());
								editor.putString("twitter_TokenSecret", accessToken.getTokenSecret());
								editor.commit();
								// Dismissal and the callback run on the handler's thread, and only
								// after the token and secret are committed.
								handler.post(new Runnable() {
									@Override
									public void run() {
										webView.stopLoading();
										dismiss();
										callback.onSuccess();
									}
								});
							} catch (TwitterException e) {
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										webView.stopLoading();
										// cancel is used on failure, so the AuthCallback is never
										// called.
										cancel();
									}
								});
							}
						}
					}).start();
				} else {
					// Progress is shown for each ordinary page and hidden again in onPageFinished.
					showProgress();
					super.onPageStarted(webView, url, favicon);
				}
			}
			@Override
			public final void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgress();
			}
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeping navigation in this WebView lets onPageStarted see the callback URL that
				// carries the verifier.
				view.loadUrl(url);
				return true;
			}

			@Override
			public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		};
	}

	@Override
	public final void loadAuthPage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both fields are written on this thread and read later by the verifier thread.
				twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				try {
					requestToken = twitter.getOAuthRequestToken();
					// force_login=true asks Twitter to prompt for sign-in even when a session
					// already exists.
					final String url = requestToken.getAuthenticationURL() + "&force_login=true";
					handler.post(new Runnable() {
						@Override
						public void run() {
							getWebView().loadUrl(url);
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							cancel();
						}
					});
				}
			}
		}).start();
	}
}
