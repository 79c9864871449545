package com.galnovio.wonderfie.member.share;

import android.os.Message;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.social2.TwitterLogin;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

/**
 * Called once the Twitter login started in ShareDialog has a token. The status is posted on a
 * worker thread, since postStatus blocks on the network; showToast also closes the progress.
 */
final class TwitterLoginCallback implements MessageHandler {
	final ShareDialog shareDialog;
	final TwitterLogin twitterLogin;

	TwitterLoginCallback(ShareDialog shareDialog, TwitterLogin twitterLogin) {
		this.shareDialog = shareDialog;
		this.twitterLogin = twitterLogin;
	}

	public void handle(Message msg) {
		WFApp.getInstance().showProgress(this.shareDialog.activity, "", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A book card posts its text, a picture only the image.
				String text = shareDialog.shareMode == 1 ? "" : shareDialog.getShareText();
				twitterLogin.postStatus(text, shareDialog.imagePath, new MessageHandler() {
					@Override
					public void handle(Message msg) {
						shareDialog.showToast(shareDialog.activity.getString(R.string.wf_member_share_succeed));
					}
				}, new MessageHandler() {
					@Override
					public void handle(Message msg) {
						shareDialog.showToast(shareDialog.activity.getString(R.string.wf_member_share_failed));
					}
				});
			}
		}).start();
	}
}
