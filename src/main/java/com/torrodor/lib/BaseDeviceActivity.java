package com.torrodor.lib;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;

/**
 * Base of the device screens. Subclasses build their UI in initViews, which runs from onCreate
 * before any content is set, so they may still request window features there.
 */
public abstract class BaseDeviceActivity extends Activity
{
    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        initViews();
    }

    /**
     * Dismisses the app-wide loading dialog, if one is showing.
     */
    protected final void dismissProgress()
    {
        WFApp.getInstance().dismissProgress();
    }

    // Debug log hook; intentionally empty.
    protected final void logDebug()
    {
    }
}
