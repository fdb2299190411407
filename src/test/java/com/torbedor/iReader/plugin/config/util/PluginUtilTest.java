/*
 * Tests PluginUtil under Robolectric. It covers whether a forced plugin update is needed, judged
 * from the running package's name and version code. It also covers a diff plugin's version, read
 * from the PluginManager stub's loaded map and cached once known, the isRunningInMainMarket
 * package check, and the stream and file helpers. OtherPackageApp lets a test change the package
 * name the app reports, and installPackage registers a matching package so that version-code
 * lookups find it.
 */
package com.torbedor.iReader.plugin.config.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilTest {

    /** A host app under another package name. */
    public static class OtherPackageApp extends Application {
        static String packageName;

        @Override
        public String getPackageName() {
            return packageName != null ? packageName : super.getPackageName();
        }
    }

    /**
     * Also points OtherPackageApp at the new name, so the package PluginUtil checks is the one
     * just installed with this versionCode.
     */
    private static void installPackage(String name, int versionCode) {
        OtherPackageApp.packageName = name;
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void needForceUpdateOnThisHost() {
        // The default test package, with its own version code, is expected to need a forced
        // update.
        assertTrue(PluginUtil.needForceUpdate());
    }

    @Test
    @Config(application = OtherPackageApp.class)
    public void forceUpdateThresholds() {
        // For this package the switch lies between 62409 and 62410: a forced update is needed
        // below it and not from it on.
        installPackage("com.oppo.reader", 62409);
        assertTrue(PluginUtil.needForceUpdate());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.oppo.reader").versionCode = 62410;
        assertFalse(PluginUtil.needForceUpdate());

        // Another package name at the low code 699 needs no forced update, so a low version alone
        // does not trigger one.
        installPackage("com.other.reader", 699);
        assertFalse(PluginUtil.needForceUpdate());
        // Not installed: the raw version code is -1.
        OtherPackageApp.packageName = "com.missing.reader";
        assertFalse(PluginUtil.needForceUpdate());
    }

    @Test
    public void installedPluginVersion() throws IOException {
        // The PluginManager stub reads installed plugins from this JSON record. The test relies on
        // the reader URL query to load it, after which getPluginVersion parses the version text
        // 2.5.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugins");
        dir.mkdirs();
        PluginUtil.writePathContent(new File(dir, "pluginwebdiff_reader_shortstory.json").getPath(), "{\"version\":\"2.5\"}");
        PluginConfig.queryPluginFromUrl("https://b.example/zybk/book/read?bid=1", null);
        assertEquals(2.5, PluginUtil.getPluginVersion("pluginwebdiff_reader_shortstory"), 0.0);
    }

    @Test
    public void pluginVersionRules() {
        // The loaded map may hold a number or JSON text. A Double is used as is, and JSON without
        // a version field gives 0.0.
        PluginManager.getLoadedDiffPlugin().put("double_plugin", 3.0);
        assertEquals(3.0, PluginUtil.getPluginVersion("double_plugin"), 0.0);
        PluginManager.getLoadedDiffPlugin().put("bad_plugin", "{\"name\":\"x\"}");
        assertEquals(0.0, PluginUtil.getPluginVersion("bad_plugin"), 0.0);
        // An unknown version is looked up again.
        assertEquals(0.0, PluginUtil.getPluginVersion("late_plugin"), 0.0);
        PluginManager.getLoadedDiffPlugin().put("late_plugin", "{\"version\":\"1.5\"}");
        assertEquals(1.5, PluginUtil.getPluginVersion("late_plugin"), 0.0);
        // A known one is cached.
        PluginManager.getLoadedDiffPlugin().put("late_plugin", 9.0);
        assertEquals(1.5, PluginUtil.getPluginVersion("late_plugin"), 0.0);
    }

    @Test
    @Config(application = OtherPackageApp.class)
    public void mainMarket() {
        // Null restores the real test package name, which is not expected to count; the second
        // name is.
        OtherPackageApp.packageName = null;
        assertFalse(PluginUtil.isRunningInMainMarket());
        OtherPackageApp.packageName = "com.vellelor.iReaderFree15";
        assertTrue(PluginUtil.isRunningInMainMarket());
    }

    @Test
    public void streamAndFileHelpers() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.txt");
        // Pre-filling the file checks that writeFile replaces the old content rather than
        // appending to it. The UTF-8 text also checks that read decodes multi-byte characters.
        PluginUtil.writePathContent(file.getPath(), "old content");
        assertTrue(PluginUtil.writeFile(new ByteArrayInputStream("数据".getBytes(StandardCharsets.UTF_8)), file.getPath()));
        assertEquals("数据", PluginUtil.read(new FileInputStream(file)));

        PluginUtil.writePathContent(file.getPath(), "text");
        // writePathContent is expected to write exactly the text's default-charset bytes, with
        // nothing added.
        assertArrayEquals("text".getBytes(), Files.readAllBytes(file.toPath()));

        // Empty input: false, and an empty file.
        assertFalse(PluginUtil.writeFile(new ByteArrayInputStream(new byte[0]), file.getPath()));
        assertEquals(0, file.length());
        // A null stream also gives false instead of throwing.
        assertFalse(PluginUtil.writeFile(null, file.getPath()));

        // A one-element array lets the anonymous stream record the close, since captured locals
        // must be effectively final.
        boolean[] closed = {false};
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // read swallows the IOException, returns an empty string, and still closes the stream.
        assertEquals("", PluginUtil.read(failing));
        assertTrue(closed[0]);
        // close accepts null without throwing.
        PluginUtil.close(null);
    }
}
