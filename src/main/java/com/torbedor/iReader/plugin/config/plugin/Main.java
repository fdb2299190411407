/*
 * Routes main-app links to pages: match picks a nonzero target code from the URL text, the URI's
 * "ca" query parameter or path, the host version code and a stored preference, and returns 0 when
 * the link is not handled. getEntryName turns that code into a page class name, and getBundle
 * fills the launch arguments. The base class's getHolder calls these with the code from match, so
 * match must run first.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.plugin.config.util.SPHelper;

public class Main extends Plugin {

    private static final int TARGET_DISCOVER = 1;
    private static final int TARGET_BOOKLIST = 2;
    private static final int BOOKLIST_DETAIL = 3;
    private static final int CLOUD_RESERVE = 4;
    private static final int SELECT_CATEGORY = 5;
    private static final String BOOKLIST_DETAIL_KEY = "bookListId";

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        // Stays empty when uri is null. The check near the end puts the constant first, so a null
        // from getQueryParameter also simply fails to match.
        String ca = "";
        if (uri != null) {
            ca = uri.getQueryParameter("ca");
        }
        // The branches are tried in order and the first hit wins. A URL holding both
        // "ca=Booklist.Detail" and "ca=User_Booklist.list" gives BOOKLIST_DETAIL. Each branch has
        // its own minimum version: at version 725 only the detail branch can match.
        if (PluginConfig.getVersionCode() >= 720 && url.contains("ca=Booklist.Detail")) {
            return BOOKLIST_DETAIL;
        } else if (PluginConfig.getVersionCode() >= 730 && url.contains("ca=User_Booklist.list")) {
            return TARGET_BOOKLIST;
        } else if (PluginConfig.getVersionCode() >= 730 && url.contains("ca=User_Space.ReserveRemind")) {
            return CLOUD_RESERVE;
        } else if (uri != null && PluginConfig.getVersionCode() >= 730 && SPHelper.getInstance().getBoolean(PluginConfig.REDUCE_PLUGINS_H5, false)) {
            String className = uri.getPath();
            if (className.length() > 0) {
                // Drops the leading slash, so "/com.torbedor.iReader.ui.fragment.DiscoverFragment"
                // becomes the bare class name. An empty path is left as it is.
                className = className.substring(1, className.length());
            }
            if (className.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {
                return TARGET_DISCOVER;
            }
        }
        // Reached after the branches above return nothing, including a path that was not
        // DiscoverFragment.
        if (PluginConfig.getVersionCode() >= 780 && url.contains("/zybook3/app/app.php")) {
            if ("Personality.Prefer".equals(ca)) {
                return SELECT_CATEGORY;
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return "main";
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        switch (target) {
            case TARGET_DISCOVER:
                return "com.torbedor.iReader.ui.fragment.WebFragment";
            case TARGET_BOOKLIST:
                return "com.torbedor.iReader.online.ui.booklist.ActivityMyBookList";
            case BOOKLIST_DETAIL:
                return "com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment";
            case CLOUD_RESERVE:
                return "com.torbedor.iReader.cloud3.ui.CloudFragment";
            case SELECT_CATEGORY:
                return "com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment";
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
        // Callers may pass null, so a Bundle is always returned, even for targets that add
        // nothing, such as TARGET_BOOKLIST and SELECT_CATEGORY.
        if (bundle == null) {
            bundle = new Bundle();
        }
        switch (target) {
            case BOOKLIST_DETAIL:
                // The "id" parameter is copied under BOOKLIST_DETAIL_KEY only when present and
                // non-empty; otherwise the key is not set.
                if (!TextUtils.isEmpty(url) && uri != null) {
                    String bookListId = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(bookListId)) {
                        bundle.putString(BOOKLIST_DETAIL_KEY, bookListId);
                    }
                }
                break;
            case CLOUD_RESERVE:
                // Opens the cloud page on the pager tab at index 2.
                bundle.putInt("viewpager_position_tag", 2);
                break;
            case TARGET_DISCOVER:
                // For the discover target, WebFragment is given a fixed page and these flags,
                // because the URI holds no page data.
                bundle.putString("url", "https://books.example/zybk/subscribe/index?key=FDA");
                bundle.putBoolean("isShowTitle", false);
                bundle.putBoolean("isload", false);
                bundle.putBoolean("loadDataOnVisible", true);
                bundle.putBoolean("needHandleNviAgainMsg", true);
                break;
        }
        return bundle;
    }

}
