package com.torrodor.adapter;

import android.content.Context;

/**
 * Grid cells of the move-fast speeds, drawn as the duration cells are. The selected cell is drawn
 * highlighted; the first value is selected at the start.
 */
public final class SpeedAdapter extends DurationAdapter {

    public SpeedAdapter(Context context, int[] values) {
        super(context, values);
    }
}
