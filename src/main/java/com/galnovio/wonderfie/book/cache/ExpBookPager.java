/*
 * Pages through the books listed for one exp number using a cached plugin request under group
 * wfmember and key albumExpByNbr, turning each row into a Book with an owner and a counter.
 * loadNextPage builds the CachedRequest on first use, advances index and loads that page. refresh
 * resets the paging state before loading page 0, and reset clears every page cached so far.
 * Counters come from BookCounterCache when fresh; otherwise the counts in the row are used and
 * saved to that cache. loadCached reads page 0 through a separate CachedRequest and leaves this
 * pager's state untouched.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ExpBookPager {

    /**
     * Number of the last page loaded successfully; -1 before any page.
     */
    private int index = -1;
    /**
     * A page with fewer rows than this sets hasMore to false.
     */
    private int pageSize = 24;
    private boolean hasMore = true;
    private CachedRequest cache;
    /**
     * Guards loadNextPage only. refresh writes index and hasMore before it takes this lock.
     */
    private Object lock = new Object();
    private int expNbr;

    static String expByNbrKey = "albumExpByNbr";
    static String memberGroup = "wfmember";

    public ExpBookPager(int expNbr) {
        this.expNbr = expNbr;
    }

    public final List<Book> refresh(BaseActivity activity) {
        index = -1;
        hasMore = true;
        return loadNextPage(activity);
    }

    public final List<Book> loadNextPage(BaseActivity activity) {

        synchronized (lock) {

            try {

                // The request is registered with the activity from the first call only; the
                // activity passed to later calls is not registered.
                if (cache == null) {
                    HttpRequest request =
                        PluginCacheUtil.createPluginRequest(expByNbrKey, memberGroup, true);
                    request.addParam("ExpNbr", String.valueOf(expNbr));
                    if (activity != null)
                        activity.addRequest(request);
                    cache =
                        CachedRequest.forList(request, memberGroup, expByNbrKey);

                    cache.setPageSize(pageSize);
                }
                // From -1 the first call loads page 0. If loading fails, index is decremented
                // again below, so the same page is retried on the next call.
                ++index;
                cache.setPage(index);
                CacheResult result = cache.load();
                if (result != null && result.isSuccessful()) {
                    List<Book> books = toBooks(result);
                    // A page of 24 keeps hasMore true and a page of 10 clears it. When the last
                    // page holds exactly 24 rows, hasMore only turns false after the following,
                    // empty page.
                    if (books.size() < pageSize)
                        hasMore = false;
                    return books;
                }
                --index;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // null signals a failed load or a bad URI, unlike an empty list, which is a successful
            // empty page.
            return null;
        }
    }

    public final boolean getHasMore() {
        return hasMore;
    }

    public final void reset() {
        // Clears pages 0 through index; with index -1 the loop does not run. The CachedRequest
        // itself is kept and reused by the next load.
        for (int i = 0, len = index + 1; i < len; i++) {
            cache.setPage(i);
            cache.clearCache();
        }
        index = -1;
        hasMore = true;
    }

    public final List<Book> loadCached() {

        try {
            HttpRequest request =
                PluginCacheUtil.createPluginRequest(expByNbrKey, memberGroup, true);
            request.addParam("ExpNbr", String.valueOf(expNbr));
            CachedRequest cache =
                CachedRequest.forList(request, memberGroup, expByNbrKey);
            // Uses the same size and page number as the first loadNextPage call, so it reads the
            // page 0 that call stores.
            cache.setPageSize(24);
            cache.setPage(0);
            CacheResult result = cache.getCachedResult();
            return toBooks(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null result gives an empty list.
     */
    private static List<Book> toBooks(CacheResult result) {

        List<Book> books = new ArrayList<Book>();
        if (result != null) {

            List<Map<String, Object>> items =
                new ArrayList<Map<String, Object>>();
            List<String> nbrs = new ArrayList<String>();
            // All rows are gathered first so their album numbers can be looked up in a single
            // getCounters query before any Book is built.
            while (result.moveNext()) {
                Map<String, Object> map = result.toMap();
                // A row without AlbumNbr contributes "" to the lookup list.
                nbrs.add(CommonUtils.getString(map, "AlbumNbr", ""));
                items.add(map);
            }

            Map<String, BookCounter> map = null;
            if (nbrs.size() > 0) {
                BookCounterCache cache = new BookCounterCache();
                map = cache.getCounters(nbrs, true);
            }
            for (Map<String, Object> item : items) {
                Book book = toBook(item, map);
                if (book != null)
                    books.add(book);
            }
        }

        return books;

    }

    /**
     * AlbumNbr becomes the album number and ShareImageUrl the share image URL. A locally cached user
     * replaces the one built from the row.
     */
    private static Book toBook(Map<String, Object> map, Map<String, BookCounter> counterMap) {
        if (map != null) {
            Book book = new Book();
            book.setAlbumNbr(CommonUtils
                .getString(map, "AlbumNbr", ""));
            book.setShareImageUrl(CommonUtils
                .getString(map, "ShareImageUrl", ""));
            User user = new User();
            user.setUserId(CommonUtils
                .getString(map, "UserNbr", ""));
            user.setTimestamp(CommonUtils
                .getLong(map, "UserTick"));
            // prefer the locally cached user when one exists
            User cachedUser = new UserCache().getUser(user.getUserId());
            book.setOwner(cachedUser == null ? user : cachedUser);

            long time =
                (long) CommonUtils.getLong(map, "added") * 1000L;
            book.setCreateTime(time);
            book
                .setUpdateTime(CommonUtils
                    .getLong(map, "AlbumTick"));

            BookCounter counter = null;
            // counterMap is null when no rows were read. An album missing from it, or stale in the
            // cache, falls through to the row's own counts.
            if (counterMap != null && counterMap.containsKey(book.getAlbumNbr())) {
                counter = counterMap.get(book.getAlbumNbr());
            } else {
                counter = new BookCounter();
                counter.setCommentCount(CommonUtils.getInt(map, "CommentCnt", 0));
                counter.setLikeCount(CommonUtils.getInt(map, "LikeCnt", 0));

                // Saving the row's counts with a fresh stamp means later pages or fetches within
                // ten minutes reuse them instead of asking the server.
                BookCounterCache cache = new BookCounterCache();
                cache.saveCounter(book.getAlbumNbr(), counter.getLikeCount(), counter.getCommentCount());
            }

            book.setCounter(counter);

            return book;
        }
        return null;
    }
}
