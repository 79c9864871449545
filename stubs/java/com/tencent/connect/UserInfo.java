// Stand-in: QQ SDK user info request (no registry serves the QQ SDK); answers the profile a test set, else an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token.getOpenId() == null || Tencent.getTestProfile() == null) {
            listener.onError(new UiError(-1, "not logged in", null));
        } else {
            listener.onComplete(Tencent.getTestProfile());
        }
    }
}
