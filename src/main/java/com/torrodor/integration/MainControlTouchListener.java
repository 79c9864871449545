package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

final class MainControlTouchListener implements View.OnTouchListener
{
    final Main main;

    MainControlTouchListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // performClick runs once per gesture, on the up event; returning true consumes them all.
        if (motionevent.getActionMasked() == MotionEvent.ACTION_UP)
        {
            view.performClick();
        }
        main.controlContainer.setVisibility(View.GONE);
        return true;
    }
}
