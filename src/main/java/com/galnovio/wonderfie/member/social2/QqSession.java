/*
 * Logs in to QQ, fetches the QQ user's profile, and shares images or links to QQ and Qzone through
 * the Tencent SDK. Each method creates a Tencent instance from the app id. login and the share
 * methods keep their IUiListener in a field so that onActivityResult can hand the SDK's returned
 * data to the matching listener. A successful share finishes the activity that started it, with
 * RESULT_OK.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public final class QqSession
{
    /**
     * Set only when a login is actually started; onActivityResult passes login results to it.
     */
    private IUiListener loginListener;
    /**
     * Replaced by every share call, so only the most recent share's listener receives a result.
     */
    private IUiListener shareListener;
	
	/**
	 * With a valid session, the callback fires at once with null. Otherwise a login with scope
	 * "all" starts, and only a non-null response reaches the callback; cancel and error never call
	 * it.
	 */
	public final void login(Activity activity, final MessageHandler callback){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		if(!tencent.isSessionValid()){
		    loginListener = new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    if(null==response){
                        return;
                    }
                    callback.handle(null);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(UiError error) {
                }
            };
		    
            tencent.login(activity, "all", loginListener);
		}else{
			callback.handle(null);
		}
	}
	
	/**
	 * Fetches the profile of the logged-in QQ user; the callback gets it as msg.obj, a JSONObject.
	 * A failure closes the progress and shows the login-failed toast instead.
	 */
	public final void getUserInfo(Activity activity, final MessageHandler callback){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		// Uses the token of the Tencent instance created here. A cancel closes the progress
		// without any toast.
		new UserInfo(activity, tencent.getQQToken()).getUserInfo(new IUiListener() {
			@Override
			public void onComplete(Object response) {
				Message msg = new Message();
				msg.obj = response;
				callback.handle(msg);
			}

			@Override
			public void onCancel() {
				WFApp.getInstance().dismissProgress();
			}

			@Override
			public void onError(UiError error) {
				WFApp.getInstance().dismissProgress();
				Toast.makeText(WFApp.getInstance(), R.string.wf_member_login_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public final void shareImage(Activity activity, String imagePath){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		final Bundle msg = new Bundle();
		// A local file path goes under imageLocalUrl with req_type 5, while shareLink uses
		// req_type 1 with a remote image URL.
		msg.putString("imageLocalUrl", imagePath);
		msg.putInt("req_type", 5);
		msg.putString("appName", WFApp.getInstance().getString(R.string.app_name));
		msg.putInt("cflag", 0);
		tencent.shareToQQ(activity, msg, createShareListener(activity));
	}
	
	public final void shareLink(Activity activity, String title, String summary, String targetUrl, String imageUrl){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		final Bundle msg = new Bundle();
		msg.putString("title", title);
		msg.putString("targetUrl", targetUrl);
		msg.putString("summary", summary);
		msg.putString("imageUrl", imageUrl);
		msg.putInt("req_type", 1);
		msg.putString("appName", WFApp.getInstance().getString(R.string.app_name));
		msg.putInt("cflag", 0);
		tencent.shareToQQ(activity, msg, createShareListener(activity));
	}
	
	public final void shareImageToQzone(Activity activity, String imageUrl){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		final Bundle params = new Bundle();
		// Qzone expects the image as a list, so the single URL is wrapped in a one-element
		// ArrayList.
		final ArrayList<String> localImageUrl = new ArrayList<String>();
		localImageUrl.add(imageUrl);
		params.putStringArrayList("imageUrl", localImageUrl);
		params.putInt("req_type", 5);
		tencent.shareToQzone(activity, params, createShareListener(activity));
	}
	
	public final void shareLinkToQzone(Activity activity, String title, String summary, String targetUrl, String imageUrl){
		Tencent tencent = Tencent.createInstance(AppCredentials.qqAppId, activity);
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("targetUrl", targetUrl);
		params.putString("summary", summary);
		final ArrayList<String> localImageUrl = new ArrayList<String>();
		localImageUrl.add(imageUrl);
		params.putStringArrayList("imageUrl", localImageUrl);
		params.putInt("req_type", 1);
		tencent.shareToQzone(activity, params, createShareListener(activity));
	}
	
	private IUiListener createShareListener(Activity activity){
		final Activity act = activity;
		shareListener = new IUiListener() {
            public void onCancel() {
                //Give cancel tips
            	Toast.makeText(WFApp.getInstance(), R.string.wf_member_cancelled, Toast.LENGTH_SHORT).show();
            }

            // Only success closes the activity; onCancel and onError leave it open after their
            // toast.
            public void onComplete(Object response) {
                //Give success tips
            	Toast.makeText(WFApp.getInstance(), R.string.wf_member_share_success, Toast.LENGTH_SHORT).show();
            	
            	act.setResult(Activity.RESULT_OK);
                act.finish();
            }

            public void onError(UiError error) {
                //Give error tips
            	Toast.makeText(WFApp.getInstance(), R.string.wf_member_share_failed, Toast.LENGTH_SHORT).show();
            }
        };
        
        return shareListener;
	}
	
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		// Login and share results come back under the QQ SDK's request codes
		if (requestCode == 10100) {
		    // Login data is passed on only when resultCode is 10101, and share data only on
		    // RESULT_OK; every other code is ignored.
		    if(resultCode == 10101){
		        Tencent.handleResultData(data, loginListener);
		    }
		}else if (requestCode == 10103) {
		    if(resultCode == Activity.RESULT_OK){
		        Tencent.handleResultData(data, shareListener);
		    }
		}
	}
	
	/**
	 * Only removes qq_logininfo from the "data" preferences; the Tencent session itself is not
	 * touched.
	 */
	public static void logout(){
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("qq_logininfo");
        editor.commit();
	}
}
