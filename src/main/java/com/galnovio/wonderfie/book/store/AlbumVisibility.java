/*
 * Sets whether a batch of albums may be downloaded publicly. The album numbers of the given books
 * are joined into one comma-separated list and sent in a single "setPublicByNbrs" request, and the
 * result's isSuccess check then decides whether the local table and the in-memory books get the
 * new flag.
 */
package com.galnovio.wonderfie.book.store;

import android.text.TextUtils;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;

import java.util.List;

/** Set privacy settings on albums. */
public final class AlbumVisibility {

	public static LoadResult setPublicByNbrs(List<MyBook> books,
			boolean allowPublicDownload) {
		try {
			// Comma-separated numbers of the albums.
			String magNbr = "";
			if (books != null) {
				int nbrCount = books.size();
				for (int i = 0; i < nbrCount; i++) {
					String nbr = books.get(i).getAlbumNbr();
					if (!TextUtils.isEmpty(nbr)) {
						if (!TextUtils.isEmpty(magNbr)) {
							magNbr += ",";
						}
						magNbr += nbr;
					}
				}

			}
			// With no numbers to send, no request is made, and this fresh result is the one
			// checked and returned.
			LoadResult result = new LoadResult();

			if (!TextUtils.isEmpty(magNbr)) {
				ApiRequest httpRequest = new ApiRequest("album",
						"setPublicByNbrs");
				httpRequest.addParam("nbrs", magNbr);
				httpRequest.addParam("public_yn",
						String.valueOf(allowPublicDownload ? 1 : 0));
				result = ApiClient.send(httpRequest);
			}

			if (!result.isSuccess() && books != null) {
				new BookDao().updateSharePublicAllowed(books,
						allowPublicDownload);
				int count = books.size();
				for (int i = 0; i < count; i++) {
					MyBook book = books.get(i);
					book.setAllowDownload(allowPublicDownload);
				}
			}

			return result;

		} catch(Exception e) {
			e.printStackTrace();
		}

		return ApiClient.errorResult();
	}
}
