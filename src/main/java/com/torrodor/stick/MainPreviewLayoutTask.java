package com.torrodor.stick;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class MainPreviewLayoutTask implements Runnable
{
	  final MainPreviewSizeListener outer;
	  final int dw;
	  final int dh;

	  MainPreviewLayoutTask(MainPreviewSizeListener param35, int paramInt1, int paramInt2)
	  {
	    this.outer = param35;
	    this.dw = paramInt1;
	    this.dh = paramInt2;
	  }

	  /**
	   * Both views get the same size and offset, so face rects stay aligned with the preview.
	   */
	  @Override
	  public final void run()
	  {
	    // center both views on screen at the new preview size
	    RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.outer.main.faceSurfaceView.getLayoutParams();
	    localLayoutParams1.width = this.dw;
	    localLayoutParams1.height = this.dh;
	    // Offset is -(size - screen) / 2. A 1280 px preview on a 1080 px screen gives -100; a 960
	    // px one gives +60. Integer division truncates odd differences.
	    localLayoutParams1.leftMargin = (-(localLayoutParams1.width - this.outer.main.defDisplayMetrics.widthPixels) / 2);
	    localLayoutParams1.topMargin = (-(localLayoutParams1.height - this.outer.main.defDisplayMetrics.heightPixels) / 2);
	    this.outer.main.faceSurfaceView.setLayoutParams(localLayoutParams1);
	    AbsoluteLayout.LayoutParams localLayoutParams = (AbsoluteLayout.LayoutParams)this.outer.main.cameraView.getLayoutParams();
	    localLayoutParams.width = this.dw;
	    localLayoutParams.height = this.dh;
	    localLayoutParams.x = (-(localLayoutParams.width - this.outer.main.defDisplayMetrics.widthPixels) / 2);
	    localLayoutParams.y = (-(localLayoutParams.height - this.outer.main.defDisplayMetrics.heightPixels) / 2);
	    this.outer.main.cameraView.setLayoutParams(localLayoutParams);
	  }
}
