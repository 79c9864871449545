package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The warning dialog's cancel button.
 */
final class UpgradeActivityCancelClickListener implements View.OnClickListener {
    final UpgradeActivity main;

    UpgradeActivityCancelClickListener(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.warningDialog.dismiss();
    }
}
