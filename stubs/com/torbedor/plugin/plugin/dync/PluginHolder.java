/*
 * Stand-in for the host app's plugin framework class, which is not part of this library: only the
 * fields that PluginConfig and Plugin.getHolder set. The host opens the page that it describes.
 */
package com.torbedor.plugin.plugin.dync;

import android.os.Bundle;

public class PluginHolder {
    public String mPluginId;
    public double mPluginVersion;
    public String mPageName;
    public String mExtra;
    public Bundle bundle;
}
