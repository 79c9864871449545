/*
 * Shows a row or column of clickable dot images as a page indicator, with the current dot marked
 * by being disabled. setDotResource has to come before setDotCount, which builds the dots. After
 * that, setCurrentIndex moves the mark. Clicking a dot moves the mark and then calls the listener
 * with a null message.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

public class DotView extends LinearLayout implements View.OnClickListener{

    private int dotResId;
    private int dotCount =0;//总数
    private int currentIndex;//当前页下标
    private ImageView[] dots;
    private Context context;
    //定义监听用来实现消息传递
    public MessageHandler listener;

    public DotView(Context context) {
        super(context);
        this.context = context;
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public final void setDotResource(int dotResId){
        this.dotResId = dotResId;
    }

    public final void setCurrentIndex(int position){
        // Out-of-range or unchanged positions are ignored. Before setDotCount, dotCount is 0, so
        // every position returns here and dots is never read.
        if (position <0 || position> dotCount-1 || currentIndex ==position) {
            return;
        }
        // Re-enabling the old dot and disabling the new one keeps exactly one dot disabled.
        dots[currentIndex].setEnabled(true);
        dots[position].setEnabled(false);
        currentIndex = position;
    }

    //用于设置点击对应的page
    @Override
    public void onClick(View arg0) {
        // The tag is the Integer index given to each dot in setDotCount.
        int position = (Integer)arg0.getTag();
        if(currentIndex == position) return;
        setCurrentIndex(position);

        if(listener == null) return;
        listener.handle(null);
    }

    public final int getCurrentIndex(){
        return this.currentIndex;
    }

    public final void setDotCount(int count) {
        // A count of 0 or 1 adds no dots and leaves the earlier state as it was.
        if (count <= 1) { return; }
        this.dotCount = count;
        for (int i = 0; i< dotCount; i++){
            ImageView view = new ImageView(context);
            // Zero or a negative id falls back to the default drawable.
            if(dotResId > 0){
                view.setImageResource(dotResId);
            }else{
                view.setImageResource(R.drawable.basic_dot_guide);
            }
            view.setClickable(true);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (getOrientation() == VERTICAL) {
                // Padding is in pixels. Only the last dot also gets trailing padding, so three
                // dots in a row have 25 on the left of each and 25 on the right of the third.
                view.setPadding(8, 25, 8, 0);
                if (i == dotCount -1) {
                    view.setPadding(8, 25, 8, 25);
                }
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            }
            else {
                view.setPadding(25, 8, 0, 8);
                if (i == dotCount -1) {
                    view.setPadding(25, 8, 25, 8);
                }
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
            }
            addView(view, layoutParams);
        }

        dots = new ImageView[dotCount];
        //取出刚添加的小圆点
        for (int i = 0; i< dotCount; i++){
            // Dots are read back by child index 0 to count-1, so this relies on the layout having
            // no other children before them.
            dots[i] = (ImageView)getChildAt(i);
            dots[i].setEnabled(true);//都设为可用
            dots[i].setOnClickListener(DotView.this);
            dots[i].setTag(Integer.valueOf(i));//设置位置tag，方便取出与当前位置对应
        }
        currentIndex = 0;
        dots[currentIndex ].setEnabled(false);
    }

}
