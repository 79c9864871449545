/*
 * A GridView with modes chosen by setGridMode; the default mode 2015041300 behaves as a plain
 * grid. In every other mode, touch dispatch stops once a gesture has kept moving for over 100 ms.
 * In mode 2015041301, the height is measured against a very large AT_MOST limit so the grid
 * reports the height of all its rows.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GraphGridView extends GridView {

    //布局模式
    private int layoutMode = 2015041300;
    /**
     * Set by a move arriving more than 100 ms after down, and cleared by the next down.
     */
    private boolean moved = false;
    private long lastDownTime;

    public GraphGridView(Context context) {
        super(context);
    }

    public GraphGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (layoutMode == 2015041300) {
            return super.dispatchTouchEvent(ev);
        }
        boolean result;
        switch(ev.getAction()) {
            case  MotionEvent.ACTION_DOWN:
                moved = false;
                lastDownTime = System.currentTimeMillis();
                // result is false on down, so the down event always reaches the grid.
                result = moved;
                break;
            case  MotionEvent.ACTION_MOVE:
                if (System.currentTimeMillis() - lastDownTime > 100) {
                    moved = true;
                }
                result = moved;
                break;
            default:
                result = moved;
                break;
        }
        // Once moved is set, later events of the gesture return true without reaching the grid.
        // For example, with down at 0 ms and a move at 150 ms, that move and the following up are
        // consumed here.
        return (result) ? true : super.dispatchTouchEvent(ev);
    }

    /* 重写对宽高的测量
     * 模式为2015041301时，高度以MeasureSpec.AT_MOST和极大值测量，使网格显示全部内容
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutMode == 2015041300) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (layoutMode == 2015041301) {
            // Integer.MAX_VALUE >> 2 fits in a MeasureSpec's size bits. AT_MOST with that limit
            // lets the grid measure all of its rows.
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
        }
    }

    public final void setGridMode(int layoutMode){
        this.layoutMode = layoutMode;
        // requesting layout makes the new mode take effect in onMeasure.
        requestLayout();
    }
}
