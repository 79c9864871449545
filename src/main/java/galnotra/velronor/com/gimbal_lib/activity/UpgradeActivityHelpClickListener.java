package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The help button: shows the help panel. BackClickListener hides it again.
 */
final class UpgradeActivityHelpClickListener implements View.OnClickListener {
    final UpgradeActivity main;

    UpgradeActivityHelpClickListener(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        this.main.panelLayout.setVisibility(View.VISIBLE);
        this.main.panelVisible = true;
    }
}
