package com.torrodor.stick;

final class Main$27 implements Runnable
{
	  final Main main;

	  Main$27(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // access$10200 runs only for a zero countdown; access$11700 always runs.
	    if (this.main.countdownSeconds == 0)
	      Main.access$10200(this.main);
	    Main.access$11700(this.main);
	  }
}
