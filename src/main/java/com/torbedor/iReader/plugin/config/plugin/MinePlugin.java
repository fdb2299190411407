/*
 * Routes help-center and feedback URLs and a mine-page URI to pages of the differential plugin
 * PLUGIN_MINE. Until a nonzero version is recorded, each match call loads that plugin through
 * PluginManager and reads its version into a static field. The version is taken either directly as
 * a Double or from a "version" field in JSON text. match then returns the feedback target, the
 * mine target or 0. getBundle always returns a non-null Bundle.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MinePlugin extends Plugin {

    public static final String PLUGIN_MINE = "pluginwebdiff_mine_shortstory";
    private static final int TARGET_PAGE_MINE = 1;
    private static final int TARGET_PAGE_FEED_BACK = 2;

    /**
     * Zero means the version has not been read yet. It stays zero if the plugin data is missing or
     * cannot be parsed, so the load is tried again on the next match. The field is static, so all
     * instances share it.
     */
    private static Double mMinePluginVersion = 0d;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (mMinePluginVersion == 0d) {
            PluginManager.loadDiffPlugin(PLUGIN_MINE);
            HashMap<String, Object> loadedDiffPlugins = PluginManager.getLoadedDiffPlugin();
            Object data = loadedDiffPlugins.get(PLUGIN_MINE);
            if (data != null) {
                if (data instanceof Double) {
                    mMinePluginVersion = (Double) data;
                } else {
                    // A missing "version" makes optString return "", so Double.valueOf throws.
                    // That error is swallowed, as is bad JSON, and the version stays 0.
                    try {
                        String jsonStr = data.toString();
                        JSONObject json = new JSONObject(jsonStr);
                        String version = json.optString("version");
                        if (version != null) {
                            mMinePluginVersion = Double.valueOf(version);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(url) && uri != null) {
            String act = uri.getQueryParameter("Act");
            String source = uri.getQueryParameter("source");
            // Falls back to lowercase "act" when "Act" is absent or empty.
            if(TextUtils.isEmpty(act)) {
                act = uri.getQueryParameter("act");
            }
            // For example, "/zyuc/help?act=feedback" matches, but
            // "/zybook/helpcenter/feedback.html?source=authordata" does not.
            if ((url.contains("/zyuc/help") && ("search".equals(act) || "feedback".equals(act) || "myfeedback".equals(act))) ||
                    url.contains("/zybook/helpcenter/myDetail.html") || (url.contains("/zybook/helpcenter/my.html") && "myFeedBack".equals(act)) || (url.contains("/zybook/helpcenter/feedback.html") && !"authordata".equals(source))) {
                return TARGET_PAGE_FEED_BACK;
            }
        }

            // Checked only when the feedback rules did not match. It needs a non-null uri and host
            // version 730 or more, and strips the leading slash from the path before comparing.
            if (uri != null && PluginConfig.getVersionCode() >= 730) {
                String className = uri.getPath();
                if (className.length() > 0) {
                    className = className.substring(1, className.length());
                }
                if (className.equals("com.torbedor.ireadercartoon.ui.fragment.MineFragment")) {
                    return TARGET_PAGE_MINE;
                }
            }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_MINE;
    }

    @Override
    public String getVersion() {
        // Always "0". The base getHolder parses this to 0.0, so the base's force-update version is
        // never used here.
        return String.valueOf(0);
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        switch (target) {
            case TARGET_PAGE_MINE:
                return "MineFragment";
            case TARGET_PAGE_FEED_BACK:
                return "MultiShapeHolderFragment";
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
        // The base returns the given bundle unchanged, so this only replaces a null with an empty
        // Bundle.
        Bundle bd = super.getBundle(url, uri, bundle, target);
        if (bd == null) {
            bd = new Bundle();
        }
        return bd;
    }

}
