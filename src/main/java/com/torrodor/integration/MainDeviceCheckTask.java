/*
 * Runnable that, when run, calls checkDeviceAfterDelay on the Main it was built with.
 */
package com.torrodor.integration;

final class MainDeviceCheckTask implements Runnable
{
    final Main main;

    MainDeviceCheckTask(Main main)
    {
        this.main = main;
    }

    @Override
    public final void run()
    {
        main.checkDeviceAfterDelay();
    }
}
