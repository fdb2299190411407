/*
 * Maps discovery requests to the FindFragment entry. match first tries once to load the diff
 * plugin named by PLUGINWEBDIFF_FIND_CARTOON and record its version. Then, when the host API
 * version is at least 730, it returns page 1 only when the URL path, without its leading slash,
 * equals the find fragment's class name.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 发现插件
 */
public class FindPlugin extends Plugin{
	public final static String PLUGINWEBDIFF_FIND_CARTOON = "pluginwebdiff_find_shortstory";

	private final static int TARGET_PAGE_BOOK_LIBRARY = 1;	// 发现页
	/**
	 * Static and shared; until a load gives a version it stays 0.0, and each match call tries
	 * again.
	 */
	private static Double mPluginVersion = 0.0;	// 插件版本

	@Override
	public int match(String url, Uri uri, Bundle bundle){
		if (mPluginVersion == 0.0){
			PluginManager.loadDiffPlugin(PLUGINWEBDIFF_FIND_CARTOON);
			HashMap<String, Object> map = PluginManager.getLoadedDiffPlugin();
			Object obj = map.get(PLUGINWEBDIFF_FIND_CARTOON);
			if (obj != null){
				if (obj instanceof Double){
					mPluginVersion = (Double)obj;
				}else{
					try{
						String jsonstr = obj.toString();
						JSONObject jsonobj = new JSONObject(jsonstr);
						// A missing key gives an empty string, and the parse failure that follows
						// is swallowed, leaving 0.0.
						String version = jsonobj.optString("version");
						if (version != null){
							mPluginVersion = Double.valueOf(version);
						}
					}catch (Throwable excep){
					}
				}
			}
		}

		if (PluginConfig.getVersionCode() >= 730){
			String path = uri.getPath();
			if(path.length() > 0){
				path = path.substring(1, path.length());
	        }
			if(path.equals("com.torbedor.ireadercartoon.ui.fragment.FindFragment")){
				return TARGET_PAGE_BOOK_LIBRARY;
			}
		}
		return 0;
	}
	
	@Override
	public String getName(){
		return PLUGINWEBDIFF_FIND_CARTOON;
	}
	
	@Override
	public String getVersion(){
		return String.valueOf(PluginConfig.VERSION_LOCAL_INSTALL);
	}

	@Override
	protected String getEntryName(String url, Uri uri, int targetPage){
		switch (targetPage){
			case TARGET_PAGE_BOOK_LIBRARY:
				return "FindFragment";
			default:
				break;
		}
		return null;
	}

	@Override
	protected String getExtra(String url, Uri uri, int targetPage){
		return null;
	}

	@Override
	public Bundle getBundle(String url, Uri uri, Bundle bundle, int targetPage){
		// Never null: an empty Bundle is returned when the base class gives none.
		Bundle bd = super.getBundle(url, uri, bundle, targetPage);
		if (bd == null)
			bd = new Bundle();
		return bd;
	}
	
}
