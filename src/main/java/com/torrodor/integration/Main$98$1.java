package com.torrodor.integration;

import com.torrodor.live.LiveAction;

/**
 * Passed to stopBroadcast; holds the outer listener for reaching Main.
 */
final class Main$98$1
    implements LiveAction.StopCallback
{
    final Main$98 outer;

    Main$98$1(Main$98 listener)
    {
        outer = listener;
    }
}
