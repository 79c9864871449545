/*
 * Dismisses the static successDialog and then finishes the activity passed in.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The success dialog's close button: leaves the upgrade screen.
 */
final class UpgradeActivityCloseClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityCloseClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Dismissal comes before finish, so the dialog closes while the activity still exists.
        UpgradeActivity.successDialog.dismiss();
        this.activity.finish();
    }
}
