/*
 * Loads a Plugin from the device-upgrade class name in AppConfig when constructed, keeping null if
 * instantiation fails, and lets callers run a handler only when no plugin was loaded.
 */
package com.torrodor.monitor;

import com.torrodor.analytics.AppConfig;

public final class PluginLoader {

    private Plugin plugin;

    public PluginLoader() {
        String className = AppConfig.getInstance().getDeviceUpgradeClassName();
        try {
            plugin = (Plugin) Class.forName(className).newInstance();
        } catch (Exception e) {
            plugin = null;
        }
    }

    public final void whenUnavailable(MissingHandler handler) {
        if (plugin == null && handler != null) {
            handler.onMissing();
        }
    }

    public interface MissingHandler {
        void onMissing();
    }
}
