package com.torrodor.integration;

import android.view.View;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

final class ModeConfirmClickListener implements View.OnClickListener {
    final Main main;
    final SpeedAdapter speedAdapter;
    final DurationAdapter durationAdapter;

    @Override
    public final void onClick(View view) {
        // Uses the speed and duration selected at click time. skipMenuOnDismiss is set before the
        // points are applied and the popup closes.
        main.skipMenuOnDismiss = true;
        main.playMovePoints(main.segments, speedAdapter.getSelectedValue(), durationAdapter.getSelectedValue());
        main.modePopup.dismiss();
    }

    ModeConfirmClickListener(Main main, SpeedAdapter speedAdapter, DurationAdapter durationAdapter) {
        this.main = main;
        this.speedAdapter = speedAdapter;
        this.durationAdapter = durationAdapter;
    }
}
