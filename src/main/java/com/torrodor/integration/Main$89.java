package com.torrodor.integration;

final class Main$89 implements Runnable
{
    final Main main;

    Main$89(Main main)
    {
        this.main = main;
    }

    @Override
    public final void run()
    {
        // Wraps checkDeviceAfterDelay as a Runnable for later execution.
        main.checkDeviceAfterDelay();
    }
}
