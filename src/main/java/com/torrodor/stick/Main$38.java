package com.torrodor.stick;

final class Main$38 implements Runnable
{
	  final Main main;

	  Main$38(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // Runnable wrapper so startFaceTrack can be posted or delayed.
	    this.main.startFaceTrack();
	  }
}
