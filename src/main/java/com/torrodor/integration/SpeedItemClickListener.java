/*
 * Handles a tap in the speed list. It stores the tapped Integer item as the selected speed,
 * redraws the list, and refreshes Main's duration text from the new speed and the current
 * duration.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

final class SpeedItemClickListener implements AdapterView.OnItemClickListener {
    final Main main;
    final SpeedAdapter speedAdapter;
    final DurationAdapter durationAdapter;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        speedAdapter.setSelectedValue((Integer) speedAdapter.getItem(position));
        speedAdapter.notifyDataSetChanged();
        main.updateDurationText(speedAdapter.getSelectedValue(), durationAdapter.getSelectedValue());
    }

    SpeedItemClickListener(Main main, SpeedAdapter speedAdapter, DurationAdapter durationAdapter) {
        this.main = main;
        this.speedAdapter = speedAdapter;
        this.durationAdapter = durationAdapter;
    }
}
