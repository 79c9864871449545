/*
 * A panel row with a title and a switch; its checked field stores the last toggle, so the views
 * OptionPanel rebuilds on each show start in the right position.
 */
package com.torrodor.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.SwitchButton;

public final class SwitchItem implements PanelItem {
    private Context context;
    private TextView titleView;
    private SwitchButton switchView;
    protected String title;
    protected boolean checked;
    private CompoundButton.OnCheckedChangeListener checkListener;

    SwitchItem(@NonNull Context context,
               @NonNull String title,
               boolean checked,
               @Nullable CompoundButton.OnCheckedChangeListener checkListener) {
        this.context = context;
        this.title = title;
        this.checked = checked;
        this.checkListener = checkListener;
    }

    @Override
    public View createView(ViewGroup container) {
        // Builds a new view each call; titleView and switchView point at the latest one.
        View view = LayoutInflater.from(context).inflate(R.layout.panel_switch_item, container, false);
        titleView = view.findViewById(android.R.id.text1);
        titleView.setText(title);
        switchView = view.findViewById(android.R.id.checkbox);
        // Set before the listener is attached, so restoring the state does not fire checkListener.
        switchView.setChecked(checked);
        if (checkListener != null) {
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Store the state first so a later createView shows it, then forward the
                    // change.
                    SwitchItem.this.checked = isChecked;
                    if (checkListener != null) {
                        checkListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Nothing to undo when OptionPanel replaces its items.
     */
    @Override
    public void release() {
    }
}
