/*
 * An ImageView that rounds each corner separately, with radii from layout attributes or
 * setCornerRadii, and grays itself while pressed if it is clickable. Rounded drawing renders into
 * an offscreen layer, then clears everything outside a cached rounded-rect path. The path is
 * rebuilt lazily after a size or radius change. When no corner is rounded, each draw reports the
 * view's size to an optional SizeListener.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

public class MyImageView extends ImageView {

	private float radiusTopLeft= 0;
	private float radiusTopRight =  0;
	private float radiusBottomLeft= 0;
	private float radiusBottomRight= 0;
	private int width = 0;
	private int height = 0;
	private Path clipPath;
	private Paint clearPaint;
	private SizeListener sizeListener;
	private PressListener pressListener;

	public MyImageView(Context context) {
		this(context, null);
	}
	public MyImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.MyImageView);
		// getLayoutDimension gives pixels, or 0 when the attribute is absent; match_parent or
		// wrap_content give negative values, which fail the > 0 test in onDraw.
		radiusTopLeft = b.getLayoutDimension(R.styleable.MyImageView_radiusTopLeft, 0);
		radiusTopRight = b.getLayoutDimension(R.styleable.MyImageView_radiusTopRight, 0);
		radiusBottomRight = b.getLayoutDimension(R.styleable.MyImageView_radiusBottomRight, 0);
		radiusBottomLeft = b.getLayoutDimension(R.styleable.MyImageView_radiusBottomLeft, 0);
		b.recycle();

		// Down applies a gray filter, and up or cancel removes it. Returning false lets normal
		// click handling still run.
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					if (isClickable() || isLongClickable()){
						ImageView iv = (ImageView)view;
						CommonUtils.setGrayFilter(iv);
					}
				}

				if(arg1.getAction() == MotionEvent.ACTION_UP){
					if (isClickable() || isLongClickable()) {
						ImageView iv = (ImageView)view;
						CommonUtils.resetColorFilter(iv);
					}
				}

				if(arg1.getAction() == MotionEvent.ACTION_CANCEL){
					if (isClickable() || isLongClickable()){
						ImageView iv = (ImageView)view;
						CommonUtils.resetColorFilter(iv);
					}
				}
				return false;
			}
		});
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			// Dropping the path forces onDraw to rebuild it at the new size.
			clipPath = null;
			width = w;
			height = h;
		}
	}

	public final void setSizeListener(SizeListener listener) {
		this.sizeListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ((radiusTopLeft > 0) || (radiusTopRight > 0) || (radiusBottomRight > 0) || (radiusBottomLeft > 0)) {
			// The offscreen layer at full alpha keeps the CLEAR below confined to this view's
			// pixels; restoreToCount composites it back.
			int sc = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 255, Canvas.ALL_SAVE_FLAG);
			super.onDraw(canvas);
			if(clipPath==null ){
				clipPath = new Path();
				RectF recyRect = new RectF(0,0,width,height);
				// x and y radius per corner, clockwise from top-left; setCornerRadius(12) gives
				// eight 12s.
				float[] radiusArray = new float[]{
						radiusTopLeft,radiusTopLeft,
						radiusTopRight,radiusTopRight,
						radiusBottomRight,radiusBottomRight,
						radiusBottomLeft, radiusBottomLeft
				};
				clipPath.addRoundRect(recyRect, radiusArray, Path.Direction.CW);
				// INVERSE_WINDING fills outside the rounded rectangle, so drawing it with CLEAR
				// erases just the corners.
				clipPath.setFillType(Path.FillType.INVERSE_WINDING);
			}
			// Clear everything outside the rounded rectangle
			if (null!=clipPath) {
				if(null==clearPaint) {
					clearPaint = new Paint();
					clearPaint.setAntiAlias(true);
					clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
				canvas.drawPath(clipPath, clearPaint);
			}
			canvas.restoreToCount(sc);
		} else {
			super.onDraw(canvas);
			SizeListener sl=sizeListener;
			if(sl!=null){
				sl.onSizeKnown(this.getWidth(), this.getHeight());
			}
		}
	}

	public final void setCornerRadius(float radius) {
		// Applies one radius to all four corners.
		setCornerRadii(radius, radius, radius, radius);
	}

	public final void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
		this.radiusTopLeft = topLeft;
		this.radiusTopRight = topRight;
		this.radiusBottomRight = bottomRight;
		this.radiusBottomLeft = bottomLeft;
		// Forces the path rebuild and a redraw with the new radii.
		clipPath = null;
		invalidate();
	}

	public interface SizeListener{
		void onSizeKnown(int width, int height);
	}

	public interface PressListener {
	}

}
