/*
 * Gives one shared instance that reads boolean flags from the default SharedPreferences of the
 * host's application context.
 */
package com.torbedor.iReader.plugin.config.util;

import android.preference.PreferenceManager;

import com.torbedor.ireadercartoon.plugin.PluginRely;

/**
 * Reads the app's default SharedPreferences, where the host sets flags such as
 * PluginConfig.REDUCE_PLUGINS_H5.
 */
public class SPHelper {
    private static final SPHelper INSTANCE = new SPHelper();

    public static SPHelper getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Nothing is cached here: each call reads the stored value and falls back to defValue when
        // the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(PluginRely.getAppContext()).getBoolean(key, defValue);
    }
}
