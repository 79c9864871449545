/*
 * Resolves album like and comment counters, preferring fresh rows from BookCounterCache and
 * falling back to an album/getCounter API request whose rows are written back to that cache.
 * fetchCounter handles one album and returns null on any failure. fetchCounters fills counters on
 * a list of books and sends to the server only the albums that are missing or stale in the cache.
 * When an activity is given, the request is registered with it while it is posted.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCounters {

	/**
	 * clearCache deletes only the plugin cache entry under this key in group wfmember. It leaves
	 * book_cnt_cache_mstr untouched.
	 */
	static String albumCountKey = "albumCount";

	public static BookCounter fetchCounter(BaseActivity activity, String albumNbr) {
		// A counter saved within the last ten minutes ends the call here without any network
		// request.
		BookCounter result = new BookCounterCache().getCounter(albumNbr, true);
		if (result != null)
			return result;

		try {
			ApiRequest request = new ApiRequest("album", "getCounter");
			if (activity != null)
				activity.addRequest(request);
			request.addParam("nbrs", albumNbr);
			request.post();

			if (activity != null)
				activity.removeRequest(request);
			if (!request.isFailed()) {
				JSONObject json = new JSONObject(request.getResponseString());
				JSONArray rows = json.getJSONArray("Rows");
				// Only the first row is used, and it is cached under the AlbumNbr the server
				// returned.
				if (rows != null && rows.length() > 0) {
					JSONObject row = rows.getJSONObject(0);
					String nbr = row.getString("AlbumNbr");
					BookCounter bc = new BookCounter();
					bc.setLikeCount(row.getInt("LikeCnt"));
					bc.setCommentCount(row.getInt("CommentCnt"));
					// Saving stamps the row with the current time, so calls within the next ten
					// minutes are served from the cache.
					new BookCounterCache().saveCounter(nbr, bc.getLikeCount(), bc.getCommentCount());
					return bc;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ignores age: any stored row is returned, however old.
	 */
	public static BookCounter getCachedCounter(String albumNbr) {
		return new BookCounterCache().getCounter(albumNbr, false);
	}

	public static void clearCache() {
		PluginCacheUtil.deletePluginCache("wfmember", albumCountKey);
	}

	/**
	 * Books are keyed by album number. Returns false on empty input, a failed
	 * request, empty Rows or an exception.
	 */
	public static boolean fetchCounters(BaseActivity activity, List<Book> books) {

		if (books == null || books.size() == 0)
			return false;

		try {
			Map<String, Book> map = new HashMap<String, Book>();
			int len = books.size();
			Book book;
			String albumNbr;

			List<String> nbrs = new ArrayList<String>();
			for (int i = 0; i < len; i++) {

				book = books.get(i);
				albumNbr = book.getAlbumNbr();
				// Books that share an album number collapse into one map entry, and the later book
				// wins.
				map.put(albumNbr, book);
				nbrs.add(albumNbr);
			}

			BookCounterCache cache = new BookCounterCache();
			// Each cached counter is assigned to its book and that album is then removed from map,
			// leaving only albums that still need the server. For books A, B and C with a fresh
			// row only for B, B gets its counter and nbrStr becomes "A,C".
			Map<String, BookCounter> counters = cache.getCounters(nbrs, true);

			for (Map.Entry<String, BookCounter> entry : counters.entrySet()) {
				albumNbr = entry.getKey();
				map.get(albumNbr).setCounter(entry.getValue());
				map.remove(albumNbr);
			}

			// Returns true with no request when every album was served from the cache.
			if (map.size() <= 0)
				return true;
			String nbrStr = CommonUtils.joinIterator(map.keySet().iterator(), ",");

			ApiRequest request = new ApiRequest("album", "getCounter");
			if (activity != null)
				activity.addRequest(request);

			request.addParam("nbrs", nbrStr);
			request.post();
			AppLog.info(BookCounters.class, nbrStr);

			if (activity != null)
				activity.removeRequest(request);

			if (!request.isFailed()) {

				JSONObject json = new JSONObject(request.getResponseString());
				JSONArray rows = json.getJSONArray("Rows");
				// Books already filled from the cache keep their counters even though false is
				// returned.
				if (rows == null || rows.length() == 0)
					return false;

				JSONObject row;
				int count = rows.length();
				for (int i = 0; i < count; i++) {
					row = rows.getJSONObject(i);
					albumNbr = row.getString("AlbumNbr");

					BookCounter counter = new BookCounter();
					counter.setLikeCount(row.getInt("LikeCnt"));
					counter.setCommentCount(row.getInt("CommentCnt"));

					// A row whose AlbumNbr was not in the request makes map.get return null. The
					// exception is caught below and the method returns false, keeping the counters
					// set for earlier rows.
					map.get(albumNbr).setCounter(counter);
					cache.saveCounter(albumNbr, counter.getLikeCount(), counter.getCommentCount());
				}
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
