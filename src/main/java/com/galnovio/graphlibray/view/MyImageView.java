/*
 * An ImageView that greys itself while pressed. Its touch listener applies a gray filter on
 * finger-down and removes it on finger-up or cancel, but only while the view is clickable or
 * long-clickable. Because the listener returns false, the normal click and long-click handling
 * still runs.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.CommonUtils;

/**
 * Shows a pressed state on touch when the view is clickable or long-clickable.
 */
public class MyImageView extends ImageView{

    private ImageTouchListener listener;

    public MyImageView(Context context) {
        super(context);
        setupTouchListener();
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    /**
     * The view's touch listener is set here, so a later call to setOnTouchListener replaces it and
     * the pressed effect goes with it.
     */
    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isClickable() || isLongClickable()) {
                        CommonUtils.setGrayFilter((ImageView) v);
                    }
                    if (listener != null) {
                        ImageTouchListener current = listener;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isClickable() || isLongClickable()) {
                        CommonUtils.resetColorFilter((ImageView) v);
                    }
                    if (listener != null) {
                        ImageTouchListener current = listener;
                    }
                }

                // A cancel, for example when a parent takes the gesture, must also clear the
                // filter, or the view would stay gray.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isClickable() || isLongClickable()) {
                        CommonUtils.resetColorFilter((ImageView) v);
                    }
                }

                // Not consuming the event lets onTouchEvent still deliver clicks and long clicks.
                return false;
            }
        });
    }

    public interface ImageTouchListener {
    }
}
