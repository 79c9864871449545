/*
 * Hosts a web view whose page, spinner and JavaScript bridge are chosen by the fragment arguments.
 * onActivityCreated does all the setup once the view exists: it reads the arguments, may build a
 * bridge object by reflection, starts the load, and installs a client that hides the spinner and
 * passes the page title to titleHandler when a page finishes. With no network, the web view is
 * hidden and the offline view is shown instead. Back presses step through the page history first.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.HvWebView;
import com.galnovio.wonderfiebasic.R;

/**
 * Shows a web page set by the fragment arguments: "url" to load, "isShowLoading" to keep the
 * spinner, and "jsInterface" naming a bridge class.
 */
public class WebFragment extends BaseFragment{
	private HvWebView webView;
	private MessageHandler titleHandler;
	private JsInterface jsInterface;
	private ProgressBar progressBar;
	
	/**
	 * Defaults to true, so the spinner stays when no arguments are given. hideProgressBar reads
	 * it.
	 */
	private boolean showLoading = true;
	
	@Override
	protected final int getContentLayoutId() {
		return R.layout.basic_fragment_web;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		webView = (HvWebView) getView().findViewById(R.id.web_view);
		progressBar = (ProgressBar) getView().findViewById(R.id.pb_loading);
		webView.setTitleListener(titleHandler);
		
		Bundle bundle = getArguments();
		if(null != bundle){
			String url = bundle.getString("url");
			showLoading = bundle.getBoolean("isShowLoading", true);
			if(!showLoading){
				progressBar.setVisibility(View.GONE);
			}

			AppLog.info(getClass(), "load url:"+url);
			
			String jsName = bundle.getString("jsInterface");
			if(!TextUtils.isEmpty(jsName)){
				try {
					// The named class needs a public no-argument constructor. A missing class, a
					// failing constructor or a class that is not a JsInterface all land in the
					// catch below, and the page then loads without a bridge.
					jsInterface = (JsInterface) Class.forName(jsName).newInstance();
					jsInterface.setWebview(webView);
					jsInterface.setActivity((BaseActivity) getActivity());
					// Page scripts reach the bridge under the global name JsInterface.
					webView.addJavascriptInterface(jsInterface, "JsInterface");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(!TextUtils.isEmpty(url)){
				webView.loadUrl(url);
			}		
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					// The page may finish after the fragment has left its activity. Returning here
					// leaves the views untouched.
					if(getActivity() == null){
						return;
					}

					hideProgressBar();
					if(null != titleHandler){
						Message msg = new Message();
						msg.obj = webView.getTitle();
						titleHandler.handle(msg);
					}
				}
			});
		}
		
		// no network: show the offline view instead of the page
		if(!DeviceInfo.isNetworkConnected()){
			getView().findViewById(R.id.ll_no_network).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			hideProgressBar();
		}

	}
	
	/**
	 * When showLoading is false, the bar was already hidden during setup, so only a bar that is
	 * showing gets hidden.
	 */
	private void hideProgressBar(){
		if(showLoading){
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final boolean canGoBack() {
		// Returns true when a history step was taken, which consumes the back press. Returns false
		// when there is no page to go back to.
		if(webView.canGoBack()){
			webView.goBack();
			return true;
		}else{
			return false;
		}
	}
	

	/**
	 * The page's file chooser is started on the host activity, which hands its answer on here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is forwarded, and only once the web view exists.
		if (requestCode == 1 && null != webView) {
			webView.onFileChooserResult(resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onPause() {
		super.onPause();
		
		if(null != webView){
			// pauseTimers acts on every WebView in the process, not just this one. onResume
			// resumes them.
			webView.pauseTimers();
			webView.invokeWebViewMethod("onPause");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(null != webView){
			webView.resumeTimers();
			webView.invokeWebViewMethod("onResume");
		}
	}

	
}
