package com.galnovio.wonderfie;

/**
 * Told when the whole app goes to the background and comes back. The classes named in triggers
 * are created by reflection through their no-argument constructors.
 */
public interface IAppTrigger {
    String[] triggers = {};

    void foreground();

    void background();
}
