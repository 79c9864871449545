/*
 * Backs a grid with one centered TextView per int value. Cells whose value equals the selected
 * value are drawn black on yellow, and the rest white on transparent. The selection is stored as a
 * value, not a position, so equal values in the array all highlight together.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid cells of the move-fast durations, in seconds. The selected cell is drawn highlighted; the first value is
 * selected at the start.
 */
public class DurationAdapter extends BaseAdapter {
    private final Context context;
    private final int[] values;
    private int selectedValue;

    public DurationAdapter(Context context, int[] values) {
        this.context = context;
        this.values = values;
        // With {5, 10, 15} the selection starts at 5; an empty array falls back to 0.
        this.selectedValue = values.length > 0 ? values[0] : 0;
    }

    public final int getSelectedValue() {
        return selectedValue;
    }

    /**
     * This does not redraw anything, and a value absent from the array leaves every cell plain.
     */
    public final void setSelectedValue(int value) {
        selectedValue = value;
    }

    @Override
    public final int getCount() {
        return values.length;
    }

    @Override
    public final Object getItem(int position) {
        return Integer.valueOf(values[position]);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, so colors are set on every call to clear the highlight a
        // previous position may have left.
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 8, 8, 8);
        cell.setText(String.valueOf(values[position]));
        boolean selected = values[position] == selectedValue;
        cell.setTextColor(selected ? Color.BLACK : Color.WHITE);
        cell.setBackgroundColor(selected ? Color.rgb(253, 216, 53) : Color.TRANSPARENT);
        return cell;
    }
}
