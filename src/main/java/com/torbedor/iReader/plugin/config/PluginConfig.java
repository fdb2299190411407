package com.torbedor.iReader.plugin.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.plugin.config.plugin.AdPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookDetailPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookShelfPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin;
import com.torbedor.iReader.plugin.config.plugin.ConfigPlugin;
import com.torbedor.iReader.plugin.config.plugin.FindPlugin;
import com.torbedor.iReader.plugin.config.plugin.Main;
import com.torbedor.iReader.plugin.config.plugin.MinePlugin;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.config.plugin.ReaderPlugin;
import com.torbedor.iReader.plugin.config.plugin.SearchPlugin;
import com.torbedor.iReader.plugin.config.util.SPHelper;
import com.torbedor.ireadercartoon.plugin.PluginRely;
import com.torbedor.plugin.plugin.dync.PluginHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 插件配置模块
 */
public final class PluginConfig {
    private static final String TAG = "PluginConfig";
    /**
     * 表示当前系统安装版本
     */
    @Deprecated()
    public static final int VERSION_LOCAL_INSTALL = 0;

    /** 表示最新版本 */
    public static final int VERSION_NEWEST = 0x7FFFFFFF;

    /**
     * Preference key read through SPHelper; when its boolean is true, http, https and
     * INTERNAL_WEBFRAGMENT URLs are not mapped to native plugin pages.
     */
    public static final String REDUCE_PLUGINS_H5 = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    /**
     * Compared as a whole string rather than by scheme, so only this exact URL is caught by the
     * REDUCE_PLUGINS_H5 check.
     */
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";

    private static final String SCHEME_PLUGIN = "plugin";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_PAGE = "page";
    /**
     * Filled once by the static block at the end of the class; list order is match priority,
     * because lookups stop at the first handler that returns a positive page.
     */
    private static final ArrayList<Plugin> PLUGINS = new ArrayList<Plugin>();

    /**
     * Cached result of getVersionCode; zero or below means not resolved yet, so the next call
     * looks it up again.
     */
    private static int mVersionCode = 0;

    /**
     * 根据URL查询插件
     *
     * @param url    URL地址
     * @param bundle 页面参数
     */
    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        PluginHolder holder = null;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            holder = queryHttpScheme(url, uri, bundle);

            if ((holder == null) && PluginConfig.SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
                holder = queryPluginScheme(url, uri, bundle);
            }

            return holder;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * 查询插件信息
     *
     * @param url plugin://${pluginId}:${version}/${pageName}?arg0=xx&arg1=yy...
     * @return 查询到plugin的id、version 和page name
     */
    public static String[] queryPluginFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri;
        String scheme;
        try {
            uri = Uri.parse(url);
            scheme = uri.getScheme();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Dispatch by scheme, ignoring case; any other scheme, or none, yields null.
        if (SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
            return queryHttpScheme(url, uri);
        } else if (SCHEME_PLUGIN.equalsIgnoreCase(scheme)) {
            return queryPluginScheme(url, uri);
        } else if (SCHEME_PAGE.equalsIgnoreCase(scheme)) {
            return queryPageScheme(url, uri);
        }
        return null;
    }

    private static PluginHolder queryHttpScheme(String url, Uri uri, Bundle bundle) {
        if (TextUtils.isEmpty(url) || uri == null) {
            return null;
        }
        boolean isChangeNativeToHttp = SPHelper.getInstance().getBoolean(REDUCE_PLUGINS_H5, false);

        try {
            // The URL is parsed again here, so the uri argument only serves the null check above.
            uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // With the flag on, web URLs and the internal web fragment URL get null and no plugin
            // page; other schemes still go to the handlers.
            if ((SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme) || INTERNAL_WEBFRAGMENT.equals(url))
                    && isChangeNativeToHttp) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        for (Plugin p : PLUGINS) {
            int targetPage = p.match(url, uri, bundle);
            if (targetPage > 0) {
                return p.getHolder(url, uri, bundle, targetPage);
            }
        }
        return null;
    }

    private static String[] queryHttpScheme(String url, Uri uri) {
        // Here the flag alone decides, without a scheme test, but this form is only reached for
        // http and https URLs.
        boolean isChangeNativeToHttp = SPHelper.getInstance().getBoolean(REDUCE_PLUGINS_H5, false);
        if (isChangeNativeToHttp) {
            return null;
        }

        for (Plugin p : PLUGINS) {
            int targetPage = p.match(url, uri, null);
            if (targetPage > 0) {
                return p.getPlugin(url, uri, targetPage);
            }
        }
        return null;
    }

    private static PluginHolder queryPluginScheme(String url, Uri uri, Bundle bundle) {
        try {
            // host 为插件id，端口为插件版本，路径为页面名
            PluginHolder holder = new PluginHolder();
            String pluginId = uri.getHost();
            // Uri.getPort gives -1 when the URL has no port, which selects the version fallback
            // below.
            int port = uri.getPort();
            String pageName = uri.getPath();
            if (pageName.length() > 0) {
                pageName = pageName.substring(1, pageName.length());
            } else {
                pageName = "";
            }
            Plugin plugin = null;
            for (Plugin p : PLUGINS) {
                if (p.getName().equals(pluginId)) {
                    plugin = p;
                    break;
                }
            }

            String pluginVersion; // 插件版本
            if (port <= 0) {
                if (plugin != null) {
                    pluginVersion = plugin.getVersion();
                } else {
                    pluginVersion = String.valueOf(PluginConfig.VERSION_LOCAL_INSTALL);
                }
            } else {
                pluginVersion = String.valueOf(port);
            }
            holder.mPluginId = pluginId;
            // A version string that is not a number throws here, and the catch below turns the
            // whole lookup into null.
            holder.mPluginVersion = Double.parseDouble(pluginVersion);
            holder.mPageName = pageName;
            holder.bundle = bundle;

            return holder;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String[] queryPluginScheme(String url, Uri uri) {
        try {
            // host 为插件id，端口为插件版本，路径为页面名
            String pluginId = uri.getHost();
            int port = uri.getPort();
            String pageName = uri.getPath();
            if (pageName.length() > 0) {
                pageName = pageName.substring(1, pageName.length());
            } else {
                pageName = "";
            }
            Plugin plugin = null;
            for (Plugin p : PLUGINS) {
                if (p.getName().equals(pluginId)) {
                    plugin = p;
                    break;
                }
            }

            String pluginVersion; // 插件版本
            if (port <= 0) {
                if (plugin != null) {
                    pluginVersion = plugin.getVersion();
                } else {
                    pluginVersion = String.valueOf(PluginConfig.VERSION_LOCAL_INSTALL);
                }
            } else {
                pluginVersion = String.valueOf(port);
            }

            // Slot order is id, version string, page name; the fourth slot is left null.
            return new String[]{pluginId, pluginVersion, pageName, null};
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String[] queryPageScheme(String url, Uri uri) {
        String pageName = uri.getPath();
        if (pageName.length() > 0) {
            pageName = pageName.substring(1, pageName.length());
        }

        // Example: INTERNAL_WEBFRAGMENT gives {"main", "0",
        // "com.torbedor.iReader.ui.fragment.WebFragment", null}; the version is always
        // VERSION_LOCAL_INSTALL.
        return new String[]{uri.getHost(), String.valueOf(VERSION_LOCAL_INSTALL), pageName, null};
    }

    public static int getVersionCode() {

        if (mVersionCode <= 0) {
            // First asks PluginRely.getAPIVersion by reflection; whatever it returns is cached and
            // returned at once, so the 1000 cap below does not touch it, and a result of zero or
            // below is tried again on the next call.
            Method m = getMethod(PluginRely.class, "getAPIVersion");
            if (m != null) {
                try {
                    return mVersionCode = (Integer) m.invoke(null);
                } catch (Throwable ex) {
                    ;
                }
            }

            if (mVersionCode <= 0) {
                // Falls back to the host app's versionCode from the package manager; a failure
                // leaves mVersionCode at 0.
                Context context = PluginRely.getAppContext();
                PackageInfo packInfo;
                try {
                    packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    mVersionCode = packInfo.versionCode;
                } catch (Exception e) {
                    ;
                }
            }

            // Package version codes above 1000 become 730, which still passes the handlers' checks
            // for 730 or more.
            if (mVersionCode > 1000) {
                mVersionCode = 730;
            }
        }

        return mVersionCode;
    }

    // 返回所有需要强制更新的插件列表
    public static ArrayList<String> getForceUpdatePlugins() {
        ArrayList<String> arrlist = new ArrayList<String>();
        // Names come back in registration order; an empty list means no handler's autoDownload
        // returned true.
        for (Plugin p : PLUGINS) {
            if (p.autoDownload()) {
                arrlist.add(p.getName());
            }
        }
        return arrlist;
    }

    public static Method getMethod(Class cl, String name, Class... parameterTypes) {
        Method method = null;

        // Walks up from cl through each superclass until one declares a method with this name and
        // parameter list; getDeclaredMethod also finds private methods, which setAccessible opens
        // for invoke. Gives null when no class in the chain declares it.
        while (method == null && cl != null) {
            try {
                method = cl.getDeclaredMethod(name, parameterTypes);
                if (method != null) method.setAccessible(true);
            } catch (Exception ex) {
                ;
            }

            if (method == null) cl = cl.getSuperclass();
        }

        return method;
    }

    static {

        // Order here is match priority; a URL that two handlers would claim goes to the one added
        // first.
        PLUGINS.add(new BookStorePlugin());
        PLUGINS.add(new BookShelfPlugin());
        PLUGINS.add(new BookDetailPlugin());
        PLUGINS.add(new FindPlugin());
        PLUGINS.add(new ConfigPlugin());
        PLUGINS.add(new MinePlugin());
        PLUGINS.add(new SearchPlugin());
        PLUGINS.add(new ReaderPlugin());
        PLUGINS.add(new Main());
        PLUGINS.add(new AdPlugin());
    }
}
