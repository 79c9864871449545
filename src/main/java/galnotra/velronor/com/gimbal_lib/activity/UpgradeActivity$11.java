package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The success dialog's close button: leaves the upgrade screen.
 */
final class UpgradeActivity$11 implements View.OnClickListener {
    final UpgradeActivity main;

    UpgradeActivity$11(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.successDialog.dismiss();
        this.main.finish();
    }
}
