package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A prepared AlertDialog shown as a short notice: show() opens it and it closes itself after
 * showTime ms.
 */
public class MessageDialog {

    private static int showTime = 1500;

    private final AlertDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    public MessageDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        handler.removeCallbacks(dismissTask);
        dialog.show();
        handler.postDelayed(dismissTask, showTime);
    }
}
