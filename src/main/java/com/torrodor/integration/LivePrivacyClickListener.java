package com.torrodor.integration;

import android.view.View;

/**
 * The three privacy rows of the live privacy panel; the clicked row's id picks the privacy.
 */
final class LivePrivacyClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
        main.onLivePrivacySelected(view.getId());
    }

    LivePrivacyClickListener(Main main) {
        this.main = main;
    }
}
