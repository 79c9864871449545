package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class Main$35 implements CameraView.PreviewSizeListener
{
	  final Main main;

	  Main$35(Main main)
	  {
	    this.main = main;
	  }

	  @Override
	  public final void onSizeChanged(int paramInt1, int paramInt2)
	  {
	    // Layout changes are posted to the UI thread.
	    this.main.runOnUiThread(new Main$35$1(this, paramInt1, paramInt2));
	  }
}
