// Stand-in: QQ SDK login token (no registry serves the QQ SDK).
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
