package com.torrodor.stick;

final class Main$6 implements Runnable
{
	  final Main main;

	  Main$6(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // Runnable wrapper so hideFaceDialog can be posted or delayed.
	    this.main.hideFaceDialog();
	  }
}
