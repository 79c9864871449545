/*
 * A panel row with a title, a subtitle and an indicator icon; subclasses such as PopupChoiceItem
 * change subtitle and call bindViews to refresh the row.
 */
package com.torrodor.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrodor.ui.R;

public class TextItem implements PanelItem {
    protected Context context;
    protected String title;
    protected String subtitle;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private View.OnClickListener clickListener;

    public TextItem(@NonNull Context context,
                    @NonNull String title,
                    @NonNull String subtitle) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Affects only views created afterwards; a view built while no listener was set gets no click
     * handler.
     */
    public final void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Updates the field only; call bindViews to show it.
     */
    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public final View createView(ViewGroup container) {
        View view = LayoutInflater.from(context).inflate(R.layout.panel_text_item, container, false);
        titleView = view.findViewById(android.R.id.text1);
        subtitleView = view.findViewById(android.R.id.text2);
        iconView = view.findViewById(R.id.item_indicator);
        bindViews();
        if (clickListener != null) {
            // The wrapper reads the field at click time, so a listener replaced after creation is
            // the one called.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Requires createView to have run and writes to the views from its latest call; the icon hides
     * only when title and subtitle are both empty.
     */
    public final void bindViews() {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        iconView.setVisibility(
                TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void release() {
    }
}
