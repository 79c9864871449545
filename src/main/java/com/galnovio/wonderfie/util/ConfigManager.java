/*
 * Reads settings from the config.ini and config_custom.ini assets into one IniConfig, built on the
 * first getInstance call, and serves them by section and key; getString turns a missing value into
 * an empty string, while getProperties returns whatever section object IniConfig gives back.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;

import java.io.IOException;
import java.util.Properties;

public final class ConfigManager {
    private static ConfigManager instance;
    private IniConfig config = null;

    /**
     * Both assets are loaded in order into the same IniConfig; an IOException from either one is
     * printed and the other load still runs.
     */
    private ConfigManager() {
        config = new IniConfig();
        try {
            config.load(WFApp.getInstance().getAssets().open("config.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            config.load(WFApp.getInstance().getAssets().open("config_custom.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public final String getString(String section, String display) {
        if (config == null) {
            return "";
        }
        String ret = config.getValue(section, display);
        if (ret != null) {
            return ret;
        }
        return "";
    }

    public final Properties getProperties(String section) {
        if (config == null) {
            return null;
        }
        return config.getSection(section);
    }
}
