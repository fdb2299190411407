/*
 * Sends reading URLs to the "ActivityCartoon" page of the differential plugin
 * PLUGINWEBDIFF_READER_CARTOON. As long as the static version is 0, each match call loads the
 * plugin and reads its version, either as a Double or from a JSON "version" field. From host
 * version 730 on, any URL containing "/zybk/book/read" maps to target 1; other URLs return 0.
 * getBundle never returns null.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ReaderPlugin extends Plugin {

    public static final String PLUGINWEBDIFF_READER_CARTOON = "pluginwebdiff_reader_shortstory";
    private static final int TARGET_PAGE_READER_CARTOON = 1;
    /**
     * Shared by all instances. 0 means not yet read, and failed reads leave it at 0, so the load
     * is retried on later calls.
     */
    private static Double mPluginVersion = 0d;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (mPluginVersion == 0d) {
            PluginManager.loadDiffPlugin(PLUGINWEBDIFF_READER_CARTOON);
            HashMap<String, Object> loadedDiffPlugins = PluginManager.getLoadedDiffPlugin();
            Object data = loadedDiffPlugins.get(PLUGINWEBDIFF_READER_CARTOON);
            if (data != null) {
                if (data instanceof Double) {
                    mPluginVersion = (Double) data;
                } else {
                    // Bad JSON, or a missing "version" that optString turns into "", makes parsing
                    // throw. The error is ignored, and the version keeps its value of 0.
                    try {
                        String jsonStr = data.toString();
                        JSONObject json = new JSONObject(jsonStr);
                        String version = json.optString("version");
                        if (version != null) {
                            mPluginVersion = Double.valueOf(version);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }

        if (PluginConfig.getVersionCode() >= 730) {
            // This is a plain substring test on the whole URL, so a match anywhere in it counts,
            // including in the query.
            if (url.contains("/zybk/book/read")) {
                return TARGET_PAGE_READER_CARTOON;
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGINWEBDIFF_READER_CARTOON;
    }

    @Override
    public String getVersion() {
        // Always "0", overriding the base's force-update value, so getHolder records version 0.0.
        return String.valueOf(0);
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        switch (target) {
            case TARGET_PAGE_READER_CARTOON:
                return "ActivityCartoon";
            default:
                return null;
        }
    }

    @Override
    protected String getExtra(String url, Uri uri, int target) {
        return null;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int target) {
        // Only replaces a null bundle; the base passes the given one through.
        Bundle bd = super.getBundle(url, uri, bundle, target);
        if (bd == null) {
            bd = new Bundle();
        }
        return bd;
    }

}
