package com.galnovio.wonderfie.member.share;

import android.graphics.Bitmap;
import android.os.Message;

import com.galnovio.wonderfie.WFApp;

/**
 * Runs on the UI thread after PhotoShareTask. It closes the progress indicator and hands the loaded
 * bitmap to the dialog's resultHandler as msg.obj.
 */
final class PhotoShareResult implements Runnable {
	final PhotoShareTask task;
	final Bitmap bitmap;

	PhotoShareResult(PhotoShareTask task, Bitmap bitmap) {
		this.task = task;
		this.bitmap = bitmap;
	}

	public void run() {
		WFApp.getInstance().dismissProgress();
		if (this.task.shareDialog.resultHandler != null) {
			Message msg = new Message();
			msg.obj = this.bitmap;
			this.task.shareDialog.resultHandler.handle(msg);
		}
	}
}
