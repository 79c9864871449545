/*
 * Handles the result of publishing a live. Both outcomes close the app-wide progress dialog.
 * Success sets camera mode 0 and shows the end dialog with 1, where delete passes 0. Failure shows
 * the publish-failed message.
 */
package com.torrodor.integration;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.social.LiveCache;

final class MainLivePublishCallback
    implements LiveCache.AddLiveCallback
{
    final MainLiveControlClickListener listener;

    MainLivePublishCallback(MainLiveControlClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onSuccess()
    {
        WFApp.getInstance().dismissProgress();
        listener.main.setCameraMode(0);
        listener.main.showLiveEndDialog(1);
    }

    @Override
    public final void onFailure()
    {
        WFApp.getInstance().dismissProgress();
        listener.main.showDialog(null, listener.main.getString(R.string.wf_live_publish_failed), -1);
    }
}
