/*
 * Loads the share dialog's image into a bitmap off the UI thread, then posts a PhotoShareResult
 * carrying that bitmap onto the activity's UI thread.
 */
package com.galnovio.wonderfie.member.share;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.util.ImageLoaderWrapper;

final class PhotoShareTask implements Runnable {
	final ShareDialog shareDialog;

	PhotoShareTask(ShareDialog shareDialog) {
		this.shareDialog = shareDialog;
	}

	public void run() {
		final ImageLoaderWrapper loader = new ImageLoaderWrapper();
		final Bitmap bitmap = loader.loadBitmap(this.shareDialog.imagePath);
		this.shareDialog.activity.runOnUiThread(new PhotoShareResult(this, bitmap));
	}
}
