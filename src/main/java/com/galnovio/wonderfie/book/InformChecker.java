/*
 * Handles cache-change notices. When a notice names the category plugin group and the category
 * cache key, it clears the in-memory category list and expires the cached request list for that
 * pair. Any other notice is ignored.
 */
package com.galnovio.wonderfie.book;

import com.galnovio.wonderfie.book.cache.ExpCategoryPager;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.cache.IInformChecker;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.Map;

public class InformChecker implements IInformChecker {

	@Override
	public void inform(Map<String, Object> map) {
		String plugin = CommonUtils.getString(map, "Plugin", "");
		String cacheType = CommonUtils.getString(map, "cacheType", "");
		
		boolean needClear = false;
		if (ExpCategoryPager.memberGroup.equals(plugin)
				&& ExpCategoryPager.categoryKey.equals(cacheType)) {
			// 通知清除分类列表信息
			ExpCategoryPager.clearCategories();
			needClear = true;
		}
		
		if (needClear) {
			CachedRequest request = new CachedRequest();
			request.expireList(plugin, cacheType);
		}
	}
}
