/*
 * Registers this device with the server and keeps the salt it returns, both in memory and under
 * "salt" in the private "data" preferences. Registration posts twice on one request. The op=token
 * post fetches a token; the op=register post then sends the device id, platform, token, apnToken
 * and a check code, and the salt in the reply is stored. The single instance loads any saved salt
 * when it is created, and registerDevice is synchronized so concurrent calls run one after
 * another.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.AppLog;

import java.net.URI;

import org.json.JSONObject;

/**
 * @title       设备注册
 * @description 本类实现客户端设备注册及加密salt请求<p/>
 */
public final class DeviceRegistrar {
    private static DeviceRegistrar instance;
    private String salt;

    private DeviceRegistrar() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        // Empty string when no earlier registration has been saved.
        this.salt = sp.getString("salt", "");
    }

    /*
     * 单例模式得到DeviceRegistrar的一个实例
     */
    public static synchronized DeviceRegistrar getInstance() {
        if (instance == null) {
            instance = new DeviceRegistrar();
        }
        return instance;
    }

    /*
     * 注册设备
     * 返回服务器下发的salt并保存，失败时返回空字符串
     */
    public final synchronized String registerDevice(String apnToken) {
    	
        // Only a call with an empty apnToken may reuse the cached salt; a non-empty apnToken
        // always goes through the full registration so the server receives it.
        if (TextUtils.isEmpty(apnToken)) {
            if (!TextUtils.isEmpty(this.salt)) {// 已有salt时直接返回
                return this.salt;
            }
        }
        JSONObject result = null;
        AppLog.info(getClass(), "registerDevice:" + apnToken);
        String url = ApiRequest.getInstance().getRegisterUrl();
        try {
            HttpRequest request = new HttpRequest(new URI(url));

            request.addParam("op", "token");
            request.post();
            if (!request.isFailed()) {
                result = new JSONObject(request.getResponseString());
            }
            String token = "";
            if (result != null && result.has("token")) {
                token = result.getString("token");
            }
            if (!TextUtils.isEmpty(token)) {
                String chk_plain = DeviceInfo.getOrCreateDeviceId() + "ACME,LTD." + token;
                // The check code is the first six characters of the MD5 hex digest of the device
                // id, a fixed string and the token, joined in that order.
                String chk = CommonUtils.md5Hex(chk_plain.getBytes()).substring(0, 6);
                request.addParam("op", "register");
                request.addParam("devCode", DeviceInfo.getOrCreateDeviceId());
                request.addParam("devType", WFApp.getInstance().getPlatform());
                request.addParam("token", token);
                request.addParam("chk", chk);
                request.addParam("apnToken", apnToken);
                request.post();
                result = null;
                if (!request.isFailed()) {
                    result = new JSONObject(request.getResponseString());
                }

                // A failed post, or a reply without "salt", returns "" and leaves both the cached
                // and the saved salt unchanged.
                if (result == null) {
                    return "";
                } else if (result != null && result.has("salt")) {
                    this.salt = result.getString("salt");
                } else {
                    return "";
                }
                SharedPreferences sp = WFApp.getInstance()
                        .getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("salt", this.salt);
                // commit writes synchronously, so the salt is on disk before it is returned.
                editor.commit();
                return this.salt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no token came back, or when anything above threw, for example on a bad URL,
        // a network error or malformed JSON.
        return "";
    }
}
