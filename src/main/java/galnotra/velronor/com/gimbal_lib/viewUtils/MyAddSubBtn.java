package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A plus or minus button. A tap gives one step; holding it down repeats the step every
 * repeatDelay ms until the finger is lifted.
 */
public class MyAddSubBtn extends Button {

    public interface OnStepListener {
        void onStep();
    }

    private static int repeatDelay = 150;

    private OnStepListener stepListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pressed;

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (pressed) {
                step();
                handler.postDelayed(this, repeatDelay);
            }
        }
    };

    public MyAddSubBtn(Context context) {
        super(context);
    }

    public MyAddSubBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStepListener(OnStepListener listener) {
        this.stepListener = listener;
    }

    private void step() {
        if (stepListener != null) {
            stepListener.onStep();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first step is given at once, the repeats only after the delay.
                pressed = true;
                step();
                handler.postDelayed(repeatTask, repeatDelay * 3);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                handler.removeCallbacks(repeatTask);
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
