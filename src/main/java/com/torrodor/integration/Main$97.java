package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

final class Main$97 implements View.OnTouchListener
{
    final Main main;

    Main$97(Main main)
    {
        this.main = main;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // performClick runs on every event of a gesture; returning true consumes them all.
        view.performClick();
        main.controlContainer.setVisibility(View.GONE);
        return true;
    }
}
