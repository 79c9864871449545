package com.torrodor.stick;

final class MainFaceDialogHideTask implements Runnable
{
	  final Main main;

	  MainFaceDialogHideTask(Main main)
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
