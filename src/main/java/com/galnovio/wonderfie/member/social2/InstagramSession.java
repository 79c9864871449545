/*
 * Fetches the current Instagram user's profile with the token saved in the "data" preferences, and
 * removes that token on logout.
 */
package com.galnovio.wonderfie.member.social2;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstagramSession{

	/** 获取当前用户信息的 JSONObject */
	public static JSONObject fetchUserInfo(){
		SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		String accessToken = sp.getString("Instagram_Token", "");
		String url = "https://api.instagram.com/v1/users/self?access_token=" + accessToken;
        
        HttpRequest request = new HttpRequest(url);
        request.get();
        
        if(!request.isFailed()){
            try{
                String jsonStr = request.getResponseString();
                return new JSONObject(jsonStr);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return null;
	}
	
	public static void logout(){
		SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("Instagram_Token");
		// commit writes the removal synchronously before returning.
		editor.commit();
	}
}
