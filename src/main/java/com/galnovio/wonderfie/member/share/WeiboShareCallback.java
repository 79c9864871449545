/*
 * Handler passed to the Weibo login in ShareDialog that sends the dialog's content to the Weibo
 * app through the Weibo share SDK. In photo mode it loads the local image as a bitmap and sends it
 * as an image object. In other modes it sends a webpage object built from the title, share text,
 * link and a thumbnail of the image. Both paths register the app key first and send nothing when
 * the Weibo app does not support the API.
 */
package com.galnovio.wonderfie.member.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

final class WeiboShareCallback implements MessageHandler {
	final ShareDialog shareDialog;

	WeiboShareCallback(ShareDialog shareDialog) {
		this.shareDialog = shareDialog;
	}

	public void handle(Message msg) {
		if (this.shareDialog.shareMode == 1) {
			Activity activity = this.shareDialog.activity;
			String imagePath = this.shareDialog.imagePath;
			new WeiboImageSucceeded(this);
			new WeiboImageFailed(this);
			IWeiboShareAPI share = WeiboShareSDK.createWeiboAPI(activity, AppCredentials.WEIBO_APP_KEY);
			share.registerApp();
			// When this check fails, nothing is sent and the user sees no message.
			if (share.isWeiboAppSupportAPI()) {
				try {
					final ImageLoaderWrapper loader = new ImageLoaderWrapper();
					// The bitmap loads on whichever thread calls handle; any exception from
					// loading or sending is only printed.
					final Bitmap bitmap = loader.loadBitmap(imagePath);
					WeiboMessage weiboMessage = new WeiboMessage();
					ImageObject imageObject = new ImageObject();
					imageObject.setImageObject(new BitmapDrawable(WFApp.getInstance().getResources(), bitmap).getBitmap());
					
					weiboMessage.mediaObject = imageObject;
					
					SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
					// The current time in milliseconds serves as the request's transaction string.
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.message = weiboMessage;
					
					share.sendRequest(activity, request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			AppLog.warn(getClass(), "shareWebPage");
			Activity activity = this.shareDialog.activity;
			String title = this.shareDialog.title;
			String text = this.shareDialog.getShareText();
			String linkUrl = this.shareDialog.linkUrl;
			String imagePath = this.shareDialog.imagePath;
			new WeiboPageSucceeded(this);
			new WeiboPageFailed(this);
			IWeiboShareAPI share = WeiboShareSDK.createWeiboAPI(activity, AppCredentials.WEIBO_APP_KEY);
			share.registerApp();
			if (share.isWeiboAppSupportAPI()) {
				// 初始化微博的分享消息
				WeiboMessage weiboMessage = new WeiboMessage();

				WebpageObject mediaObject = new WebpageObject();
				// Each request gets a new GUID as the webpage identifier.
				mediaObject.identify = Utility.generateGUID();
				mediaObject.title = title;
				mediaObject.description = text;
				final ImageLoaderWrapper loader = new ImageLoaderWrapper();
				// 设置缩略图
				mediaObject.setThumbImage(loader.loadBitmapWithOptions(imagePath,
						new e(64, 96)));
				mediaObject.actionUrl = linkUrl;

				// defaultText repeats the description: the summary, two spaces and the link.
				mediaObject.defaultText = text;
				weiboMessage.mediaObject = mediaObject;

				// 初始化从第三方到微博的消息请求
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				// 用transaction唯一标识一个请求
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.message = weiboMessage;

				share.sendRequest(activity, request);
			}
		}
	}
}
