/*
 * Wraps plugin requests in CachedRequest so callers can load, check, clear or expire a plugin's
 * cached data by plugin id and path. Every request is built by createPluginRequest, which targets
 * the "cache" service and adds the plugin parameter. The loading methods register the request with
 * the activity, when one is given, while the cache call runs. They report failure as null or false
 * rather than throwing.
 */
package com.galnovio.wonderfie.sync;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.AppLog;

import java.net.URISyntaxException;
import java.util.Map;

public class PluginCacheUtil {
	public PluginCacheUtil() {
		
	}
	
	/**
	 * A URISyntaxException from building the request goes to the caller; each method in this class
	 * catches it.
	 */
	public static HttpRequest createPluginRequest(final String urlPath, final String pluginSid, final boolean cacheThisMethod) throws URISyntaxException {
		HttpRequest request = new ApiRequest("cache", urlPath, false, cacheThisMethod);
		request.addParam("plugin", pluginSid);
		return request;
	}
	/**
	 * Detail load: every entry of params is added after the plugin parameter, and an unsuccessful
	 * result comes back as null, the same as a URL error.
	 */
	public static CacheResult fetchPlugin(final BaseActivity activity, final boolean cache,
				String urlPath, String pluginSid, Map<String, String> params) {
		CacheResult result = null;
		try {
			HttpRequest req = createPluginRequest(urlPath, pluginSid, cache);
			for (Map.Entry<String, String> entry: params.entrySet()) {
				req.addParam(entry.getKey(), entry.getValue());
			}
			
			if (activity != null) {
				activity.addRequest(req);
			}
			result = CachedRequest.forDetail(req, pluginSid, urlPath).load();
			if (activity != null) {
				activity.removeRequest(req);
			}
			
			if (result == null || !result.isSuccessful()) {
				result = null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same flow as fetchPlugin but through the list cache, with caching on and no extra
	 * parameters.
	 */
	public static CacheResult getCachedPlugin(final BaseActivity activity, String urlPath, String pluginSid) {
		CacheResult result = null;
		try {
			HttpRequest req = createPluginRequest(urlPath, pluginSid, true);
			if (activity != null) {
				activity.addRequest(req);
			}
			result = CachedRequest.forList(req, pluginSid, urlPath).load();
			if (activity != null) {
				activity.removeRequest(req);
			}
			
			if (result == null || !result.isSuccessful()) {
				result = null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Uses fetch rather than load, and counts an incrementFinish state as success alongside
	 * isSuccessful.
	 */
	public static boolean checkPlugin(final BaseActivity activity, String urlPath, String pluginSid) {
		boolean stat = false;
		
		try {
			HttpRequest req = createPluginRequest(urlPath, pluginSid, true);
			if (activity != null) {
				activity.addRequest(req);
			}
			CacheResult result = CachedRequest.forList(req, pluginSid, urlPath).fetch();
			AppLog.info(PluginCacheUtil.class, "stat:" + result.getState());
			if (activity != null) {
				activity.removeRequest(req);
			}
			
			stat = result.getState() == CacheResult.LoadState.incrementFinish || result.isSuccessful();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return stat;
	}
	/**
	 * Builds a list cache for path res and calls resumeIncremental before clearCache; any
	 * exception is printed and swallowed.
	 */
	public static void clearPlugin(String pluginSid, String res) {
		try {
			CachedRequest cache = CachedRequest.forList(
					createPluginRequest(res, pluginSid, true), pluginSid, res);
			cache.resumeIncremental();
			cache.clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the stored list for pluginSid and path id expired, through a list cache built for path id.
	 */
	public static void removePlugin(String pluginSid, String id) {
		try {
			CachedRequest.forList(
					createPluginRequest(id, pluginSid, true), pluginSid, id
					).expireList(pluginSid, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the stored detail for this plugin and path expired directly, without building a request.
	 */
	public static void deletePluginCache(String pluginSid, String urlPath) {
		new CachedRequest().expireDetail(pluginSid, urlPath);
	}
	
}
