// Stand-in: QQ SDK entry (no registry serves the QQ SDK); login reports cancelled and shares report cancelled, unless a test set an identity.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static String testOpenId;
    private static JSONObject testProfile;
    private static String sessionOpenId;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
        token.setOpenId(sessionOpenId);
    }

    /** For tests only: the identity the next logins hand back (null: none, logins are cancelled). */
    public static void setTestIdentity(String openId, JSONObject profile) {
        testOpenId = openId;
        sessionOpenId = null;
        testProfile = profile;
    }

    /** The profile set by a test, or null. */
    public static JSONObject getTestProfile() {
        return testProfile;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return sessionOpenId != null;
    }

    public QQToken getQQToken() {
        return token;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (testOpenId == null) {
            listener.onCancel();
            return -1;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            response.put("openid", testOpenId);
            response.put("access_token", "test");
            sessionOpenId = testOpenId;
            token.setOpenId(testOpenId);
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    /** Results are handed back at once by this stand-in, so there is never one to handle here. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
