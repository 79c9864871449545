package galnotra.velronor.com.gimbal_lib.activity;

import android.content.Intent;
import android.view.View;

/**
 * The success dialog's guide button: after an upgrade the gimbal is calibrated again, so it
 * opens CalibrateActivity in place of this screen.
 */
final class UpgradeActivityGuideClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityGuideClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UpgradeActivity.successDialog.dismiss();
        this.activity.startActivity(new Intent(this.activity, CalibrateActivity.class));
        this.activity.finish();
    }
}
