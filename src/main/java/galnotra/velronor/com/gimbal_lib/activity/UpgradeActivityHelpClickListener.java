package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The help button: shows the help panel. BackClickListener hides it again.
 */
final class UpgradeActivityHelpClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityHelpClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.panelLayout.setVisibility(View.VISIBLE);
        this.activity.panelVisible = true;
    }
}
