/*
 * Message handler that, for any message, shows the share-succeeded string as a long toast through
 * the owning ShareDialog, which also dismisses the progress indicator.
 */
package com.galnovio.wonderfie.member.share;

import android.os.Message;

import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

final class WeiboPageSucceeded implements MessageHandler {
	final WeiboShareCallback callback;

	WeiboPageSucceeded(WeiboShareCallback callback) {
		this.callback = callback;
	}

	public void handle(Message message) {
		this.callback.shareDialog.showToast(this.callback.shareDialog.activity.getString(R.string.wf_member_share_succeed));
	}
}
