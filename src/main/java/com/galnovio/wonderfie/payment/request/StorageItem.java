/*
 * Wraps one cached storage-item row as a map and reads typed fields from it, with defaults.
 * hasCachedItems checks that the "getStorageItems" entry for "wonderfie" exists; loadItems then
 * reads every row of it.
 */
package com.galnovio.wonderfie.payment.request;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StorageItem {
	
	static String action = "getStorageItems";
	Map<String, Object> values;
	
	public static boolean hasCachedItems(BaseActivity activity) {
		return PluginCacheUtil.getCachedPlugin(activity, action, "wonderfie") != null;
	}
	
	public static List<StorageItem> loadItems() {
		// The query "1=1" matches all rows. Each row becomes one StorageItem, kept in the order
		// the cursor returns it.
		CacheResult result = CacheResult.fromQuery("1=1", action, "wonderfie");
		List<StorageItem> items = new ArrayList<StorageItem>();
		while (result.moveNext()) {
			StorageItem item = new StorageItem();
			item.values = result.toMap();
			items.add(item);
		}
		return items;
	}

	public final String getItemCode() {
		return CommonUtils.getString(values, "ItemCode", "");
	}
	
	public final String getCurrency() {
		return CommonUtils.getString(values, "Currency", "");
	}
	
	public final float getPrice() {
		return CommonUtils.getFloat(values, "Price");
	}
	
	public final String getUnitLabel() {
		// Reads the "GB" key and falls back to "GB" when it is missing.
		return CommonUtils.getString(values, "GB", "GB");
	}
	
	public final String getUnit() {
		// A missing unit defaults to "m", which the adapter shows as a monthly price.
		return CommonUtils.getString(values, "UM", "m");
	}
	
}
