/*
 * Stand-in for the host app's bridge to its plugins, which is not part of this library: only
 * getAppContext(), the running application.
 */
package com.torbedor.ireadercartoon.plugin;

import android.app.ActivityThread;
import android.content.Context;

public class PluginRely {
    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }
}
