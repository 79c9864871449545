package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The warning dialog's cancel button.
 */
final class UpgradeActivity$10 implements View.OnClickListener {
    final UpgradeActivity main;

    UpgradeActivity$10(UpgradeActivity activity) {
        this.main = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.warningDialog.dismiss();
    }
}
