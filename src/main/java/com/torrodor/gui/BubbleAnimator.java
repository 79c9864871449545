/*
 * Spawns an image for a key and floats it from the bottom centre of a container to a random point
 * on the top edge along a cubic Bezier curve, fading it out and then removing it. setDrawables()
 * and setItemSize() must be called before emit(). Each emit() builds its own view and animators,
 * so several bubbles can run at once.
 */
package com.torrodor.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public final class BubbleAnimator {
	
	HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
	int itemWidth, itemHeight;
	int width, height;
	
	Context context;
	private final Random random;
	RelativeLayout container;

	public BubbleAnimator(Context context, RelativeLayout layout) {
		super();
		this.context = context;
		container = layout;
		// A fixed seed makes each instance produce the same sequence of bubble paths.
		random = new Random(5);
	}
	
	public final void setItemSize(int itemWidth, int itemHeight) {
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
	}
	
	public final void emit(String key) {
		width = container.getWidth();
		height = container.getHeight();
		if (drawables==null || container==null)
			return;
		final ImageView view = new ImageView(context);
		// A key absent from the map gives a null drawable, so the view is added with no image.
		view.setImageDrawable(drawables.get(key));
		final RelativeLayout.LayoutParams lp;
		
		container.addView(view);
		lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.width = itemWidth;
		lp.height = itemHeight;
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		// Bezier control points
		PointF startPointF = new PointF(
				container.getWidth()/2 - itemWidth*2, 
				container.getHeight()/2 + random.nextInt(itemHeight)
				);
		// The two inner control points sit two item widths left and right of centre, jittered up
		// and down by less than itemHeight, which gives the sideways sway; Random.nextInt throws
		// unless itemHeight is positive.
		PointF endPointF = new PointF(
				container.getWidth()/2 + itemWidth*2, 
				container.getHeight()/2 - random.nextInt(itemHeight)
				);

		// The path runs from (width/2, height) at the bottom to a random x at y = 0. nextInt needs
		// the container to be wider than two item widths, and the result keeps x in [itemWidth,
		// width - itemWidth), for example 100 to 899 for width 1000 and itemWidth 100.
		ValueAnimator animbehaviour = ValueAnimator.ofObject(new BezierEvaluator(startPointF, endPointF), 
				new PointF(container.getWidth()/2, container.getHeight()),
				new PointF(random.nextInt(container.getWidth() - itemWidth*2) + itemWidth, 0));
		animbehaviour.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator arg0) {
				PointF point = (PointF) arg0.getAnimatedValue();
                // setX and setY put the view's top-left corner at the point, so from the first
                // frame on, the path decides where the view is drawn rather than the layout rules.
                view.setX(point.x);
                view.setY(point.y);
			}
		});
		animbehaviour.setDuration(3000);
		
		// simple alpha animation
		ObjectAnimator alphaObject = ObjectAnimator.ofFloat(view, "alpha" , 2.0f, 0.0f);
		// Both animators last 3000 ms, so the removal at the end of the fade comes as the path
		// ends.
		alphaObject.setDuration(3000);
		alphaObject.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				container.removeView(view);
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		
		AnimatorSet set = new AnimatorSet();
		
		set.playTogether(animbehaviour, alphaObject);
		set.start();
	}

	public final void setDrawables(HashMap<String, Drawable> hashMap) {
		this.drawables = hashMap;
	}
	
	private final class BezierEvaluator implements TypeEvaluator {
		private PointF pointF1;
		private PointF pointF2;
		
		public BezierEvaluator(PointF pointF1, PointF pointF2) {
			super();
			this.pointF1 = pointF1;
			this.pointF2 = pointF2;
		}

		@Override
		public Object evaluate(float fraction, Object startValue,
				Object endValue) {
			PointF point0 = (PointF) startValue;
	        PointF point3 = (PointF) endValue;
	        // Cubic Bezier blend: fraction 0 returns the start value and fraction 1 returns the
	        // end value, with pointF1 and pointF2 pulling the curve between them.
	        float u = 1.0f - fraction;
	        PointF point = new PointF();
	         
	        point.x = point0.x*u*u*u    //(1-t)^3*p0
                +3*pointF1.x*u*u*fraction   //3*(1-t)^2*t*p1
                +3*pointF2.x*u*fraction*fraction //3*(1-t)*t^2*p2
                +point3.x*fraction*fraction*fraction;//t^3*p3    
	        
	        point.y = point0.y*u*u*u    //(1-t)^3*p0
                +3*pointF1.y*u*u*fraction   //3*(1-t)^2*t*p1
                +3*pointF2.y*u*fraction*fraction //3*(1-t)*t^2*p2
                +point3.y*fraction*fraction*fraction;//t^3*p3
	         
	        return point;
		}
		
	}
}
