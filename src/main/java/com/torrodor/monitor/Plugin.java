package com.torrodor.monitor;

/**
 * Type of the device upgrade class named by config [Gw] deviceUpgradeClassName; PluginLoader
 * creates it by reflection.
 */
public interface Plugin {
}
