/*
 * Checks PluginConfig's URL routing under Robolectric. Each URL given to queryPluginFromUrl, with
 * or without a Bundle, must map to a PluginHolder or a four-element String array naming the
 * plugin, version and page, or to null when nothing matches. Routing also depends on state that
 * the tests set: the package version code, which PluginConfig caches in a static field, and the
 * REDUCE_PLUGINS_H5 flag in the default SharedPreferences. Tests that change the package version
 * inside one method clear the cache again before the new value can take effect. Further tests
 * cover the version code's cap and retry, the forced-update list, and getMethod's search through
 * superclasses.
 */
package com.torbedor.iReader.plugin.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torbedor.iReader.plugin.config.plugin.Main;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.config.plugin.SearchPlugin;
import com.torbedor.plugin.plugin.dync.PluginHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginConfigTest {
    /**
     * Integer.MAX_VALUE as text, which is how the String form writes the version of the config
     * plugin in resolvesPluginUrls.
     */
    private static final String MAX = String.valueOf(Integer.MAX_VALUE);

    /** PluginConfig caches the version code in a static field, which outlives a test. */
    static void resetVersionCode() throws Exception {
        // Writes 0 through reflection, which the tests treat as unresolved: getVersionCode then
        // reads the package manager again. Renaming the field in PluginConfig makes this throw
        // NoSuchFieldException.
        Field f = PluginConfig.class.getDeclaredField("mVersionCode");
        f.setAccessible(true);
        f.setInt(null, 0);
    }

    /**
     * Changes the version code that Robolectric's package manager reports for the test app's own
     * package. PluginConfig only sees it while its cached code is 0, so call resetVersionCode
     * first if a value was already read.
     */
    static void setPackageVersionCode(int code) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
    }

    /**
     * Commits synchronously to the same default preferences that SPHelper reads, so the next query
     * already sees the flag. Nothing clears it within the test, so every later query in that test
     * runs with it on.
     */
    static void setReducePluginsH5() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PluginConfig.REDUCE_PLUGINS_H5, true).commit();
    }

    @Before
    public void setUp() throws Exception {
        resetVersionCode();
    }

    /**
     * Uses the Bundle-taking form with a null Bundle. The test expects a holder with the given id
     * and page, version 0, and a non-null Bundle that PluginConfig creates itself. The URL is the
     * message of every assertion, so a failure names the route that broke.
     */
    private static void assertRoute(String url, String id, String page) {
        PluginHolder holder = PluginConfig.queryPluginFromUrl(url, null);
        assertNotNull(url, holder);
        assertEquals(url, id, holder.mPluginId);
        assertEquals(url, 0.0, holder.mPluginVersion, 0.0);
        assertEquals(url, page, holder.mPageName);
        assertNotNull(url, holder.bundle);
    }

    @Test
    public void routesDiffPluginUrls() {
        String store = "pluginwebdiff_bookstore_shortstory";
        assertRoute("https://b.example/zybk/channel/booklist", store, "BookLibraryFragment");
        assertRoute("page://main/com.torbedor.ireadercartoon.ui.fragment.BookLibraryFragment", store, "BookLibraryFragment");
        assertRoute("https://b.example/zybk/category/index", store, "BookRankFragment");
        assertRoute("https://b.example/zybk/rank/index", store, "BookRankFragment");
        assertRoute("page://main/com.torbedor.ireadercartoon.ui.fragment.BookShelfFragment", "pluginwebdiff_bookshelf_shortstory", "BookShelfFragment");
        assertRoute("https://b.example/zybk/detail/index?bid=1", "pluginwebdiff_bookdetail_shortstory", "BookDetailFragment");
        assertRoute("page://main/com.torbedor.ireadercartoon.ui.fragment.FindFragment", "pluginwebdiff_find_shortstory", "FindFragment");
        assertRoute("page://main/com.torbedor.ireadercartoon.ui.fragment.MineFragment", "pluginwebdiff_mine_shortstory", "MineFragment");
        // The help URL reaches the mine plugin because act is feedback; mineFeedbackRules covers
        // the cases that do not route.
        assertRoute("https://b.example/zyuc/help?act=feedback", "pluginwebdiff_mine_shortstory", "MultiShapeHolderFragment");
        assertRoute("page://main/com.torbedor.ireadercartoon.ui.fragment.SearchFragment", "pluginwebdiff_search_shortstory", "SearchFragment");
        assertRoute("https://b.example/zybk/book/read?bid=1", "pluginwebdiff_reader_shortstory", "ActivityCartoon");
    }

    @Test
    public void routesMainAppUrls() {
        String app = "https://b.example/zybook3/app/app.php";
        // The ca query parameter picks the main-app page, and id is copied into the Bundle as
        // bookListId. Main-app routes report version Integer.MAX_VALUE rather than 0.
        PluginHolder holder = PluginConfig.queryPluginFromUrl(app + "?ca=Booklist.Detail&id=42", null);
        assertEquals("main", holder.mPluginId);
        assertEquals(Integer.MAX_VALUE, holder.mPluginVersion, 0.0);
        assertEquals("com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment", holder.mPageName);
        assertEquals("42", holder.bundle.getString("bookListId"));
        // Calls Main directly with the result of its own match, to check that getHolder still
        // builds a Bundle when the URL has no id parameter.
        Main main = new Main();
        String detail = app + "?ca=Booklist.Detail";
        assertNotNull(main.getHolder(detail, null, null, main.match(detail, null, null)).bundle);
        assertEquals("com.torbedor.iReader.online.ui.booklist.ActivityMyBookList",
                PluginConfig.queryPluginFromUrl(app + "?ca=User_Booklist.list", null).mPageName);
        // ReserveRemind reuses CloudFragment and opens it with viewpager_position_tag set to 2.
        holder = PluginConfig.queryPluginFromUrl(app + "?ca=User_Space.ReserveRemind", null);
        assertEquals("com.torbedor.iReader.cloud3.ui.CloudFragment", holder.mPageName);
        assertEquals(2, holder.bundle.getInt("viewpager_position_tag"));
        assertEquals("com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment",
                PluginConfig.queryPluginFromUrl(app + "?ca=Personality.Prefer", null).mPageName);

        // The discover page has no route until REDUCE_PLUGINS_H5 is on; then it opens WebFragment
        // with a fixed URL and four flags. Each flag is read with the opposite default, so a
        // missing key fails the assertion.
        String discover = "page://main/com.torbedor.iReader.ui.fragment.DiscoverFragment";
        assertNull(PluginConfig.queryPluginFromUrl(discover, null));
        setReducePluginsH5();
        holder = PluginConfig.queryPluginFromUrl(discover, null);
        assertEquals("com.torbedor.iReader.ui.fragment.WebFragment", holder.mPageName);
        assertEquals("https://books.example/zybk/subscribe/index?key=FDA", holder.bundle.getString("url"));
        assertFalse(holder.bundle.getBoolean("isShowTitle", true));
        assertFalse(holder.bundle.getBoolean("isload", true));
        assertTrue(holder.bundle.getBoolean("loadDataOnVisible"));
        assertTrue(holder.bundle.getBoolean("needHandleNviAgainMsg"));
    }

    @Test
    public void mineFeedbackRules() {
        assertRoute("https://b.example/zybook/helpcenter/feedback.html", "pluginwebdiff_mine_shortstory", "MultiShapeHolderFragment");
        // The same feedback page is expected to get no route once a source parameter of authordata
        // is added.
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zybook/helpcenter/feedback.html?source=authordata", null));
        // "Act" wins over "act".
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zyuc/help?Act=home&act=feedback", null));
    }

    @Test
    public void versionGates() throws Exception {
        // At version code 729 the rank page is expected to be gated in both query forms.
        setPackageVersionCode(729);
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zybk/rank/index", new Bundle()));
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zybk/rank/index"));

        // The cached 729 must be cleared before 779 can take effect. At 779 Personality.Prefer is
        // still gated while User_Booklist.list routes, and both route at the default 800, so
        // Prefer needs a higher minimum version than 779.
        resetVersionCode();
        setPackageVersionCode(779);
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zybook3/app/app.php?ca=Personality.Prefer", null));
        assertNotNull(PluginConfig.queryPluginFromUrl("https://b.example/zybook3/app/app.php?ca=User_Booklist.list", null));
    }

    @Test
    public void emptyUrlGivesNull() {
        // Null and empty URLs give null instead of throwing. The String form is only tried with
        // the empty string.
        assertNull(PluginConfig.queryPluginFromUrl("", new Bundle()));
        assertNull(PluginConfig.queryPluginFromUrl(null, new Bundle()));
        assertNull(PluginConfig.queryPluginFromUrl(""));
    }

    @Test
    public void resolvesPluginUrls() {
        Bundle bundle = new Bundle();
        PluginHolder holder = PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_search_shortstory/SearchFragment?key=1", bundle);
        assertEquals("pluginwebdiff_search_shortstory", holder.mPluginId);
        assertEquals(0.0, holder.mPluginVersion, 0.0);
        assertEquals("SearchFragment", holder.mPageName);
        assertSame(bundle, holder.bundle);
        // In the String form the version is text and the fourth element is null for these URLs.
        assertArrayEquals(new String[]{"pluginwebdiff_search_shortstory", "0", "SearchFragment", null},
                PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_search_shortstory/SearchFragment"));

        // No port: the registered plugin's version, which here needs a forced update.
        assertEquals(Integer.MAX_VALUE, PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_config_shortstory/Page", bundle).mPluginVersion, 0.0);
        assertArrayEquals(new String[]{"pluginwebdiff_config_shortstory", MAX, "Page", null},
                PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_config_shortstory/Page"));
        // The port is the version, and not part of the id.
        holder = PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_mine_shortstory:5/MineFragment", bundle);
        assertEquals("pluginwebdiff_mine_shortstory", holder.mPluginId);
        assertEquals(5.0, holder.mPluginVersion, 0.0);
        assertArrayEquals(new String[]{"pluginwebdiff_mine_shortstory", "5", "MineFragment", null},
                PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_mine_shortstory:5/MineFragment"));
        // Neither port nor registered plugin: VERSION_LOCAL_INSTALL.
        assertEquals(PluginConfig.VERSION_LOCAL_INSTALL, PluginConfig.queryPluginFromUrl("plugin://unknown/Page", bundle).mPluginVersion, 0.0);
    }

    @Test
    public void reducePluginsH5KeepsHttpOffNativePages() {
        setReducePluginsH5();
        // With the flag on, web URLs that would otherwise reach native pages give null in both
        // forms.
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/zybk/rank/index", new Bundle()));
        assertNull(PluginConfig.queryPluginFromUrl("http://b.example/zybk/rank/index"));
        // Other schemes still route.
        assertEquals("SearchFragment", PluginConfig.queryPluginFromUrl("page://main/com.torbedor.ireadercartoon.ui.fragment.SearchFragment", new Bundle()).mPageName);
        // Index 2 of the String form is the page name.
        assertEquals("SearchFragment", PluginConfig.queryPluginFromUrl("plugin://pluginwebdiff_search_shortstory/SearchFragment")[2]);
    }

    @Test
    public void pluginInfoAsStrings() {
        // For a diff-plugin route the String form writes the version as "0", matching the holder's
        // 0.0.
        assertArrayEquals(new String[]{"pluginwebdiff_bookstore_shortstory", "0", "BookRankFragment", null},
                PluginConfig.queryPluginFromUrl("https://b.example/zybk/rank/index"));
        // INTERNAL_WEBFRAGMENT routes to main's WebFragment at version 0, unlike the ca routes,
        // which report Integer.MAX_VALUE.
        assertArrayEquals(new String[]{"main", "0", "com.torbedor.iReader.ui.fragment.WebFragment", null},
                PluginConfig.queryPluginFromUrl(PluginConfig.INTERNAL_WEBFRAGMENT));
        // An unknown path, an ftp scheme and a bare path with no scheme or host all give null.
        assertNull(PluginConfig.queryPluginFromUrl("https://b.example/nothing/here"));
        assertNull(PluginConfig.queryPluginFromUrl("ftp://b.example/zybk/rank/index"));
        assertNull(PluginConfig.queryPluginFromUrl("/zybk/rank/index"));
    }

    @Test
    public void versionCodeFromManifest() {
        // With no override, the test package's own version code is read, which is 800 in this
        // setup.
        assertEquals(800, PluginConfig.getVersionCode());
    }

    @Test
    public void versionCodeIsCappedAndRetried() throws Exception {
        // A code of 7301 is expected to come back as 730. Only this one input above the cap is
        // checked.
        setPackageVersionCode(7301);
        assertEquals(730, PluginConfig.getVersionCode());

        resetVersionCode();
        // A 0 is returned as is but still counts as unresolved, so the next call reads the package
        // manager again without a reset.
        setPackageVersionCode(0);
        assertEquals(0, PluginConfig.getVersionCode());
        setPackageVersionCode(800);
        assertEquals(800, PluginConfig.getVersionCode());
        // Resolved now: cached.
        setPackageVersionCode(900);
        assertEquals(800, PluginConfig.getVersionCode());
    }

    @Test
    public void forceUpdatePlugins() {
        // List equality compares order, so reordering PluginConfig's entries fails this test even
        // when the ids are the same.
        assertEquals(Arrays.asList("pluginwebdiff_bookstore_shortstory", "pluginwebdiff_bookshelf_shortstory",
                "pluginwebdiff_bookdetail_shortstory", "pluginwebdiff_find_shortstory", "pluginwebdiff_config_shortstory",
                "pluginwebdiff_mine_shortstory", "pluginwebdiff_search_shortstory", "pluginwebdiff_reader_shortstory",
                "main", "pluginwebdiff_ad_shortstory"),
                PluginConfig.getForceUpdatePlugins());
    }

    @Test
    public void getMethodWalksUpTheClassChain() {
        // match is expected to be declared on SearchPlugin itself, while getHolder with the extra
        // int is found on its ancestor Plugin. getMethod therefore looks past the class it is
        // given.
        assertEquals(SearchPlugin.class, PluginConfig.getMethod(SearchPlugin.class, "match", String.class, Uri.class, Bundle.class).getDeclaringClass());
        assertEquals(Plugin.class, PluginConfig.getMethod(SearchPlugin.class, "getHolder", String.class, Uri.class, Bundle.class, int.class).getDeclaringClass());
        // Parameter types must match exactly: a lookup of match with no arguments gives null
        // instead of throwing.
        assertNull(PluginConfig.getMethod(SearchPlugin.class, "match"));
    }
}
