/*
 * Ad handler that only supplies its plugin name for lookups by id; match always returns 0, so URL
 * matching never picks it.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * 广告插件
 */
public class AdPlugin extends Plugin{
	@Override
	public int match(String url, Uri uri, Bundle bundle){		
		return 0;
	}
	
	@Override
	public String getName(){
		return "pluginwebdiff_ad_shortstory";
	}

	@Override
	protected String getEntryName(String url, Uri uri, int targetPage){
		return null;
	}

	@Override
	protected String getExtra(String url, Uri uri, int targetPage){
		return null;
	}
}
