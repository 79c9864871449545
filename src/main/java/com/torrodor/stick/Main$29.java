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
	    // access$10200 runs before the photo is taken.
	    Main.access$10200(this.main);
	    this.main.cameraView.takePhoto();
	  }
}
