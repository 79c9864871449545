package com.torrodor.stick;

final class Main$29 implements Runnable
{
	  final Main main;

	  Main$29(Main main)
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
