package com.torrodor.lib;

import android.app.Activity;

/**
 * Decides how a camera screen is left on Home, screen-off or exit.
 */
public final class HomeKeyPolicy
{
    /**
     * True when the screen is the root of its task, so nothing of the app lies below it and
     * leaving means going to the home screen and ending the process. Otherwise the screen only
     * finishes and the one below it shows again.
     */
    public static boolean shouldExitToHome(Activity activity)
    {
        return activity.isTaskRoot();
    }
}
