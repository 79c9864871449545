package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The success dialog's close button: leaves the upgrade screen.
 */
final class UpgradeActivityCloseClickListener implements View.OnClickListener {
    final UpgradeActivity main;

    UpgradeActivityCloseClickListener(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.successDialog.dismiss();
        this.main.finish();
    }
}
