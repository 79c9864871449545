/*
 * Handles a tap in the duration list. It stores the tapped item as the selection, redraws the list
 * so the highlight moves, and refreshes Main's duration text from the current speed and the new
 * duration.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

final class DurationItemClickListener implements AdapterView.OnItemClickListener {
    final Main main;
    final DurationAdapter durationAdapter;
    final SpeedAdapter speedAdapter;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is cast to Integer, so every item in durationAdapter must be an Integer.
        durationAdapter.setSelectedValue((Integer) durationAdapter.getItem(position));
        durationAdapter.notifyDataSetChanged();
        main.updateDurationText(speedAdapter.getSelectedValue(), durationAdapter.getSelectedValue());
    }

    DurationItemClickListener(Main main, DurationAdapter durationAdapter, SpeedAdapter speedAdapter) {
        this.main = main;
        this.durationAdapter = durationAdapter;
        this.speedAdapter = speedAdapter;
    }
}
