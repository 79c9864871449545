/*
 * Dismisses UpgradeActivity's static warningDialog when clicked and leaves the activity open.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The warning dialog's cancel button.
 */
final class UpgradeActivityCancelClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityCancelClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is static, so it is reached through the class rather than the stored
        // activity.
        UpgradeActivity.warningDialog.dismiss();
    }
}
