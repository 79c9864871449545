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
	    // Runnable wrapper so access$5000 can be posted or delayed.
	    Main.access$5000(this.main);
	  }
}
