/*
 * A loading dialog built from basic_dialog_loading, whose message and the rotation of all its
 * content can be changed after construction.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

/**
 * 加载中窗口
 */
public final class LoadingDialog extends Dialog
{
    private TextView messageView;
    private View background;
    private View rootView;

    public LoadingDialog(Context context)
    {
        super(context, R.style.BasicDialog);
        this.rootView = LayoutInflater.from(context).inflate(R.layout.basic_dialog_loading, null);
        this.setContentView(rootView);

        this.background = rootView.findViewById(R.id.loading_background);
        this.messageView = rootView.findViewById(R.id.loading_message);
    }

    public final void setMessage(CharSequence message)
    {
        // A null or empty message leaves the layout untouched; a real message also turns the
        // background white.
        if((background != null) && (messageView !=null) && !TextUtils.isEmpty(message))
        {
            background.setBackgroundColor(Color.WHITE);
            messageView.setText(message);
        }
    }

    public final void setRotation(float degree)
    {
        // Rotates the whole inflated root, e.g. 90 degrees turns the content a quarter turn
        // clockwise.
        rootView.setRotation(degree);
    }
}
