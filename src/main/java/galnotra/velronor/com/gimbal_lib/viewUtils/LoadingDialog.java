package galnotra.velronor.com.gimbal_lib.viewUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A spinner image and a message, shown while the settings are read from the gimbal. It cannot be
 * cancelled by the user; the screen dismisses it once the data is in.
 */
public class LoadingDialog extends Dialog {

    private final ImageView spinnerView;

    public LoadingDialog(Context context, String message, int drawableId) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        spinnerView = new ImageView(context);
        spinnerView.setImageResource(drawableId);
        layout.addView(spinnerView);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        layout.addView(messageView);
        setContentView(layout);
    }

    /**
     * An animation-list drawable runs while the dialog is shown.
     */
    @Override
    public void show() {
        super.show();
        Drawable drawable = spinnerView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }
}
