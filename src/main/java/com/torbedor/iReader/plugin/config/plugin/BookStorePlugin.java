/*
 * Maps bookstore requests to its library and ranking fragments. match first tries once to load the
 * diff plugin named by PLUGINWEBDIFF_BOOKSTORE_CARTOON and keep its version. When the host API
 * version is at least 730, it returns page 1 for the library fragment's path. Otherwise it checks
 * URL substrings, giving 1 for booklists, 2 for categories and 3 for rankings. getEntryName turns
 * that page number into a fragment name, and getBundle supplies the arguments. As the first
 * handler in PluginConfig's list, it wins over any later handler that would match the same URL.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.plugin.plugin.PluginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 书城插件
 */
public class BookStorePlugin extends Plugin{
	public final static String PLUGINWEBDIFF_BOOKSTORE_CARTOON = "pluginwebdiff_bookstore_shortstory";

	private final static int TARGET_PAGE_BOOK_LIBRARY = 1;	// 书库
	private final static int TARGET_PAGE_BOOK_CATEGORY = 2;	// 分类
	private final static int TARGET_PAGE_BOOK_RANK = 3;	// 排行榜
	/**
	 * Static and shared; stays 0.0 until a load gives a version, and until then each match call
	 * tries again.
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
						// A missing key gives an empty string here, so Double.valueOf throws and
						// the version stays 0.0.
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

			if(path.equals("com.torbedor.ireadercartoon.ui.fragment.BookLibraryFragment")){
				return TARGET_PAGE_BOOK_LIBRARY;
			}
		}

		if (PluginConfig.getVersionCode() >= 730){
			if (url.contains("/zybk/channel/booklist"))
				return TARGET_PAGE_BOOK_LIBRARY;
			else if (url.contains("/zybk/category/index"))
				return TARGET_PAGE_BOOK_CATEGORY;
			else if (url.contains("/zybk/rank/index"))
				return TARGET_PAGE_BOOK_RANK;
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
				return "BookLibraryFragment";
			// Category (2) and rank (3) both open BookRankFragment; unknown page numbers give
			// null.
			case TARGET_PAGE_BOOK_CATEGORY:
			case TARGET_PAGE_BOOK_RANK:
				return "BookRankFragment";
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
