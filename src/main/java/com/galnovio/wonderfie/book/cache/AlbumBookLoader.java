/*
 * Loads the album explore list one page at a time through a CachedRequest and turns each page's
 * records into Book objects. reload and loadNextPage share the lazily built cache and the page
 * cursor (pageIndex, moreAvailable) under one lock. resetPaging wipes every page fetched so far.
 * The static loadCachedBooks reads only the stored first page without a network load. Both paths
 * go through parseBooks, which batch-fetches like and comment counters before building each Book
 * in toBook.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.cache.CachedRequest;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AlbumBookLoader {
	/**
	 * Cache names are shared by the paging instance and the static loadCachedBooks, so both read
	 * the same stored pages.
	 */
	static String cacheName = "albumExp";
	static String memberCacheName = "wfmember";
	private CachedRequest cache;
	/**
	 * Index of the last page loaded successfully; -1 means none, so the next load asks for page 0.
	 */
	private int pageIndex = -1;
	/**
	 * Kept equal to the 24 used in loadCachedBooks so both see the same page boundaries.
	 */
	private int pageSize = 24;
	private boolean moreAvailable = true;
	
	/**
	 * Guards cache, pageIndex and moreAvailable across reload and loadNextPage.
	 */
	private Object lock = new Object();
	
	/**重新加载数据*/
	public List<Book> reload(BaseActivity listener) {
		// Only rewinds the index and the more flag so the next load asks for page 0. Cached pages
		// are not cleared; resetPaging does that.
		synchronized (lock) {
			pageIndex = -1;
			moreAvailable = true;
			List<Book> albums = loadNextPage(listener);
			return albums;
		}
	}
	
	/**加载下一页数据*/
	public List<Book> loadNextPage(BaseActivity listener) {
		synchronized (lock) {
			try {
				// The request is built once, so the listener is only registered on the first call.
				if (null == cache) {
					HttpRequest request = PluginCacheUtil.createPluginRequest(cacheName, memberCacheName, true);
					if (null != listener) {
						listener.addRequest(request);
					}
					cache = CachedRequest.forList(request, memberCacheName, cacheName);
					cache.setPageSize(pageSize);
				}
				
				// Advances before loading and steps back on failure, so a retry asks for the same
				// page again.
				++pageIndex;
				cache.setPage(pageIndex);
				CacheResult result = cache.load();
				if (null != result && result.isSuccessful()) {
					List<Book> albums = parseBooks(result);
					// A short page marks the end, e.g. 10 albums with pageSize 24 clears
					// moreAvailable; a list of exactly 24 leaves it set even if nothing follows.
					if (albums.size() < pageSize) {
						moreAvailable = false;
					}					
					
					return albums;
				} else {
					--pageIndex;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}		
		// Reached on a failed load or a bad request URI; callers get null rather than an empty
		// list.
		return null;
	}
	
	/**是否有未加载的数据*/
	public boolean hasMore() {
		return moreAvailable;
	}
	
	public void resetPaging() {
		// Clears pages 0..pageIndex, e.g. pageIndex 2 clears pages 0, 1 and 2. It needs cache from
		// an earlier loadNextPage and runs outside the lock.
		int totalPage = pageIndex + 1;
		for (int i=0; i<totalPage; ++i) {
			cache.setPage(i);
			cache.clearCache();
		}

		pageIndex = -1;
		moreAvailable = true;
	}
	
	public static List<Book> loadCachedBooks() {
		try {
			HttpRequest request = PluginCacheUtil.createPluginRequest(cacheName, memberCacheName, true);
			CachedRequest cache = CachedRequest.forList(request, memberCacheName, cacheName);
			cache.setPageSize(24);
			cache.setPage(0);
			// Reads what is already stored for page 0 instead of calling load.
			CacheResult result = cache.getCachedResult();
			return parseBooks(result);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static List<Book> parseBooks(CacheResult cache) {
		List<Book> books = new ArrayList<Book>();
		
		if (null != cache) {		
			List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
			List<String> bookIds = new ArrayList<String>();
			// All records are read first so every album number is known before the single counter
			// lookup below.
			while (cache.moveNext()) {
				Map<String, Object> record = cache.toMap();
				bookIds.add(CommonUtils.getString(record, "AlbumNbr", ""));	
				
				records.add(record);
			}
			
			Map<String, BookCounter> counters = null;
			// The counter lookup is skipped for an empty page, leaving counters null so toBook
			// falls back to record values.
			if (bookIds.size() > 0) {
				counters = new BookCounterCache().getCounters(bookIds, true);
			}
			
			for (Map<String, Object> record : records) {
				Book book = toBook(record, counters);
				if (null != book) {
					books.add(book);
				}
			}
		}
		
		return books;
	}
	
	private static Book toBook(Map<String, Object> record, 
			Map<String, BookCounter> counters) {
		Book book = null;
		
		if (null != record) {
			book = new Book();
			book.setAlbumNbr(CommonUtils.getString(record, "AlbumNbr", ""));
			book.setShareImageUrl(CommonUtils.getString(record, "ShareImageUrl", ""));
			
			User owner = new User();
			owner.setUserId(CommonUtils.getString(record, "UserNbr", ""));
			owner.setTimestamp(CommonUtils.getLong(record, "UserTick"));
			// The cached user, when present, replaces the bare owner that carries only id and
			// tick.
			User cachedUser = new UserCache().getUser(owner.getUserId());
			owner = (null == cachedUser)?owner:cachedUser;
			book.setOwner(owner);
			
			//时间毫秒
			long created = CommonUtils.getLong(record, "added") * 1000;//*1000得到(ms)
			book.setCreateTime(created);
			book.setUpdateTime(CommonUtils.getLong(record, "AlbumTick"));
			
			BookCounter counter = null;
			// Counters from BookCounterCache take precedence; otherwise the record's counts are
			// used and saved so the next lookup finds them.
			if (null != counters && counters.containsKey(book.getAlbumNbr())) {
				counter = counters.get(book.getAlbumNbr());
			} else {
				counter = new BookCounter();
				counter.setCommentCount(CommonUtils.getInt(record, "CommentCnt", 0));
				counter.setLikeCount(CommonUtils.getInt(record, "LikeCnt", 0));
				new BookCounterCache().saveCounter(book.getAlbumNbr(), counter.getLikeCount(), counter.getCommentCount());
			}
			book.setCounter(counter);
		}
		
		return book;
	}
}
