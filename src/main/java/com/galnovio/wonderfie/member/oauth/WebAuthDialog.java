/*
 * Base dialog for the web login flows. onCreate builds a translucent full-screen layout holding an
 * HvWebView in a framed container, installs the WebViewClient from createWebViewClient and calls
 * loadAuthPage. Subclasses override those two hooks; the base versions do nothing and return null.
 * Subclass page callbacks then use getWebView, showProgress and hideProgress. closeDialog tears
 * down the progress dialog and the web view before dismissing.
 */
package com.galnovio.wonderfie.member.oauth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.view.HvWebView;

public class WebAuthDialog extends Dialog {
	private HvWebView webView;
	private ProgressDialog progressDialog;
	private RelativeLayout rootLayout;
	private RelativeLayout webContainer;

	public WebAuthDialog(Context context) {
		// A translucent theme with no title bar lets the screen behind show through the margins
		// set in onCreate.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");
		// Any key on the progress dialog, including back, closes the whole auth dialog. Returning
		// false lets the key event continue.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				closeDialog();
				return false;
			}
		});
		// set up dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		rootLayout = new RelativeLayout(getContext());
		webContainer = new RelativeLayout(getContext());
		webView = new HvWebView(getContext());
		// The client hook is read once, here, when the dialog is first created.
		webView.setWebViewClient(createWebViewClient());

		RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams subLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		try {
			// Inner margins are 10dp converted to pixels; at density 2.0 that gives 20px on each
			// side.
			int padding = (int) (getContext().getResources().getDisplayMetrics().density * 10.0f);
			subLp.leftMargin = padding;
			subLp.topMargin = padding;
			subLp.rightMargin = padding;
			subLp.bottomMargin = padding;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The container colour shows as a frame in the margin around the web view.
		webContainer.setBackgroundColor(Color.parseColor("#88888888"));
		webContainer.addView(webView, subLp);
		webContainer.setGravity(Gravity.CENTER);

		// Outer margins are raw pixels, not scaled by density, with a larger top margin.
		rootLp.leftMargin = 10;
		rootLp.rightMargin = 10;
		rootLp.topMargin = 30;
		rootLp.bottomMargin = 10;
		rootLayout.addView(webContainer, rootLp);
		// The auth page starts loading before the layout is attached by addContentView.
		loadAuthPage();

		addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void loadAuthPage() {

	}

	public WebViewClient createWebViewClient() {
		return null;
	}

	protected final void closeDialog() {
		try {
			// Exceptions during teardown are swallowed, so dismiss always runs.
			progressDialog.dismiss();
			if (webView != null) {
				webView.stopLoading();
				webView.destroy();
			}
		} catch (Exception e) {
		}
		dismiss();
	}
	public final void showProgress() {
		progressDialog.show();
	}
	public final void hideProgress() {
		// Checking isShowing makes repeated calls, one per finished page, harmless.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	public final WebView getWebView() {
		return webView;
	}
	/**
	 * Called by TwitterAuthDialog only after the access token and secret have been committed.
	 */
	public interface AuthCallback {
		public void onSuccess();
	}
}
