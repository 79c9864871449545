package com.galnovio.wonderfie.book.api;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;

/** Reports an album for abuse. */
public final class AlbumAbuse {

	/** @return the error result if the request fails. */
	public static LoadResult reportAbuse(String nbr,
			String reason) {
		// Any exception while building or sending the request is logged and turned into the
		// client's error result, so this method never throws.
		try {
			
			final ApiRequest req = new ApiRequest("album", "abuse");
			req.addParam("AlbumNbr", nbr);
			req.addParam("Reason", reason);
			
			return ApiClient.send(req);

		} catch(Exception e) {
			e.printStackTrace();
		}
		return ApiClient.errorResult();
	}
}
