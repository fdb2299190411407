package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * 配置插件
 */
public class ConfigPlugin extends Plugin{
	public final static String PLUGIN_CONFIG = "pluginwebdiff_config_shortstory";
	
	@Override
	public int match(String url, Uri uri, Bundle bundle){
		// Always 0, so this plugin never matches a URL in queryHttpScheme.
		return 0;
	}
	
	@Override
	public String getName(){
		return PLUGIN_CONFIG;
	}
	
	@Override
	protected String getEntryName(String url, Uri uri, int targetPage){
		return null;
	}

	@Override
	protected String getExtra(String url, Uri uri, int targetPage){
		return null;
	}

	/**
	 * Returns null instead of the base result, so this handler never yields an id, version and
	 * page array.
	 */
	@Override
	public String[] getPlugin(String url, Uri uri, int targetPage){
		return null;
	}
}
