/*
 * A themed confirmation dialog whose title, message or custom content and up to two buttons are
 * filled in by setters after construction. Each button setter makes its button visible, sets its
 * text and replaces its click listener. The cancel button always dismisses before calling back,
 * while the confirm button dismisses only when asked. Callbacks may be null.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

public final class ConfirmDialog extends Dialog
{
    private TextView titleView;
    private LinearLayout contentContainer;
    private LinearLayout buttonBar;
    private Button primaryButton;
    private Button cancelButton;
    private TextView messageView;

    public ConfirmDialog(Context context)
    {
        super(context, R.style.BasicDialog);
        this.setContentView(R.layout.basic_dialog_confirm);

        // Views are looked up once from basic_dialog_confirm, and every setter uses these
        // references.
        this.contentContainer = this.findViewById(R.id.confirm_content);
        this.buttonBar = this.findViewById(R.id.confirm_button_bar);
        this.primaryButton = this.findViewById(R.id.confirm_button_primary);
        this.cancelButton = this.findViewById(R.id.confirm_button_cancel);

        this.titleView = this.findViewById(R.id.confirm_title);
        this.messageView = findViewById(R.id.confirm_message);
    }

    /**
     * Overrides Dialog.setTitle so the text goes into the layout's own title view, which is made
     * visible, instead of the window title.
     */
    @Override
    public final void setTitle(int textRes)
    {
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(textRes);
    }

    public final void setTitleText(String titleText)
    {
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(titleText);
    }

    public final void setMessageRes(int textRes)
    {
        this.messageView.setText(textRes);
    }

    public final void setMessageText(String messageText)
    {
        this.messageView.setText(messageText);
    }

    public final void setCustomView(View view)
    {
        // Anything already in the content container is removed, so repeated calls keep only the
        // latest view.
        this.contentContainer.removeAllViews();
        this.contentContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public final void setCancelButton(int textRes, final ConfirmCallback callback)
    {
        this.cancelButton.setVisibility(View.VISIBLE);
        this.cancelButton.setText(textRes);
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // The dialog is already dismissed when onConfirm runs.
                ConfirmDialog.this.dismiss();
                if(callback != null)
                {
                    callback.onConfirm();
                }
            }
        });
    }

    /**
     *
     * @param textRes Text
     * @param callback Callback
     * @see {@link #setConfirmButton(int, ConfirmCallback, boolean)}
     */
    public final void addConfirmButton(int textRes, final ConfirmCallback callback)
    {
        // Same as setConfirmButton with the dialog closed on click.
        this.setConfirmButton(textRes, callback, true);
    }

    /**
     *
     * @param textRes Text
     * @param callback Callback
     * @param isCloseDialog Dismiss dialog or not
     */
    public final void setConfirmButton(int textRes, final ConfirmCallback callback, final boolean isCloseDialog)
    {
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(textRes);
        this.primaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // With isCloseDialog false the dialog stays open after the callback and must be
                // dismissed elsewhere.
                if(isCloseDialog)
                {
                    ConfirmDialog.this.dismiss();
                }
                if(callback != null)
                {
                    callback.onConfirm();
                }
            }
        });
    }

    /**
     * One callback type serves both buttons, and it gets no argument saying which button was
     * pressed.
     */
    public interface ConfirmCallback
    {
        void onConfirm();
    }
}
