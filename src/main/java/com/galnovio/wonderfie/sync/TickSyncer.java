/*
 * Keeps a list in step with a server by storing tick values per prefix in the "listTick"
 * preferences: prefix_max, prefix_min and prefix_isNext. syncNewer sends the stored max as Tick
 * and syncOlder sends the stored min. Both pass the response to the SyncListener before saving the
 * returned ticks. Call setPrefix first; with a null prefix the keys become "null_max" and so on.
 */
package com.galnovio.wonderfie.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TickSyncer {
	private SharedPreferences prefs;
	
	private String url;
	private String prefix;
	private SyncListener listener;
	
	public TickSyncer(String url, SyncListener l) {
		this.url = url;
		this.listener = l;
		this.prefs = WFApp.getInstance().getSharedPreferences("listTick", Context.MODE_PRIVATE);
	}
	
	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Returns true for any request that did not fail and parsed as JSON, even when TickMax is
	 * absent and nothing is saved.
	 */
	public final boolean syncNewer(String method, Map<String, String> params) {
		try {
			ApiRequest req = new ApiRequest(url, method);
			if (params != null && params.size() > 0) {
				for (Entry<String, String> entry: params.entrySet()) {
					req.addParam(entry.getKey(), entry.getValue());
				}
			}
			req.addParam("Tick", String.valueOf(prefs.getInt(prefix + "_max", 0)));
			req.post();
			if (!req.isFailed()) {
				JSONObject json = new JSONObject(req.getResponseString());
				if (json.has("TickMax")) {
					int tickMax = CommonUtils.optInt(json, "TickMax", -1);
					boolean isNext = CommonUtils.optInt(json, "IsNext", 0) == 1;
					int tickMin = CommonUtils.optInt(json, "TickMin", -1);
					
					// With IsNext = 1 the listener gets onNextPage and Deleted is not read; this
					// method writes the isNext flag only in this case, and only as true.
					if (isNext) {
						if (listener != null) {
							listener.onNextPage(params);
						}
						
						saveIsNext(true);
					} else {
						// getJSONArray throws when Deleted is missing, so the empty catch makes
						// that key optional.
						try {
							JSONArray jsonDel = json.getJSONArray("Deleted");
							if (jsonDel != null && jsonDel.length() > 0) {
								if (listener != null) {
									listener.onDeleted(jsonDel);
								}
							}
						} catch (Exception e) {
							
						}
					}
					
					if (listener != null) {
						listener.onSynced(params, json);
					}
					
					// A value of -1 means TickMax or TickMin was missing, and the stored tick
					// stays as it was. Example: a stored max of 40 and a response TickMax of 55
					// make the next syncNewer send Tick 55.
					if (tickMax != -1) {
						prefs.edit().putInt(prefix + "_max", tickMax).commit();
					}
					saveMin(tickMin);
				}
				
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void saveMin(int tickMin) {
		if (tickMin == -1) {
			return;
		}
		
		prefs.edit().putInt(prefix + "_min", tickMin).commit();
	}
	
	private void saveIsNext(boolean isNext) {
		prefs.edit().putBoolean(prefix + "_isNext", isNext).commit();
	}
	
	public final boolean hasNext() {
		return prefs.getBoolean(prefix + "_isNext", false);
	}
	
	public final void clearTicks() {
		prefs.edit()
		.remove(prefix + "_min")
		.remove(prefix + "_max")
		.remove(prefix + "_isNext")
		.commit();
	}
	
	/**
	 * Unlike syncNewer, this does not need TickMax, always reads Deleted and always stores IsNext,
	 * so a response with IsNext 0 makes hasNext return false.
	 */
	public final boolean syncOlder(String method, Map<String, String> params) {
		try {
			ApiRequest req = new ApiRequest(url, method);
			if (params != null && params.size() > 0) {
				for (Entry<String, String> entry: params.entrySet()) {
					req.addParam(entry.getKey(), entry.getValue());
				}
			}
			req.addParam("Tick", String.valueOf(prefs.getInt(prefix + "_min", 0)));
			req.post();
			if (!req.isFailed()) {
				JSONObject json = new JSONObject(req.getResponseString());
				
				boolean isNext = CommonUtils.optInt(json, "IsNext", 0) == 1;
				int tickMin = CommonUtils.optInt(json, "TickMin", -1);
				
				try {
					JSONArray jsonDel = json.getJSONArray("Deleted");
					if (jsonDel != null && jsonDel.length() > 0) {
						if (listener != null) {
							listener.onDeleted(jsonDel);
						}
					}
				} catch (Exception e) {
					
				}
				
				if (listener != null) {
					listener.onSynced(params, json);
				}
				
				saveMin(tickMin);
				saveIsNext(isNext);

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
