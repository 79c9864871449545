package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid that measures to its full content height so it can sit inside a scrolling parent.
 */
public class MyGridView extends android.widget.GridView {
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let the grid take as much height as its rows need so that it does not scroll
		int expandSpec = MeasureSpec.makeMeasureSpec(
		    Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
