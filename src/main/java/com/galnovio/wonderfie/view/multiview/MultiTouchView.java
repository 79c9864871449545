/*
 * Keeps a stack of PinchWidget objects, draws them, and turns touches into selection, deletion,
 * moving, scaling and rotation. Touch events go to a PinchGestureController built with this view
 * as its listener. The controller calls getObjectAt to pick a target, getTransform to read the
 * target's pivot, scale and angle, and applyTransform, onPinch and onTap to change it or report on
 * it. The list order is the paint order. activeWidget and reselecting carry state from one touch
 * to the next, and MessageHandler callbacks report select, deselect, repeat-tap and delete events.
 */
package com.galnovio.wonderfie.view.multiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galnovio.wonderfie.util.MessageHandler;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchView extends View implements PinchGestureController.TouchListener {
	/**
	 * getTransform reads this as bits; with the value 1, uniform scaling and rotation are on and
	 * per-axis scaling is off.
	 */
	private int mode = 1;//gesture mode flags: 2 enables scaling, 1 enables rotation

    private PinchGestureController<PinchWidget> gestureDispatcher = new PinchGestureController<PinchWidget>(this);
	private List<PinchWidget> widgets = new ArrayList<PinchWidget>();//store widget

	int cornerIconAnchor = 3;//default corner icon anchor
	Bitmap cornerIcon;//corner icon image
	int cornerIconWidth, cornerIconHeight;//corner icon width, height
	Bitmap scaleIcon;//scale icon image
	int scaleIconWidth, scaleIconHeight;//scale icon width, height
	int scaleIconAnchor = 3;//default scale icon anchor

	private int measuredWidth, measuredHeight;
	private PinchWidget activeWidget;
	private PinchWidget selectedWidget;
	private MessageHandler onSelectCallback, onDeselectCallback, onMessageCallback, onDeleteCallback;
	/**
	 * Set when the widget hit by the current touch was already the active one; onTap reports taps
	 * only while it is set.
	 */
	private boolean reselecting = false;
    private Context context;

    public MultiTouchView(Context context) {
		super(context);
        this.context = context;
		// Every constructor forces a software layer, so this view's drawing is not hardware
		// accelerated.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public MultiTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.context = context;
	}
	
	public MultiTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public final void addWidget(PinchWidget pWidget)
	{
		widgets.add(pWidget);
		
		// Defaults apply only when the widget has no corner icon of its own, so a widget that
		// brings a corner icon but no scale icon gets no scale icon here.
		if(pWidget.getCornerIcon() == null)
		{
			initWidgetDefaults(pWidget);
		}
		
		// Unselects every widget, the new one included, so the next touch starts a fresh
		// selection.
		clearSelection();
	}

	/**
	 * Copies each view icon only when the view has one and the widget does not, so icons a widget
	 * already carries are kept.
	 */
	private void initWidgetDefaults(PinchWidget pWidget) {
		if (cornerIcon != null && pWidget.getCornerIcon() == null) {
			pWidget.setCornerIcon(cornerIcon);
			pWidget.setIconWidth(cornerIconWidth);
			pWidget.setIconHeight(cornerIconHeight);
			pWidget.cornerIconAnchor = cornerIconAnchor;
		}
		if (scaleIcon != null && pWidget.scaleIcon == null) {
			pWidget.scaleIcon = scaleIcon;
			pWidget.scaleIconWidth = scaleIconWidth;
			pWidget.scaleIconHeight = scaleIconHeight;
			pWidget.scaleIconAnchor = scaleIconAnchor;
		}
	}
	
	/**
	 * Chosen over the PinchWidget overload when the argument's static type is PinchTextWidget; it
	 * always runs initWidgetDefaults, which does its own null checks.
	 */
	public final void addWidget(PinchTextWidget ptWidget) {
		widgets.add(ptWidget);
		initWidgetDefaults(ptWidget);
		clearSelection();
	}
	
	public final void clearWidgets()
	{
		widgets.clear();
		activeWidget = null;
		invalidate();
	}
	
	public final int getWidgetCount()
	{
		return widgets.size();
	}
	
	/**
	 * Only widgets added after this call get the icon, because it is copied in addWidget; x and y
	 * are the icon size, not a position.
	 */
	public final void setCornerIcon(Bitmap bitmap, int x, int y)
	{
		cornerIcon = bitmap;
		cornerIconWidth = x;
		cornerIconHeight = y;
		
		cornerIconAnchor = 1;
	}
	
	public final void setScaleIcon(Bitmap bitmap, int x, int y)
	{
		scaleIcon = bitmap;
		scaleIconWidth = x;
		scaleIconHeight = y;
		
		scaleIconAnchor = 4;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minw = getSuggestedMinimumWidth();

		measuredWidth = resolveSize(minw, widthMeasureSpec);
		
		int minh = getSuggestedMinimumHeight();
		
		measuredHeight = resolveSize(minh, heightMeasureSpec);
		
		setMeasuredDimension(measuredWidth, measuredHeight);
	}


	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Paints in list order, so the last widget ends up on top, and getObjectAt moves a hit
		// widget to the end.
		int size = widgets.size();
		for(int i = 0; i<size; i++)
		{
			PinchWidget widget = widgets.get(i);
			widget.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDispatcher.onTouchEvent(event);
    }
	
	public final void removeLastWidget()
	{
		// The list must not be empty: the index would be -1 and ArrayList.remove would throw
		// IndexOutOfBoundsException.
		int index = widgets.size() - 1;
		widgets.remove(index);
		activeWidget = null;
		invalidate();
	}

	public final void setCallbacks(MessageHandler onSelectCallback, MessageHandler onDeselectCallback, MessageHandler onMessageCallback)
	{
		this.onSelectCallback = onSelectCallback;
		this.onDeselectCallback = onDeselectCallback;
		this.onMessageCallback = onMessageCallback;
	}
	
	public final void setOnDeleteCallback(MessageHandler onDeleteCallback) {
		this.onDeleteCallback = onDeleteCallback;
	}
	
	/**
	 * Returns the live list, so changes made through it skip the invalidate and selection handling
	 * done here.
	 */
	public final List<PinchWidget> getWidgets() {
		return widgets;
	}
	
	public final void clearSelection() {
		final int count = widgets.size();
		for (int i = 0; i < count; i++) {
			PinchWidget pWidget = widgets.get(i);
			pWidget.selected = false;
		}
		activeWidget = null;
	}

	public final PinchWidget getSelectedWidget() {
		return selectedWidget;
	}
	
	public final void setSelectedWidget(PinchWidget widget) {
		selectedWidget = widget;
		// A null widget is only stored; the previous widget's selected flag is not cleared and no
		// deselect callback fires.
		if (selectedWidget != null) {
			selectedWidget.selected = true;
			if (onSelectCallback != null) {
				onSelectCallback.handle(null);
			}
		}
	}
	
	@Override
	public final void onTap(Object target) {
		PinchWidget pWidget = (PinchWidget) target;
		// Forwards the widget in msg.obj only for a repeat touch on the widget that was already
		// active.
		if (reselecting) {
			if (onMessageCallback != null) {
				final Message msg = new Message();
				msg.obj = pWidget;
				onMessageCallback.handle(msg);
			}
		}
    }

	@Override
	public final void onPinch(Object target, float x, float y, float dx, float dy) {
		PinchWidget pWidget = (PinchWidget) target;
		if(pWidget != null)
		{
			pWidget.pinchTo(x, y, dx, dy);
			this.invalidate();
		}
	}

	@Override
	public final void getTransform(Object target, PinchGestureController.TransformSource source) {
        PinchWidget pWidget = (PinchWidget) target;
        float pivotX = pWidget.getPivotX();
        float pivotY = pWidget.getPivotY();
        // The two scale flags are always opposite, since both come from the scaling bit.
        boolean scaleEnabled = (mode & 2) == 0;
        // Averaging the same value twice gives that value: with a scale of 1.5, meanScale, sx and
        // sy are all 1.5.
        float meanScale = (pWidget.getScale() + pWidget.getScale()) / 2.0f;
        boolean scaleXYEnabled = (mode & 2) != 0;
        float sx = pWidget.getScale();
        float sy = pWidget.getScale();
        boolean angleEnabled = (mode & 1) != 0;
        float angle = pWidget.getRotation();
        source.set(pivotX, pivotY, scaleEnabled, meanScale, scaleXYEnabled, sx, sy, angleEnabled, angle);
	}
	
	@Override
	public final boolean applyTransform(Object target, PinchGestureController.TransformSource source, PinchGestureController.TouchPoint touchPoint) {
		PinchWidget pWidget = (PinchWidget)target;

		pWidget.transformFrom(source, mode, touchPoint.getTouchState());
		invalidate();
		return true;
	}
	
	@Override
	public final Object getObjectAt(PinchGestureController.TouchPoint touchPoint) {
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		// determine if touch point is not on active widget, delete icon or scale icon, then clear current active widget
		
		if (activeWidget != null) {
            // Icons are checked only on the active widget, and before any body test, so an icon
            // hit wins over any widget under the point.
            if (activeWidget.hitCornerIcon(x, y)) {
                // delete button
                final PinchWidget toDelete = activeWidget;
                if (toDelete.bitmap != null && !toDelete.bitmap.isRecycled()) {
                    toDelete.bitmap.recycle();
                }
                toDelete.bitmap = null;
                System.gc();
                System.runFinalization();
                widgets.remove(activeWidget);
                activeWidget = null;
                invalidate();
                if (onDeleteCallback != null) {
                    onDeleteCallback.handle(null);
                }
                // Returns a new widget that is in no list instead of null, so the rest of this
                // gesture acts on an object that is never drawn.
                return new PinchWidget();
            } else {
                if (activeWidget.hitScaleIcon(x, y)) {
                    // scale button
                    activeWidget.pinchStartX = 0;
                    activeWidget.pinchStartY = 0;

                    activeWidget.baseScale = activeWidget.scale;
                    gestureDispatcher.resetGesture();
                    return activeWidget;
                }
            }
        }
		
		final int count = widgets.size();
		final int last = count - 1;
		PinchWidget found = null;
		boolean hit = false;
		// Walks down from the top of the paint order; once hit is set, every lower widget is
		// unselected even if it also contains the point.
		for(int i = last; i >= 0 ; i--)
		{
			PinchWidget pWidget = widgets.get(i);
			if(!hit && pWidget.containsPoint(x, y))
			{
				if(activeWidget == pWidget)//same widget get focus twice
				{
					reselecting = true;
				}
				else {
					activeWidget = pWidget;
					reselecting = false;
				}
				hit = true;
				pWidget.selected = true;

				selectedWidget = pWidget;
				
				// Swaps rather than shifts: with [A, B, C] and a hit on A at index 0, the list
				// becomes [C, B, A]. Indices above i were already visited, so no widget is tested
				// twice.
				if(i != last)
				{
					PinchWidget swp = widgets.get(last);
					widgets.set(last, pWidget);
					widgets.set(i, swp);
				}
				found = pWidget;
				
				if (onSelectCallback != null) {
					onSelectCallback.handle(null);
				}
			}
			else {
				pWidget.selected = false;
			}
		}

		// A touch on empty space drops the active widget and fires the deselect callback;
		// selectedWidget keeps its last value.
		if (!hit) {
			activeWidget = null;
			reselecting = false;
			if (onDeselectCallback != null) {
				onDeselectCallback.handle(null);
			}
		}
		invalidate();
		return found;
	}
}
