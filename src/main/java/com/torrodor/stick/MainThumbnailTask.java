package com.torrodor.stick;

import android.graphics.Bitmap;

final class MainThumbnailTask implements Runnable
{
	  final Main main;
	  final Bitmap bitmap;

	  MainThumbnailTask(Main main, Bitmap bitmap)
	  {
	    this.main = main;
	    this.bitmap = bitmap;
	  }

	  @Override
	  public final void run()
	  {
	    // The bitmap is set only while galleryButton exists; a null view means nothing happens.
	    if (this.main.galleryButton != null)
	      this.main.galleryButton.setImageBitmap(this.bitmap);
	  }
}
