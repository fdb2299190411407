/*
 * Maps cartoon reading requests to the ActivityCartoon entry. match first tries once to load the
 * diff plugin named by PLUGINWEBDIFF_READER_CARTOON and record its version. Then, when the host
 * API version is at least 730, it returns page 1 for any URL containing /zybk/book/read. It has no
 * page path rule.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 漫画阅读器插件
 */
public class CartoonReaderPlugin extends Plugin{
	public final static String PLUGINWEBDIFF_READER_CARTOON = "pluginwebdiff_ctreader";

	private final static int TARGET_PAGE_READER_CARTOON = 1;	// 漫画阅读页
	/**
	 * Static and shared; while it is 0.0, each match call tries the load again.
	 */
	private static Double mPluginVersion = 0.0;	// 插件版本

	@Override
	public int match(String url, Uri uri, Bundle bundle){
		if (mPluginVersion == 0.0){
			PluginManager.loadDiffPlugin(PLUGINWEBDIFF_READER_CARTOON);
			HashMap<String, Object> map = PluginManager.getLoadedDiffPlugin();
			Object obj = map.get(PLUGINWEBDIFF_READER_CARTOON);
			if (obj != null){
				if (obj instanceof Double){
					mPluginVersion = (Double)obj;
				}else{
					try{
						String jsonstr = obj.toString();
						JSONObject jsonobj = new JSONObject(jsonstr);
						// optString gives an empty string when the key is missing, so the parse
						// below throws and is ignored, keeping 0.0.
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
			if (url.contains("/zybk/book/read"))
				return TARGET_PAGE_READER_CARTOON;
		}
		return 0;
	}
	
	@Override
	public String getName(){
		return PLUGINWEBDIFF_READER_CARTOON;
	}
	
	@Override
	public String getVersion(){
		return String.valueOf(PluginConfig.VERSION_LOCAL_INSTALL);
	}

	@Override
	protected String getEntryName(String url, Uri uri, int targetPage){
		switch (targetPage){
			case TARGET_PAGE_READER_CARTOON:
				return "ActivityCartoon";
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
		// Never null: an empty Bundle replaces a missing base result.
		Bundle bd = super.getBundle(url, uri, bundle, targetPage);
		if (bd == null)
			bd = new Bundle();
		return bd;
	}
	
}
