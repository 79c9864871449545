/*
 * Click listener whose onClick does nothing; it only holds a reference to main.
 */
package com.torrodor.integration;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
    }

    EmptyClickListener(Main main) {
        this.main = main;
    }
}
