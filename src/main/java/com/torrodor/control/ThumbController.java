/*
 * Lets the user place a square thumb inside a drag layout, and stores the thumb's centre as an
 * offset from the layout centre measured in fractions of the layout's shorter side. Two offset
 * pairs are kept: one for upright rotations (0 or 180) and one for the other rotations. The
 * landscape flag chooses which preference keys they are read from and written to. attach() wires
 * the buttons once, shows the rotate layout and lays out the thumb as soon as the drag layout has
 * a size; later size changes come through the layout listener. Dragging, nudging and reset all end
 * in positionThumb(), which clamps the thumb inside the layout and writes the clamped offset back;
 * captureOffset() does the reverse, from the view's bounds.
 */
package com.torrodor.control;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrodor.lib.PreferenceStore;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.DragRelativeLayout;

public final class ThumbController implements DragRelativeLayout.OnDragReleaseListener {
	private Context context;
	
	private DragRelativeLayout dragLayout;
	private RotateLayout rotateLayout;
	private View thumb;
	private int thumbSize;
	private boolean landscape;

	/**
	 * Offset of the thumb centre from the layout centre, in units of size, used while isUpright()
	 * holds; for example, 0.1 with size 600 puts the centre 60 px right of the layout centre.
	 */
	private float offsetX, offsetY;
	/**
	 * The same kind of offset, kept for rotations other than 0 and 180 so that each orientation
	 * keeps its own position.
	 */
	private float rotatedOffsetX, rotatedOffsetY;
	/**
	 * Shorter side of the drag layout in pixels; thumbSize is a third of it.
	 */
	private int size;
	private int rotation;
	ControlListener listener;
	
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		int lastWidth, lastHeight;
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Acts only once the layout has a positive size, and only when that size differs from
			// the last one seen, so re-layouts at the same size do not move the thumb.
			if (dragLayout.getWidth()>0 && dragLayout.getHeight()>0 && (dragLayout.getWidth()!=lastWidth || dragLayout.getHeight()!=lastHeight)) {
				lastWidth = dragLayout.getWidth();
				lastHeight = dragLayout.getHeight();
				// The first measured size also loads offsets from preferences; later sizes only
				// rescale the thumb and keep the current offsets.
				if (!ready)
					layoutThumb();
				else {
					size = Math.min(lastWidth, lastHeight);
					thumbSize = size/3;
					thumb.getLayoutParams().width = thumbSize;
					thumb.getLayoutParams().height = thumbSize;
				}
				positionThumb();
			}
		}
	};
	/**
	 * Set by layoutThumb(); after that, the layout listener stops reloading preferences.
	 */
	private boolean ready = false;
	
	public ThumbController(RotateLayout rotateLayout, boolean landscape) {
		super();
		context = rotateLayout.getContext();
		this.rotateLayout = rotateLayout;
		this.landscape = landscape;
	}
	
	public final void setListener(ControlListener listener) {
		this.listener = listener;
	}
	
	public final void setRotation(int rotation) {
		this.rotation = rotation;
		rotateLayout.setAngle(rotation);
	}
	
	private boolean isUpright() {
		return rotation==0 || rotation==180;
	}
	
	public final void attach() {
		// Views and click handlers are looked up and wired only on the first attach, since thumb
		// stays non-null afterwards.
		if (thumb==null) {
			dragLayout = (DragRelativeLayout) rotateLayout.findViewById(R.id.thumb_drag_layout);

			thumb = dragLayout.findViewById(R.id.thumb);
			thumb.setTag(new DragRelativeLayout.DragTag());
			dragLayout.setDragListener(this);
			
			View confirm = rotateLayout.findViewById(R.id.thumb_confirm);
			View cancel = rotateLayout.findViewById(R.id.thumb_cancel);
			View reset = rotateLayout.findViewById(R.id.thumb_reset);
			View nudgeLeft = rotateLayout.findViewById(R.id.thumb_left);
			View nudgeUp = rotateLayout.findViewById(R.id.thumb_up);
			View nudgeRight = rotateLayout.findViewById(R.id.thumb_right);
			View nudgeDown = rotateLayout.findViewById(R.id.thumb_down);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					detach();
					if (listener!=null)
						listener.onHide();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					detach();
					// Cancel hides the panel first, then puts the current orientation's offset
					// back to its default value.
					loadOffset();
					if (listener!=null)
						listener.onHide();
				}
			});
			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reset notifies onShow, then restores the current orientation's default
					// offset and redraws.
					if (listener!=null)
						listener.onShow();
					loadOffset();
					positionThumb();
				}
			});
			nudgeLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nudge(-0.05F, 0);
				}
			});
			nudgeUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nudge(0, -0.05F);
				}
			});
			nudgeRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nudge(0.05F, 0);
				}
			});
			nudgeDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					nudge(0, 0.05F);
				}
			});
		}
		rotateLayout.setVisibility(View.VISIBLE);
		// A layout that is already measured is laid out now, which reloads offsets from
		// preferences; otherwise the listener added below does this on the first layout.
		if (dragLayout.getWidth()>0 && dragLayout.getHeight()>0) {
			layoutThumb();
			positionThumb();
		}
		
		// 当Layout变化时重新布局
		dragLayout.addOnLayoutChangeListener(layoutListener);
	}
	
	/**
	 * Hides the panel and stops layout updates; offsets stay in memory until saveOffset() or
	 * layoutThumb() runs.
	 */
	public final void detach() {
		rotateLayout.setVisibility(View.GONE);
		if (dragLayout!=null) {
			dragLayout.removeOnLayoutChangeListener(layoutListener);
		}
	}
	
	@Override
	public void onReleased(View view) {
		// Only the thumb's release updates the offset, which is read back from where the drag left
		// the thumb.
		if (thumb==view)
			captureOffset();
	}
	
	private void layoutThumb() {
		ready = true;
		size = Math.min(dragLayout.getWidth(), dragLayout.getHeight());
		thumbSize = size/3;
		thumb.getLayoutParams().width = thumbSize;
		thumb.getLayoutParams().height = thumbSize;
		// Both pairs are loaded at once; the landscape flag picks the Stick keys instead of the
		// plain ones.
		if (!landscape) {
			offsetX = PreferenceStore.getFaceTrackingMidpointHX(context);
			offsetY = PreferenceStore.getFaceTrackingMidpointHY(context);
			rotatedOffsetX = PreferenceStore.getFaceTrackingMidpointVX(context);
			rotatedOffsetY = PreferenceStore.getFaceTrackingMidpointVY(context);
		}
		else {
			offsetX = PreferenceStore.getFaceTrackingMidpointStickHX(context);
			offsetY = PreferenceStore.getFaceTrackingMidpointStickHY(context);
			rotatedOffsetX = PreferenceStore.getFaceTrackingMidpointStickVX(context);
			rotatedOffsetY = PreferenceStore.getFaceTrackingMidpointStickVY(context);
		}
	}
	
	/**
	 * Reads the thumb's current bounds first, then writes only the pair for the current
	 * orientation, so the other orientation's stored value is untouched.
	 */
	public final void saveOffset() {
		captureOffset();
		if (isUpright()) {
			if (!landscape) {
				PreferenceStore.setFaceTrackingMidpointHX(context, offsetX);
				PreferenceStore.setFaceTrackingMidpointHY(context, offsetY);
			}
			else {
				PreferenceStore.setFaceTrackingMidpointStickHX(context, offsetX);
				PreferenceStore.setFaceTrackingMidpointStickHY(context, offsetY);
			}
		}
		else {
			if (!landscape) {
				PreferenceStore.setFaceTrackingMidpointVX(context, rotatedOffsetX);
				PreferenceStore.setFaceTrackingMidpointVY(context, rotatedOffsetY);
			}
			else {
				PreferenceStore.setFaceTrackingMidpointStickVX(context, rotatedOffsetX);
				PreferenceStore.setFaceTrackingMidpointStickVY(context, rotatedOffsetY);
			}
		}
	}
	
	/**
	 * Resets only the current orientation's pair, to the built-in defaults rather than to the
	 * saved preferences, then redraws.
	 */
	public final void loadOffset() {
		if (isUpright()) {
			if (!landscape) {
				offsetX = PreferenceStore.defaultFaceTrackingMidpointHX();
				offsetY = PreferenceStore.defaultFaceTrackingMidpointHY();
			}
			else {
				offsetX = PreferenceStore.defaultFaceTrackingStickHX();
				offsetY = PreferenceStore.defaultFaceTrackingStickHY();
			}
		}
		else {
			if (!landscape) {
				rotatedOffsetX = PreferenceStore.defaultFaceTrackingMidpointVX();
				rotatedOffsetY = PreferenceStore.defaultFaceTrackingMidpointVY();
			}
			else {
				rotatedOffsetX = PreferenceStore.defaultFaceTrackingStickVX();
				rotatedOffsetY = PreferenceStore.defaultFaceTrackingStickVY();
			}
		}
		positionThumb();
	}
	
	/**
	 * Turns the active offset into top-left margins and clamps the thumb inside the layout. It
	 * stores the clamped offset back, so a later nudge starts from the visible spot.
	 */
	private void positionThumb() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
		float offsetX, offsetY;
		if (isUpright()) {
			offsetX = this.offsetX;
			offsetY = this.offsetY;
		}
		else {
			offsetX = this.rotatedOffsetX;
			offsetY = this.rotatedOffsetY;
		}
		// Example: width 900, height 600, size 600, thumbSize 200 and offsetX 0.1 give l = 450 +
		// 60 - 100 = 410.
		int l = (int) (dragLayout.getWidth()/2.F
				+ size*offsetX
				- thumbSize/2.F
				);
		int t = (int) (dragLayout.getHeight()/2.F
				+ size*offsetY
				- thumbSize/2.F
				);

		// Move to fit in bounds
		if (l<0) {
			// Clamping on the left solves l = 0 for the offset; with the numbers above,
			// -(900-200)/600/2 ≈ -0.583, and 450 + 600*(-0.583) - 100 = 0.
			offsetX = -(dragLayout.getWidth()-thumbSize)/(float)size/2.F;
			l = 0;
		}
		else if (l+thumbSize>dragLayout.getWidth()) {
			l = dragLayout.getWidth()-thumbSize;
			offsetX = (dragLayout.getWidth()-thumbSize)/(float)size/2.F;
		}
		if (t<0) {
			offsetY = -(dragLayout.getHeight()-thumbSize)/(float)size/2.F;
			t = 0;
		}
		else if (t+thumbSize>dragLayout.getHeight()) {
			t = dragLayout.getHeight()-thumbSize;
			offsetY = (dragLayout.getHeight()-thumbSize)/(float)size/2.F;
		}
		if (isUpright()) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
		else {
			this.rotatedOffsetX = offsetX;
			this.rotatedOffsetY = offsetY;
		}
		lp.setMargins(l, t, 0, 0);
		thumb.setLayoutParams(lp);
	}
	
	/**
	 * Inverse of positionThumb(): left+right-width is twice the distance of the thumb centre from
	 * the layout centre. So left 410, right 610, width 900 and size 600 give 120/600/2 = 0.1.
	 */
	private void captureOffset() {
		float offX = (thumb.getLeft()+thumb.getRight()-dragLayout.getWidth())
				/(float)size/2.F;
		float offY = (thumb.getTop()+thumb.getBottom()-dragLayout.getHeight())
				/(float)size/2.F;
		if (isUpright()) {
			this.offsetX = offX;
			this.offsetY = offY;
		}
		else {
			this.rotatedOffsetX = offX;
			this.rotatedOffsetY = offY;
		}
	}
	
	/**
	 * Each step is 0.05 of size, which is 30 px when size is 600; positionThumb() clamps the
	 * result, so repeated presses at an edge do not build up past it.
	 */
	final void nudge(float dx, float dy) {
		if (isUpright()) {
			offsetX += dx;
			offsetY += dy;
		}
		else {
			rotatedOffsetX += dx;
			rotatedOffsetY += dy;
		}
		positionThumb();
	}
	
	public interface ControlListener {
		public void onShow();
		public void onHide();
	}
}
