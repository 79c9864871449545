/*
 * Logs in to Weibo through SSO, keeps the access token in the "data" preferences under three keys,
 * and uses it to fetch the user's profile. loadStoredToken rebuilds a token from those keys. login
 * skips authorization while that token is still valid, fetchUserProfile requires a valid one, and
 * logout removes the keys. The SsoHandler is kept in a field so that onActivityResult can pass the
 * authorization result back to it.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONObject;

public final class WeiboSession
{
	/**
	 * Null until a login needs authorization; onActivityResult does nothing while it is null.
	 */
	private SsoHandler ssoHandler;
	
	/**
	 * Missing keys yield an empty token, an expiry of 0 and an empty uid; isSessionValid on the
	 * result decides whether a login is needed.
	 */
	private static Oauth2AccessToken loadStoredToken(){
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		token.setToken(prefs.getString("sina_token", ""));
		token.setExpiresTime(prefs.getLong("sina_expiresTime", 0));
		token.setUid(prefs.getString("sina_uid", ""));
		return token;
	}
	
	/**
	 * The handler receives null both when the stored token is still valid and after a new token
	 * has been saved. Exceptions show a failure toast, and a cancel reports nothing.
	 */
	public final void login(Activity activity, final MessageHandler handler){
		Oauth2AccessToken storedToken = loadStoredToken();
		if(storedToken.isSessionValid()){
			handler.handle(null);
		}else{
			AuthInfo auth = new AuthInfo(activity, AppCredentials.weiboAppKey, 
					AppCredentials.weiboRedirectUrl, "");
			ssoHandler = new SsoHandler(activity, auth);
			ssoHandler.authorize(new WeiboAuthListener() {
				
				@Override
				public void onWeiboException(WeiboException exception) {
				    Toast.makeText(WFApp.getInstance(), R.string.wf_member_share_failed, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(Bundle bundle) {
					Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
					if(token.isSessionValid()){
						// All three values are written in one commit, so loadStoredToken later
						// sees them together.
						SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("sina_token", token.getToken());
						editor.putLong("sina_expiresTime", token.getExpiresTime());
						editor.putString("sina_uid", token.getUid());
						editor.commit();
						
						handler.handle(null);
					}else{
					    // Example: a bundle with code "abc" and no error keys yields "\nObtained
					    // the code: abcerror_uri:null, error_description:null", because absent
					    // keys concatenate as "null".
					    final String code = bundle.getString("code");
		                String message = "";
		                if(code != null){
		                    message += "\nObtained the code: "+code;
		                }
		                message += "error_uri:" + bundle.getString("error_uri");
		                message += ", error_description:" + bundle.getString("error_description");
		                Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onCancel() {
				}

		    });
		}
	}
	
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 获取用户信息
	 */
	public final JSONObject fetchUserProfile(){
	    // Returns null when the stored token is invalid, the request reports failure, or the
	    // response fails to parse. The uid is appended as the long parsed from the stored string.
	    Oauth2AccessToken token = loadStoredToken();
	    
	    if(!token.isSessionValid()){
	        return null;
	    }
	    
	    StringBuffer sb = new StringBuffer();
        
        sb.append("https://api.weibo.com/2/users/show.json?&source=")
          .append(AppCredentials.weiboAppKey)
          .append("&access_token=")
          .append(token.getToken())
          .append("&uid=")
          .append(Long.parseLong(token.getUid()));
        
        try{
            HttpRequest request = new HttpRequest(sb.toString());
            request.get();
            AppLog.info(getClass(), "status:" + request.getStatusCode());
            if(!request.isFailed()){
                String result = request.getResponseString();
                return new JSONObject(result);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Removes all three token keys in one commit, so the next loadStoredToken returns an invalid
	 * token.
	 */
	public static void logout(){
		SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("sina_uid");
		editor.remove("sina_token");
		editor.remove("sina_expiresTime");
		editor.commit();
	}
}
