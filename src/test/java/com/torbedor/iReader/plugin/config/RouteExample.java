/*
 * Prints what both forms of PluginConfig.queryPluginFromUrl return for each URL in the urls system
 * property, then the version code and the forced-update list. It can set REDUCE_PLUGINS_H5 first,
 * so both routing modes can be inspected by hand.
 */
package com.torbedor.iReader.plugin.config;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torbedor.ireadercartoon.plugin.PluginRely;
import com.torbedor.plugin.plugin.dync.PluginHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's example, not part of the default test run:
 * mvn -q test -Dtest=RouteExample -Durls="url url ..." [-Dh5=true]
 */
@RunWith(RobolectricTestRunner.class)
public class RouteExample {
    @Test
    public void route() {
        // Boolean.getBoolean reads a system property, not an environment variable, and is true
        // only for the text true in any case.
        if (Boolean.getBoolean("h5")) {
            PreferenceManager.getDefaultSharedPreferences(PluginRely.getAppContext()).edit()
                    .putBoolean(PluginConfig.REDUCE_PLUGINS_H5, true).commit();
        }
        // With no urls property, splitting the empty string gives one empty URL, so a run still
        // prints a single null result.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            PluginHolder h = PluginConfig.queryPluginFromUrl(url, new Bundle());
            System.out.println(url);
            System.out.println("  holder:   " + (h == null ? "null" : "id=" + h.mPluginId + " version=" + h.mPluginVersion
                    + " page=" + h.mPageName + " extra=" + h.mExtra + " bundle=" + h.bundle));
            System.out.println("  String[]: " + Arrays.toString(PluginConfig.queryPluginFromUrl(url)));
        }
        System.out.println("versionCode: " + PluginConfig.getVersionCode());
        System.out.println("forceUpdatePlugins: " + PluginConfig.getForceUpdatePlugins());
    }
}
