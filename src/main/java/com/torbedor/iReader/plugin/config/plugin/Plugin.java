package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.util.PluginUtil;
import com.torbedor.plugin.plugin.dync.PluginHolder;

/**
 * Base for URL routers. match picks a target code, and the remaining hooks turn that code into a
 * PluginHolder.
 */
public abstract class Plugin {

    public static final String FALSE = "0";
    public static final String ENABLE_ROUTER = "enableRouter";
    /**
     * 对应插件版本号，格式为floatStr
     */
    public String getVersion() {
        // Integer.MAX_VALUE when a forced update is needed, otherwise 0. Either way the string
        // must parse as a double in getHolder.
        return String.valueOf(PluginUtil.needForceUpdate() ? Integer.MAX_VALUE : 0);
    }

    public abstract String getName();

    public String[] getPlugin(String url, Uri uri, int target) {
        // The order is fixed as id, version, entry name, extra; getHolder reads the fields back by
        // these indexes.
        return new String[]{getName(), getVersion(), getEntryName(url, uri, target), getExtra(url, uri, target)};
    }

    /**
     * @param url
     * @param uri
     * @param target 对应match返回值，即需要跳转的目标页面
     * @return
     */
    protected abstract String getEntryName(String url, Uri uri, int target);

    /**
     * 页面跳转额外的信息
     * @param url
     * @param uri
     * @param target 对应match返回值，即需要跳转的目标页面
     * @return
     */
    protected abstract String getExtra(String url, Uri uri, int target) ;

    /**
     * @param url
     * @param uri
     * @param bundle
     * @param target 对应match返回值，即需要跳转的目标页面
     * @return
     */
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int target) {
        return bundle;
    }

    /**
     * 是否自动下载插件
     */
    public boolean autoDownload() {
        return true;
    }

    /**
     * @param url 页面链接
     * @param uri
     * @param bundle 启动目标页面所需的bundle数据
     * @return 0： 无需对予在插件内进行处理url， 非0 表示该url需要被处理
     */
    public abstract int match(String url, Uri uri, Bundle bundle);


    public PluginHolder getHolder(String url, Uri uri, Bundle bundle, int target) {
        String[] plugin = getPlugin(url, uri, target);
        if (plugin != null && plugin.length == 4) {
            PluginHolder holder = new PluginHolder();
            holder.mPluginId = plugin[0];
            // The version string must be numeric, otherwise parseDouble throws
            // NumberFormatException here.
            holder.mPluginVersion = Double.parseDouble(plugin[1]);
            holder.mPageName = plugin[2];
            holder.mExtra = plugin[3];
            // The bundle comes from the subclass override and may be null unless that override
            // replaces it.
            holder.bundle = getBundle(url, uri, bundle, target);
            return holder;
        } else {
            return null;
        }
    }

}
