/*
 * An ImageView whose setEnabled also sets the view's alpha: 1 when enabled and 0.4 when disabled,
 * as long as dimOnDisable is true.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView that dims itself when disabled. */
public class TwoStateImageView extends ImageView {

    public TwoStateImageView(Context context) {
        // Delegates with null attributes, so both constructors reach the same ImageView
        // constructor.
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (dimOnDisable) {
            if (enabled) {
                setAlpha(1f);
            } else {
                setAlpha(DISABLED_ALPHA);
            }
        }
    }

    private static final float DISABLED_ALPHA = 0.4f;

    /**
     * Starts true and is never reassigned in this class, so every setEnabled call adjusts alpha.
     */
    private boolean dimOnDisable = true;
}
