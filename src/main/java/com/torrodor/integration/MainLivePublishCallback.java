package com.torrodor.integration;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.social.LiveCache;

final class MainLivePublishCallback
    implements LiveCache.AddLiveCallback
{
    final MainLiveControlClickListener outer;

    MainLivePublishCallback(MainLiveControlClickListener listener)
    {
        outer = listener;
    }

    @Override
    public final void onSuccess()
    {
        // Both paths first dismiss the progress shown before publishStream.
        WFApp.getInstance().dismissProgress();
        outer.main.setCameraMode(0);
        // Success resets camera mode to 0, then reports live state 1.
        outer.main.showLiveEndDialog(1);
    }

    @Override
    public final void onFailure()
    {
        WFApp.getInstance().dismissProgress();
        outer.main.showDialog(null, outer.main.getString(R.string.wf_live_publish_failed), -1);
    }
}
