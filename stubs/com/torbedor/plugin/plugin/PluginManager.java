/*
 * Stand-in for the host app's plugin manager, which is not part of this library: only the members
 * that the diff plugins and PluginUtil call. An installed diff plugin is recorded as a JSON file,
 * plugins/<name>.json under the app's files dir, holding its "version"; loading one puts that
 * text in the loaded map under the plugin's name. A plugin that is not installed is not added.
 */
package com.torbedor.plugin.plugin;

import com.torbedor.ireadercartoon.plugin.PluginRely;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class PluginManager {
    private static final HashMap<String, Object> sLoadedDiffPlugins = new HashMap<String, Object>();

    public static void loadDiffPlugin(String name) {
        File record = new File(new File(PluginRely.getAppContext().getFilesDir(), "plugins"), name + ".json");
        try {
            if (record.isFile()) {
                sLoadedDiffPlugins.put(name, new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static HashMap<String, Object> getLoadedDiffPlugin() {
        return sLoadedDiffPlugins;
    }
}
