package com.torrodor.stick;

final class MainPhotoTakeTask implements Runnable
{
	  final Main main;

	  MainPhotoTakeTask(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // The countdown image is animated before the photo is taken.
	    this.main.animateCountdownImage();
	    this.main.cameraView.takePhoto();
	  }
}
