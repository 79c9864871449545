package com.torrodor.integration;

import android.view.View;

final class MenuDismissClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
        // Opens the menu popup before dismissing modePopup.
        main.showMenuPopup();
        main.modePopup.dismiss();
    }

    MenuDismissClickListener(Main main) {
        this.main = main;
    }
}
