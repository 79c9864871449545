/*
 * A small toast-style dialog that shows a fixed ok icon above a message set through setMessage.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

public final class SuccessDialog extends Dialog
{
    private Context context;
    private ImageView icon;
    private TextView messageView;

    public SuccessDialog(@NonNull Context context)
    {
        super(context, R.style.BasicToastDialog);
        this.context = context;
        this.setContentView(R.layout.basic_dialog_success);
        this.icon = this.findViewById(R.id.success_icon);
        this.messageView = this.findViewById(R.id.success_message);

        this.icon.setImageResource(R.drawable.basic_ic_tool_ok);
        // The window attributes get a 150 dp square size, alpha 0.5 for the whole window and no
        // dimming of what lies behind.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.height = CommonUtils.dpToPx(this.context, 150.0f);
        wl.width = CommonUtils.dpToPx(this.context, 150.0f);
        wl.alpha = 0.5f;
        wl.dimAmount = 0;

        // Touches outside do not close it, so it closes through dismiss or the back key.
        this.setCanceledOnTouchOutside(false);
    }

    public final void setMessage(String message)
    {
        this.messageView.setText(message);
    }

    @Override
    public final void show()
    {
        super.show();
    }
}
