package com.torrodor.stick;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;

final class MainPhotoSaveTask implements Runnable
{
	  final Main main;
	  final byte[] val$data;
	  final boolean val$show;

	  MainPhotoSaveTask(Main main, byte[] paramArrayOfByte, boolean paramBoolean)
	  {
	    this.main = main;
	    this.val$data = paramArrayOfByte;
	    this.val$show = paramBoolean;
	  }

	  @Override
	  public final void run()
	  {
	    // The name is "fiebot_" plus the current millis, so rapid saves within one millisecond
	    // share a name.
	    String str = FileStorage.getCameraDirPath() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
	    // The file is saved before the try, so it remains if the thumbnail or enqueue fails.
	    this.main.cameraView.savePhoto(this.val$data, str);
	    try
	    {
	      if (this.main.galleryButton != null)
	      {
	        try
	        {
	        // The thumbnail is decoded at the view's current width and height.
	        final Bitmap localBitmap = this.main.imageLoader.loadBitmapWithOptions(str, new com.c.a.b.a.e(this.main.galleryButton.getWidth(), this.main.galleryButton.getHeight()));
	        // Decoding runs here; only the view update goes to the UI thread, and it shows the
	        // view only when val$show is true.
	        this.main.runOnUiThread(new Runnable()
	        {
	          @Override
	          public final void run()
	          {
	            MainPhotoSaveTask.this.main.galleryButton.setImageBitmap(localBitmap);
	            if (MainPhotoSaveTask.this.val$show)
	              MainPhotoSaveTask.this.main.galleryButton.setVisibility(0);
	          }
	        });
	        }
	        catch (Exception thumbnailException)
	        {
	          thumbnailException.printStackTrace();
	        }
	      }
	      // Enqueue runs even when thumbnail loading throws; that exception is only printed.
	      ImageProcessor.getInstance().enqueue(str, DeviceInfo.getActivityScreenWidth(this.main), DeviceInfo.getScreenHeight(this.main));
	      return;
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace();
	    }
	  }
}
