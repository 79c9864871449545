package com.torrodor.stick;

final class Main$36 implements Runnable
{
	  final Main main;

	  Main$36(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void run()
	  {
	    // Runnable wrapper so access$11800 can be posted or delayed.
	    Main.access$11800(this.main);
	  }
}
