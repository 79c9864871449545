package com.galnovio.wonderfie.touch;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.CommonUtils;

/**
 * Image touch helper functions.
 */
public final class ImageTouch {
	
	/**
	 * @return the negation of {@link PhotoIndexer#isIdle()}
	 */
	public static boolean isIndexing() {
		return !PhotoIndexer.isIdle();
	}
	
	/**
	 * Set touch press feedback for the target view: a filter is applied
	 * to the image on press and reset on release or cancel.
	 * @param view the view that receives the touch events
	 * @param imageView the image to set press feedback on
	 */
	public static void setPressFeedback(View view, final ImageView imageView) {
		// The listener returns false, so the view's own handling and any click listener still get
		// every event. If the view does not consume ACTION_DOWN, the release events may never
		// reach this listener.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					CommonUtils.setGrayFilter(imageView);
				// ACTION_CANCEL is handled too, so the filter does not stay on when a parent takes
				// over the gesture.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					CommonUtils.resetColorFilter(imageView);
				return false;
			}
		});
	}
	
}
