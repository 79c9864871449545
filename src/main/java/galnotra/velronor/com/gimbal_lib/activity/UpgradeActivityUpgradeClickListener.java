package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The upgrade button: asks for confirmation first. Sending starts from the warning dialog.
 */
final class UpgradeActivityUpgradeClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityUpgradeClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.warningDialog.show();
    }
}
