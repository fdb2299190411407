/*
 * Maps book detail requests to the BookDetailFragment entry. match first tries once to load the
 * diff plugin named by PLUGINWEBDIFF_BOOKSTORE_CARTOON and record its version. Then, when the host
 * API version is at least 730, it returns page 1 for the fragment's page path or for any URL
 * containing /zybk/detail/index. getEntryName and getBundle then describe that page to the caller.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 书籍详情插件
 */
public class BookDetailPlugin extends Plugin{
	public final static String PLUGINWEBDIFF_BOOKSTORE_CARTOON = "pluginwebdiff_bookdetail_shortstory";

	private final static int TARGET_PAGE_BOOK_DETAIL = 1;	// 书籍详情
	/**
	 * Static, so shared by every instance; while it stays 0.0, each match call tries the load
	 * again.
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
						// optString gives an empty string for a missing key, which makes
						// Double.valueOf throw and leaves the version at 0.0.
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

			if(path.equals("com.torbedor.ireadercartoon.ui.fragment.BookDetailFragment")){
				return TARGET_PAGE_BOOK_DETAIL;
			}
		}

		if (PluginConfig.getVersionCode() >= 730){
			// Substring test on the whole URL, so host, scheme and query don't matter.
			if (url.contains("/zybk/detail/index"))
				return TARGET_PAGE_BOOK_DETAIL;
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
			case TARGET_PAGE_BOOK_DETAIL:
				return "BookDetailFragment";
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
