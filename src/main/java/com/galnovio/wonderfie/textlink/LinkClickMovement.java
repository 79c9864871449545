/*
 * Makes ClickableSpans in a TextView react to touches. A press selects the span under the finger
 * and records the time, and a release over a span may click it. getInstance returns one shared
 * instance, so every TextView using it shares a single lastDownTime.
 */
package com.galnovio.wonderfie.textlink;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method that clicks a {@link ClickableSpan} only when it is released within 500 ms of the press.<br/>
 * 
 */
public final class LinkClickMovement extends LinkMovementMethod {

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Touch coordinates are view-relative, so padding is removed and scroll added before
			// mapping to a line and character offset.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					// For example, a press at 1000 ms and a release at 1400 ms give 400 and click;
					// a release at 1600 ms gives 600 and does nothing. With no earlier press,
					// lastDownTime is 0 and no click fires.
					if (System.currentTimeMillis() - lastDownTime < 500) {
						link[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					lastDownTime = System.currentTimeMillis();
				}
				return true;
			} else {
				// Touches off any span clear the selection and fall through to LinkMovementMethod;
				// moves and cancels skip the hit test entirely.
				Selection.removeSelection(buffer);
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	public static LinkClickMovement getInstance() {
		if (sInstance == null)
			sInstance = new LinkClickMovement();

		return sInstance;
	}

	private static LinkClickMovement sInstance;

	private long lastDownTime;
}
