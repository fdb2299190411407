/*
 * Sends a search-page URI to the "SearchFragment" page of the differential plugin
 * PLUGINWEBDIFF_SEARCH_CARTOON. As long as the static version is 0, each match call loads the
 * plugin and reads its version, either as a Double or from a JSON "version" field. Matching then
 * compares the URI path, minus its leading slash, with one class name. Only host versions 730 and
 * above can match; otherwise match returns 0. getBundle always returns a non-null Bundle.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

public class SearchPlugin extends Plugin {

    public static final String PLUGINWEBDIFF_SEARCH_CARTOON = "pluginwebdiff_search_shortstory";
    private static final int TARGET_PAGE_SEARCH = 1;
    /**
     * Static and shared by all instances. Zero means the version has not been read, so reading is
     * retried until it yields a nonzero value.
     */
    private static Double mPluginVersion = 0d;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (mPluginVersion == 0d) {
            PluginManager.loadDiffPlugin(PLUGINWEBDIFF_SEARCH_CARTOON);
            HashMap<String, Object> loadedDiffPlugins = PluginManager.getLoadedDiffPlugin();
            Object data = loadedDiffPlugins.get(PLUGINWEBDIFF_SEARCH_CARTOON);
            if (data != null) {
                if (data instanceof Double) {
                    mPluginVersion = (Double) data;
                } else {
                    // A missing "version" makes optString return "", and Double.valueOf("")
                    // throws. That error and bad JSON are both caught, and the version stays 0.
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
            // Needs a non-null uri once the host version is 730 or more, because its path is read
            // directly.
            String className = uri.getPath();
            if (className.length() > 0) {
                // For example, "/com.torbedor.ireadercartoon.ui.fragment.SearchFragment" becomes
                // the bare class name, which gives target 1.
                className = className.substring(1, className.length());
            }
            if (className.equals("com.torbedor.ireadercartoon.ui.fragment.SearchFragment")) {
                return TARGET_PAGE_SEARCH;
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGINWEBDIFF_SEARCH_CARTOON;
    }

    @Override
    public String getVersion() {
        // Always "0"; the base getHolder parses it to 0.0 instead of using the force-update value.
        return String.valueOf(0);
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        switch (target) {
            case TARGET_PAGE_SEARCH:
                return "SearchFragment";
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
        // The base hands back the given bundle, so a null argument becomes a new empty Bundle.
        Bundle bd = super.getBundle(url, uri, bundle, target);
        if (bd == null) {
            bd = new Bundle();
        }
        return bd;
    }

}
