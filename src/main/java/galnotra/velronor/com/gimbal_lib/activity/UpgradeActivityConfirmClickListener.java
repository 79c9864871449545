package galnotra.velronor.com.gimbal_lib.activity;

import android.view.View;

/**
 * The warning dialog's confirm button: starts sending the header packet. The dialog stays open
 * until the gimbal asks for the first data packet.
 */
final class UpgradeActivityConfirmClickListener implements View.OnClickListener {
    final UpgradeActivity activity;

    UpgradeActivityConfirmClickListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startSending();
    }
}
