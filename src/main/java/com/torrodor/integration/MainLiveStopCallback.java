/*
 * Stop-action callback that keeps a reference to the live control click listener.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveAction;

final class MainLiveStopCallback
    implements LiveAction.StopCallback
{
    final MainLiveControlClickListener listener;

    MainLiveStopCallback(MainLiveControlClickListener listener)
    {
        this.listener = listener;
    }
}
