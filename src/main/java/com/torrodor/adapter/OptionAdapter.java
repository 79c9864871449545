/*
 * Backs a list with one padded TextView row per ChoiceItem, showing its label. Disabled items are
 * dimmed to 40 percent alpha. The row whose item value equals the selected value gets blue text.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.control.ChoiceItem;

import java.util.List;

/**
 * Rows of a settings option list. The row whose value is selected is highlighted; disabled
 * items are dimmed.
 */
public final class OptionAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChoiceItem> items;
    /**
     * This is 0 until setSelectedValue is called, so an item whose value is 0 shows as selected
     * from the start.
     */
    private int selectedValue;

    public OptionAdapter(Context context, List<ChoiceItem> items) {
        this.context = context;
        this.items = items;
    }

    public final void setSelectedValue(int value) {
        selectedValue = value;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the last item's enabled state, alpha and color, so each of them is
        // set again here.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ChoiceItem item = items.get(position);
        row.setPadding(24, 24, 24, 24);
        row.setText(item.getLabel());
        row.setEnabled(item.isEnabled());
        row.setAlpha(item.isEnabled() ? 1f : 0.4f);
        // Selection is matched by the item's value, not by its position.
        row.setTextColor(item.getValue() == selectedValue ? Color.rgb(30, 136, 229) : Color.BLACK);
        return row;
    }
}
