/*
 * Handles the upgrade screen's back button: a press while the panel is shown hides it and clears
 * the flag, and a press with no panel shown closes the activity.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

final class BackClickListener implements View.OnClickListener { // Listener to handle the click on the backButton
    final UpgradeActivity main;

    BackClickListener(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        if (this.main.panelVisible) {
            this.main.panelLayout.setVisibility(View.GONE);
            this.main.panelVisible = false;
            return;
        }
        this.main.finish();
    }
}
