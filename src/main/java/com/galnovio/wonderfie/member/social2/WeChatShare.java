/*
 * Registers the app with the WeChat SDK and sends webpage or image shares to a chat or to the
 * timeline. registerWeChat must succeed before each send, because it creates the static wxApi that
 * shareWebpage, shareImage and ThirdPartyLogin.loginWeChat use to send requests. Thumbnails are
 * loaded through ImageLoaderWrapper and encoded as PNG bytes. A failed send shows a toast.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiemember.R;
import com.c.a.b.a.e;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class WeChatShare {
    private String appId = AppCredentials.wechatAppId;
    private String appSecret = AppCredentials.wechatAppSecret;

    /**
     * Static and replaced on every registerWeChat call, so it always holds the most recently
     * created API instance.
     */
    public static IWXAPI wxApi;

    /**
     * Returns false, after showing an explanatory dialog, when WeChat is not installed or does not
     * support the API. Otherwise it returns the result of registerApp.
     */
    public boolean registerWeChat(Activity activity) {
        //创建
        wxApi = WXAPIFactory.createWXAPI(activity, appId, false);

        //判断
        boolean isPaySupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
        if (!isPaySupported) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setMessageText(activity.getString(R.string.wf_member_share_wechat_error));
            dialog.addConfirmButton(android.R.string.ok, null);
            dialog.show();
            return false;
        }

        //注册
        return wxApi.registerApp(appId);
    }

    /**
     * scene true sends to the timeline and false to a chat session. The thumbnail is optional: if
     * loading or encoding fails, the page is still sent without thumbData.
     */
    public void shareWebpage(final Activity activity, final boolean scene, final String webpageUrl, final String title, final String desc, final String imgUrl) {
        if (!registerWeChat(activity)) {
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        try {
            Bitmap bmp = new ImageLoaderWrapper().loadBitmapWithOptions(imgUrl,new e(64, 96));
            msg.thumbData = bitmapToBytes(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Repeated in shareImage; the boolean selects WXSceneTimeline when true and WXSceneSession
        // when false.
        req.scene = scene ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if(!wxApi.sendReq(req)){
            showShareFailedToast();
        }
    }


    /**
     * Returns silently when the file is missing. Here the thumbnail load sits in the same try as
     * the send, so a thumbnail failure means nothing is sent and no toast is shown.
     */
    public void shareImage(final Activity activity, final boolean scene, final String imgPath) {
        if (!registerWeChat(activity)) {
            return;
        }

        File file = new File(imgPath);
        if (!file.exists()) {
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = imgPath;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        try {
            Bitmap bmp = new ImageLoaderWrapper().loadBitmapWithOptions(imgPath,new e(64, 96));
            msg.thumbData = bitmapToBytes(bmp);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            if(!wxApi.sendReq(req)){
                showShareFailedToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void showShareFailedToast(){
        Toast.makeText(WFApp.getInstance(), WFApp.getInstance().getString(R.string.wf_member_share_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * The type prefix plus the current millisecond gives a per-request tag; for example, "img" at
     * time 12345 gives "img12345".
     */
    private static String buildTransaction(final String type) {
        return type + System.currentTimeMillis();
    }

    /**
     * Recycles the bitmap, so callers must not use it afterwards. PNG is lossless, so the quality
     * value 100 has no effect. A null bitmap throws, and both callers catch that.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        bitmap.recycle();
        byte[] bytes = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
