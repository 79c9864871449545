/*
 * Handles the result of deleting a live. Both outcomes close the app-wide progress dialog. Success
 * sets camera mode 0 and shows the end dialog with 0, while failure shows the delete-failed
 * message.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveAction;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

final class MainLiveDeleteCallback
    implements LiveAction.ActionCallback
{
    final MainLiveControlClickListener listener;

    MainLiveDeleteCallback(MainLiveControlClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onSuccess()
    {
        WFApp.getInstance().dismissProgress();
        listener.main.setCameraMode(0);
        listener.main.showLiveEndDialog(0);
    }

    @Override
    public final void onFailure()
    {
        WFApp.getInstance().dismissProgress();
        listener.main.showDialog(null, listener.main.getString(R.string.wf_live_delete_failed), -1);
    }
}
