/*
 * Pages through exp categories using a cached plugin request under group wfmember and key
 * albumExpCategory, mapping each row to a BookExpCg. loadNextPage builds the CachedRequest on
 * first use, advances index and loads that page. A failed load rolls index back, and a short page
 * ends paging. refresh and reset restart from page 0, and clearCategories removes the whole plugin
 * entry.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ExpCategoryPager {

    /**
     * Last page loaded successfully, -1 before any. reset clears pages 0 through this value.
     */
    private int index = -1;
    private int pageSize = 24;

    private boolean hasMore = true;

    private CachedRequest cache;
    private Object lock = new Object();

    public static String categoryKey = "albumExpCategory";
    public static String memberGroup = "wfmember";

    public final List<BookExpCg> refresh(BaseActivity activity) {
        index = -1;
        hasMore = true;
        return loadNextPage(activity);
    }

    public final List<BookExpCg> loadNextPage(BaseActivity activity) {

        synchronized (lock) {

            try {

                if (cache == null) {
                    HttpRequest request =
                        PluginCacheUtil.createPluginRequest(categoryKey, memberGroup, true);
                    // Only the activity given on the first call is registered with the request.
                    if (activity != null)
                        activity.addRequest(request);
                    cache =
                        CachedRequest.forList(request, memberGroup, categoryKey);

                    cache.setPageSize(pageSize);
                }
                ++index;
                cache.setPage(index);
                CacheResult result = cache.load();
                if (result != null && result.isSuccessful()) {
                    List<BookExpCg> list = new ArrayList<BookExpCg>();
                    if (result != null) {

                        List<Map<String, Object>> items =
                            new ArrayList<Map<String, Object>>();
                        while (result.moveNext()) {
                            items.add(result.toMap());
                        }

                        for (Map<String, Object> map : items) {
                            BookExpCg ec = new BookExpCg();
                            // ExpNbr becomes the exp value and ExpName the description, with 0 and
                            // "" when the key is missing.
                            ec
                                .setExpValue(CommonUtils.getInt(
                                    map, "ExpNbr", 0));
                            ec.setDescription(CommonUtils
                                .getString(map, "ExpName", ""));
                            // Each Yn flag is true only for the value 1. A value of 0, a missing
                            // key or any other number gives false.
                            ec
                                .setUserListed(CommonUtils.getInt(
                                    map, "ListUserYn", 0) == 1);
                            ec.setLikesListed(CommonUtils.getInt(
                                map, "ListLikeYn", 0) == 1);
                            ec.setCommentsListed(CommonUtils.getInt(map,
                                "ListCmmtYn", 0) == 1);
                            ec.setMarked(CommonUtils.getInt(
                                map, "MarkYn", 0) == 1);
                            list.add(ec);
                        }
                    }
                    // For example 24 rows keep hasMore true, while 7 rows set it to false.
                    if (list.size() < pageSize)
                        hasMore = false;
                    return list;
                }
                // Undoes the increment above so the failed page is requested again on the next
                // call.
                --index;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public final boolean getHasMore() {
        return hasMore;
    }

    public final void reset() {
        for (int i = 0, len = index + 1; i < len; i++) {
            cache.setPage(i);
            cache.clearCache();
        }
        index = -1;
        hasMore = true;
    }

    /**
     * Static and independent of any pager. An existing instance keeps its index and CachedRequest,
     * so its state no longer matches what is cached.
     */
    public static void clearCategories() {
        PluginCacheUtil.removePlugin(memberGroup, categoryKey);
    }

}
