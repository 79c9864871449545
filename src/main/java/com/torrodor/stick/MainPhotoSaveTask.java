/*
 * Writes captured JPEG bytes to a file named by the current time in milliseconds under the camera
 * directory. It then decodes a thumbnail sized to galleryButton and queues the saved path with
 * ImageProcessor at the activity's screen size. The show flag only decides whether the button is
 * made visible.
 */
package com.torrodor.stick;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;

final class MainPhotoSaveTask implements Runnable
{
	  final Main main;
	  final byte[] data;
	  /**
	   * MainCaptureListener passes true for taken photos and false for preview JPEG frames.
	   */
	  final boolean show;

	  MainPhotoSaveTask(Main main, byte[] data, boolean show)
	  {
	    this.main = main;
	    this.data = data;
	    this.show = show;
	  }

	  @Override
	  public final void run()
	  {
	    // The path is built once so that saving, thumbnail loading and the processing queue all
	    // use the same file name.
	    String path = FileStorage.getCameraDirPath() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
	    this.main.cameraView.savePhoto(this.data, path);
	    try
	    {
	      if (this.main.galleryButton != null)
	      {
	        try
	        {
	        // The thumbnail is requested at the button's current width and height.
	        final Bitmap bitmap = this.main.imageLoader.loadBitmapWithOptions(path, new com.c.a.b.a.e(this.main.galleryButton.getWidth(), this.main.galleryButton.getHeight()));
	        // Decoding runs here; only the view update goes to the UI thread, and it shows the
	        // view only when show is true.
	        this.main.runOnUiThread(new Runnable()
	        {
	          @Override
	          public final void run()
	          {
	            MainPhotoSaveTask.this.main.galleryButton.setImageBitmap(bitmap);
	            if (MainPhotoSaveTask.this.show)
	              MainPhotoSaveTask.this.main.galleryButton.setVisibility(View.VISIBLE);
	          }
	        });
	        }
	        catch (Exception thumbnailException)
	        {
	          thumbnailException.printStackTrace();
	        }
	      }
	      // Enqueue runs even when thumbnail loading throws; that exception is only printed.
	      ImageProcessor.getInstance().enqueue(path, DeviceInfo.getActivityScreenWidth(this.main), DeviceInfo.getScreenHeight(this.main));
	      // The outer catch therefore covers only the enqueue call and its screen size lookups,
	      // and it prints the stack trace.
	      return;
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }
}
