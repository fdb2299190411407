/*
 * Maps bookshelf requests to the BookShelfFragment entry. match first tries once to load the diff
 * plugin named by PLUGINWEBDIFF_BOOKSTORE_CARTOON and keep its version. Then, when the host API
 * version is at least 730, it returns page 1 only when the URL path, without its leading slash,
 * equals the shelf fragment's class name. Unlike the detail and store handlers, it has no URL
 * substring rule.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 书架插件
 */
public class BookShelfPlugin extends Plugin{
	public final static String PLUGINWEBDIFF_BOOKSTORE_CARTOON = "pluginwebdiff_bookshelf_shortstory";

	private final static int TARGET_PAGE_BOOK_LIBRARY = 1;	// 书架
	/**
	 * Static and shared; a value of 0.0 means the load has not yet given a version, so match tries
	 * it again.
	 */
	private static Double mPluginVersion = 0.0;	// 插件版本

	@Override
	public int match(String url, Uri uri, Bundle bundle){
		if (mPluginVersion == 0.0){
			PluginManager.loadDiffPlugin(PLUGINWEBDIFF_BOOKSTORE_CARTOON);
			HashMap<String, Object> map = PluginManager.getLoadedDiffPlugin();
			Object obj = map.get(PLUGINWEBDIFF_BOOKSTORE_CARTOON);
			if (obj != null){
				if (obj instanceof Double){
					mPluginVersion = (Double)obj;
				}else{
					try{
						String jsonstr = obj.toString();
						JSONObject jsonobj = new JSONObject(jsonstr);
						// A missing "version" key yields an empty string, and the parse failure
						// that follows is swallowed, keeping 0.0.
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
			if(path.equals("com.torbedor.ireadercartoon.ui.fragment.BookShelfFragment")){
				return TARGET_PAGE_BOOK_LIBRARY;
			}
		}
		return 0;
	}
	
	@Override
	public String getName(){
		return PLUGINWEBDIFF_BOOKSTORE_CARTOON;
	}
	
	@Override
	public String getVersion(){
		return String.valueOf(PluginConfig.VERSION_LOCAL_INSTALL);
	}

	@Override
	protected String getEntryName(String url, Uri uri, int targetPage){
		switch (targetPage){
			case TARGET_PAGE_BOOK_LIBRARY:
				return "BookShelfFragment";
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
