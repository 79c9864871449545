/*
 * Draws the image rotated about the centre of the view's content area and animates it toward a
 * target angle at 270 degrees per second, turning the shorter way round. setAngle only records the
 * start angle, the direction, and the start and end times. onDraw then works out the current angle
 * from the elapsed time and calls invalidate again until the end time passes. A touch listener
 * darkens the drawable while a clickable view is pressed and clears the tint on up or cancel.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

public class RotateImageView extends TwoStateImageView {
	
	public RotateImageView(Context context) {
		super(context);

		initTouchListener();
    }
    
    public RotateImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);

		initTouchListener();
    }
    
	// Display angle for rotating the image (in degrees).
	private int displayAngle = 0;
	
	// Target and intermediate target angle for rotating the image (in degrees).
	private int animStartAngle = 0;
	private int targetAngle = 0;
	/**
	 * Set by setAngle and read by onDraw: the turn direction, and the time window that bounds the
	 * animation.
	 */
	private boolean rotateForward = false;
	private boolean animated = true;
	private long animStartTime = 0;
	private long animEndTime = 0;

	public final void setAngle(int angle) {
		animated = true;

		// Normalises the angle to a degree value, so that for example -90 gives -90 % 360 + 360 =
		// 270.
		if (angle >= 0)
			angle = angle % 360;
		else
			angle = angle % 360 + 360;

		if (angle == targetAngle)
			return;
		
		targetAngle = angle;
		if (animated) {
			animStartAngle = displayAngle;
			animStartTime = AnimationUtils.currentAnimationTimeMillis();
			// Picks the shorter way round. From 350 to 10, diff is -340 + 360 = 20, so the turn is
			// forward. From 10 to 350, diff is 340 - 360 = -20, so the turn is backward.
			int diff = targetAngle - displayAngle;
			if (diff < 0)
				diff += 360;
			if (diff > 180)
				diff -= 360;
			
			rotateForward = (diff < 0) ? false : true;
			// Duration at 270 degrees per second, using integer division: a 20 degree turn lasts
			// 1000 * 20 / 270 = 74 ms.
			animEndTime = animStartTime + 1000 * Math.abs(diff) / 270;
		} else {
			displayAngle = targetAngle;
		}
		invalidate();
	}
	
	@Override protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d == null)
			return;
		Rect bounds = d.getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;
		if (w == 0 || h == 0)
			return; // Nothing to draw

		if (displayAngle != targetAngle) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < animEndTime) {
				int deltaTime = (int) (time - animStartTime);
				int angle = rotateForward ? deltaTime : -deltaTime;
				// Angle reached after the elapsed time. Starting at 350 going forward, after 37 ms
				// it is 350 + 37 * 270 / 1000 = 359.
				angle = animStartAngle + angle * 270 / 1000;
				if (angle >= 0)
					angle = angle % 360;
				else
					angle = angle % 360 + 360;
				displayAngle = angle;
				// Requests another frame, so drawing repeats until the end time is reached and the
				// angle snaps to the target.
				invalidate();
			} else {
				displayAngle = targetAngle;
			}
		}

		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		int width = getWidth() - left - right;
		int height = getHeight() - top - bottom;
		int saveCount = canvas.save();
		// Scales down only when the drawable is larger than the padded area, by the smaller ratio.
		// For a 100x200 area and a 200x200 drawable the ratio is min(0.5, 1) = 0.5.
		if (getScaleType() == ScaleType.FIT_CENTER && (width < w || height < h)) {
			float ratio = Math.min((float) width / w, (float) height / h);
			canvas.scale(ratio, ratio, (float) width / 2, (float) height / 2);
		}
		// Moves the origin to the content centre, rotates by the negated angle, then shifts back
		// by half the drawable size so the drawable's centre sits on that point.
		canvas.translate(left + width / 2, top + height / 2);
		canvas.rotate(-displayAngle);
		canvas.translate(-w / 2, -h / 2);
		d.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
	
	private void initTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Tint the drawable gray when touch DOWN.
					if (isClickable() || isLongClickable()) {
						// Multiplying by gray darkens the colours; multiplying by white on up or
						// cancel leaves them unchanged.
						if (getDrawable() != null)
							getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
					}
					
					// The listener has no callbacks to notify.
					if (listener != null) {
						RotateListener current = listener;
					}
				}
				
				// Up event.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Reset the drawable tint to white when touch UP.
					if (isClickable() || isLongClickable()) {
				        if (getDrawable() != null)
				        	getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					}
					
					// The listener has no callbacks to notify.
					if (listener != null) {
						RotateListener current = listener;
					}
				}
				
				// Cancel event.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Reset the drawable tint to white when touch is cancelled.
					if (isClickable() || isLongClickable()) {
				        if (getDrawable() != null)
				        	getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
					}
				}
				
				// Returning false lets the view's own touch handling, including clicks, still
				// receive the event.
				return false;
			}
		});
	}
	
	
	
	
	
	// Listener -----------------------------------------------------------------------------------
	
	private RotateListener listener;
	
	public interface RotateListener {
	}

	
}
