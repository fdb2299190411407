/*
 * Static helpers for a plugin host: caching plugin versions taken from the plugin manager's
 * loaded-diff-plugin map, deciding from the host package name and version code whether a forced
 * update applies, and reading or writing streams and files. getPluginVersion fills a static cache
 * and looks the value up again while the cached value is missing or not positive. read closes its
 * input stream when it finishes, while writeFile closes only the file it writes. Errors are
 * swallowed and show up as "", false or a silent no-op.
 */
package com.torbedor.iReader.plugin.config.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.ireadercartoon.plugin.PluginRely;
import com.torbedor.plugin.plugin.PluginManager;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class PluginUtil {
    private static final int FREE_USER = 5;
    private static final int FREE_USER_OLD = 1;
    private static final int LITE_FEE_USER = 4;
    private static final int LITE_FREEABLE_USER = 3;
    /**
     * Keyed by plugin name; it can hold null for a plugin whose version was not found, so the next
     * call looks it up again.
     */
    private static HashMap<String, Double> sPluginVersion = new HashMap<>();

    public static double getPluginVersion(String plugin) {
        Double version = sPluginVersion.get(plugin);
        // Zero or negative cached values count as unknown and force a fresh lookup.
        if (version != null && version <= 0) {
            version = null;
        }
        if (version == null) {
            HashMap map = PluginManager.getLoadedDiffPlugin();
            Object value = map.get(plugin);
            if (value != null) {
                // A map value is either a Double or an object whose toString is JSON with a
                // "version" field, so {"version":"2.5"} gives 2.5.
                if (value instanceof Double) {
                    version = (Double) value;
                } else {
                    try {
                        String text = value.toString();
                        JSONObject jsonObject = new JSONObject(text);
                        String versionStr = jsonObject.optString("version");
                        // A text that is not a number makes Double.valueOf throw; the catch below
                        // leaves version null.
                        if (versionStr != null) {
                            version = Double.valueOf(versionStr);
                        }
                    } catch (Throwable e) {

                    }
                }
            }
        }
        // Null is cached too, and the caller then gets 0.
        sPluginVersion.put(plugin, version);
        return version == null ? 0 : version.doubleValue();
    }

    public static boolean needForceUpdate() {
        int versionCode = getRawVersionCode();
        final String packageName = PluginRely.getAppContext().getPackageName();
        // Requires a raw version code of at least 700 and a config version code below 7110000; for
        // each of four listed packages the raw code must also be below that package's own limit,
        // so 74909 qualifies for the last one but 74910 does not.
        return  versionCode >= 700
                && (PluginConfig.getVersionCode() < 7110000)
                && (!"com.oppo.reader".equals(packageName) || versionCode < 62410)
                && (!"com.vellelor.xincao.reader".equals(packageName) || versionCode < 62420)
                && (!"com.heytap.reader".equals(packageName) || versionCode < 62600)
                && (!"com.vellelor.iReader".equals(packageName) || versionCode < 74910)
                ;

    }


    @Deprecated
    private static int getRawVersionCode() {
        try {
            PackageManager manager = PluginRely.getAppContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(PluginRely.getAppContext().getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returning -1 fails the 700 check, so an unknown package never forces an update.
            return -1;
        }
    }


    public static final String read(InputStream input) {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4 * 1024];
            int n;
            // The loop ends when read returns 0 or -1.
            while ((n = input.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, n);
            }
            if (bos.size() > 0) {
                return new String(bos.toByteArray(), "UTF-8");
            }
            return "";
        } catch (Exception e) {
            //ignore
        } finally {
            // The input is closed even on success, so callers cannot reuse it.
            close(input);
            close(bos);
        }

        return "";
    }

    public static final void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
            //ignore
        }
    }

    public static boolean writeFile(InputStream input, String fileName) {
        if (input == null) {
            return false;
        }
        OutputStream output = null;
        boolean status = false;
        try {
            File file = new File(fileName);
            // An existing file is deleted; the FileOutputStream below creates it again.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }

            output = new BufferedOutputStream(new FileOutputStream(fileName));
            byte[] b = new byte[1024];
            int len = 0;
            int length = 0;
            while ((len = input.read(b, 0, b.length)) > 0) {
                output.write(b, 0, len);
                length += len;
            }
            // Success needs at least one byte, so an empty stream gives false even though the file
            // was created.
            if (length > 0) {
                status = true;
            }
        } catch (IOException io) {
            // The input stream is left open here and in every other case.
            status = false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }
        }

        return status;
    }

    public static void writePathContent(String path, String content) {
        BufferedWriter writer = null;
        try {
            File savePath = new File(path);
            // FileWriter replaces any existing content and uses the platform default charset.
            writer = new BufferedWriter(new FileWriter(savePath));
            writer.write(content);
            writer.flush();
        } catch (Exception e) {

        } finally {
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {

            }
        }
    }

    public static boolean isRunningInMainMarket() {
        String packageName = PluginRely.getAppContext().getPackageName();
        // True only for these three package names.
        return "com.vellelor.iReaderFree".equals(packageName)
                || "com.vellelor.iReaderFree15".equals(packageName)
                || "com.vellelor.iReaderFree15.store".equals(packageName);
    }
}
