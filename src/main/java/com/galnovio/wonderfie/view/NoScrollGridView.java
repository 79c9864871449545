/*
 * A GridView that measures to the full height of all its rows instead of limiting itself to the
 * parent's height, so it does not scroll itself.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {


    public NoScrollGridView(Context context) {
        super(context);
    }


    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        // Let the grid take as much height as its rows need so that it does not scroll
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);


        // AT_MOST with Integer.MAX_VALUE >> 2 (536870911), the largest size a MeasureSpec's 30
        // size bits hold, lets GridView report the height of every row.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }



    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);
    }
}
