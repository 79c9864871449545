/*
 * Signs in to Google+ through a Google API client and reports the connection to a MessageHandler.
 * login first requests GET_ACCOUNTS under request code 4, and the client is built either from the
 * granted callback or, when the grant arrives later, from onPermissionGranted. connectClient shows
 * a progress indicator, which the connection listeners close. A connection failure may start a
 * resolution, whose outcome comes back through onActivityResult under request codes 1 or 2.
 * getCurrentPerson and getAccountName read from the client once it has been built.
 */
package com.galnovio.wonderfie.member.social2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public final class GooglePlusSession {

	/**
	 * Null until connectClient builds it; before that, getCurrentPerson returns null and
	 * getAccountName returns an empty string.
	 */
	private com.google.android.gms.common.api.f apiClient;
	/**
	 * True while a resolution started by the failure listener is outstanding, so that a second one
	 * is not launched. It is cleared by onActivityResult, or when launching throws.
	 */
	private boolean isResolving;
	/**
	 * Holds the activity between login and the permission grant. It is nulled right after
	 * connecting, so that whichever path runs first connects only once per login.
	 */
	private Activity activity;
	private MessageHandler callback;
	
	/**
	 * 登录Google+，
	 * 连接成功时回调 callback.handle(null)。
	 * @param activity
	 * @param callback 
	 */
	public final void login(Activity activity, MessageHandler callback) {
		this.activity = activity;
		this.callback = callback;
		
		// Request code 4 must match the check in onPermissionGranted.
		PermissionUtils.checkPermission(activity, Manifest.permission.GET_ACCOUNTS, 4, new PermissionUtils.GrantedCallback() {
			@Override
			public final void onGranted() {
				if (GooglePlusSession.this.activity != null) {
					connectClient(GooglePlusSession.this.activity, GooglePlusSession.this.callback);
					GooglePlusSession.this.activity = null;
				}
			}
		});
    }
	
	public final Person getCurrentPerson(){
		Person person = null;
		if(apiClient != null){
			person = Plus.PeopleApi.getCurrentPerson((GoogleApiClient) (Object) apiClient);
		}
		return person;
	}
	
	public final String getAccountName(){
		String name = "";
		if(apiClient != null){
			name = Plus.AccountApi.getAccountName((GoogleApiClient) (Object) apiClient);
		}
		return name;
	}
	
	/**
	 * The progress shown below is dismissed by the connected callback, an unresolvable failure or a
	 * cancelled resolution.
	 */
	private void connectClient(final Activity activity, final MessageHandler handler){
		// check if Google Play services are available
    	int googlePlayResult = com.google.android.gms.common.g.a(activity);
    	// On any result other than SUCCESS, one of two dialogs is shown and the method returns
    	// without building a client or showing progress.
    	if(googlePlayResult != ConnectionResult.SUCCESS){
    		if (com.google.android.gms.common.g.a(googlePlayResult)) {
        		com.google.android.gms.common.g.a(googlePlayResult, activity).show();
    		}else{
    			AlertDialog.Builder b = new AlertDialog.Builder(activity);
    	    	b.setMessage(R.string.wf_member_share_gplus_login_error).setCancelable(true)
    	    			.create().show();
    		}
    		return;
    	}
    	
    	// Posted through runOnUiThread so that the progress indicator is shown on the UI thread
    	// whatever thread the caller is on.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WFApp.getInstance().showProgress(activity, "", true);
			}
		});
    	
    	com.google.android.gms.common.api.f.a builder = new com.google.android.gms.common.api.f.a(activity);
    	builder.a(new com.google.android.gms.common.api.f.b() {
    		
    		@Override
    		public void a(Bundle connectionHint) {
    			// Connected to Google Play services!
    			WFApp.getInstance().dismissProgress();
    			if(handler != null){
    				handler.handle(null);
    			}
    		}
    		
    		@Override
    		public void a(int cause) {
    			// The connection to Google Play services was lost; try to establish it again.
    			apiClient.b();
    		}
    	});
    	
    	builder.a(new com.google.android.gms.common.api.f.c() {
    		
    		@Override
    		public void a(ConnectionResult result) {
    			// When isResolving is already set and result.a() is true, neither branch runs, so
    			// a failure arriving during an outstanding resolution is ignored and the progress
    			// stays up.
    			if (!isResolving && result.a()) {
    				// This problem can be fixed. So let's try to fix it.
    				try {
    					// Launch an Activity that tries to fix the problem.
    					isResolving = true;
    					result.a(activity);
    				} catch (IntentSender.SendIntentException e) {
    					// The resolution could not be started. Try connecting again.
    					isResolving = false;
    					apiClient.b();
    				}
    			} else if (!result.a()) {
    				// The problem cannot be resolved here.
    				WFApp.getInstance().dismissProgress();
    				Toast.makeText(WFApp.getInstance(), R.string.wf_member_share_gplus_login_error, Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    	
    	builder.a(Plus.API, Plus.PlusOptions.builder().build()).a(Plus.SCOPE_PLUS_LOGIN);
    	apiClient = builder.a();
    	apiClient.b();
	}
	
	/**
	 * Ignores request codes other than 4, and does nothing once login's activity has already been
	 * consumed.
	 */
	public final void onPermissionGranted(int requestCode){
		if (requestCode == 4) {
			if (activity != null) {
				connectClient(activity, callback);
				activity = null;
			}
		}
	}
	
	/**
	 * Only request codes 1 and 2 are handled. RESULT_OK leaves the progress for the connected
	 * callback to dismiss, RESULT_CANCELED dismisses it with a toast, and any other result code
	 * only shows the failure toast.
	 */
	public final void onActivityResult(int requestCode, int resultCode) {
		if (requestCode == 1 || requestCode == 2) {
			
			isResolving = false;
			if(resultCode == Activity.RESULT_OK){
				if (!apiClient.e()) {
					apiClient.d();
				}
			}else if(resultCode == Activity.RESULT_CANCELED){
			    WFApp.getInstance().dismissProgress();
			    Toast.makeText(WFApp.getInstance(), R.string.wf_member_login_canceled, Toast.LENGTH_SHORT).show();
			}else{
			    Toast.makeText(WFApp.getInstance(), R.string.wf_member_share_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
