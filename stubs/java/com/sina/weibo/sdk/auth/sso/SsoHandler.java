// Stand-in: Weibo SDK single sign-on (no registry serves the Weibo SDK); authorize reports cancelled unless a test set an identity.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private static String testUid;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /** For tests only: the numeric uid the next authorizations hand back (null: none, cancelled). */
    public static void setTestIdentity(String uid) {
        testUid = uid;
    }

    public void authorize(WeiboAuthListener listener) {
        if (testUid == null) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", "test");
        values.putString("expires_in", "3600");
        values.putString("uid", testUid);
        listener.onComplete(values);
    }

    /** Results are handed back at once by this stand-in, so there is never one to take here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
