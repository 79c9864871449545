/*
 * Translates GestureDetector callbacks into three events, swipe up, swipe down and long press, and
 * forwards each to one optional SwipeListener; with no listener set, gestures are still detected
 * but nothing is called.
 */
package com.torrodor.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private SwipeListener mListener;

    public interface SwipeListener
    {
        void onSwipeDown();

        void onSwipeUp();

        void onLongPressed();
    }

    public final void setListener(SwipeListener swipeListener) {
        // 设置一个监听器
        mListener = swipeListener;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent)
    {
        if(mListener!=null){
        }
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                 float velocityY) {
        // Screen y grows downward, so a positive y means upward travel: from 800 to 600 gives 200,
        // and with velocityY -500 that counts as a swipe up.
        float y = e1.getY() - e2.getY();
        if (y > 100  &&  velocityY < -200) {
            if (mListener != null) {
                mListener.onSwipeUp();
            }
        } else if ( y < -100  &&  velocityY > 200) {
            if (mListener != null) {
                mListener.onSwipeDown();
            }
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent)
    {
        if(mListener!=null){
            mListener.onLongPressed();
        }
    }
}
