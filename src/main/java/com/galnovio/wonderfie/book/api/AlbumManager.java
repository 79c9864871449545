package com.galnovio.wonderfie.book.api;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.ApiUploadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.social.UserCountCache;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads, updates and fetches album data on the server.
 */
public final class AlbumManager {

	/**
	 * Holds the request in flight so cancelRequest can reach it. Each ApiRequest method clears it
	 * in its finally block, so it is null between calls.
	 */
	private ApiRequest httpRequest;

	/**
	 * Does nothing between calls, when no request is in flight.
	 */
	public final void cancelRequest() {
		final ApiRequest request = httpRequest;
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * Create an album on server.
	 * 
	 * @param magName
	 *            Name of the album.
	 * @param template JSON text holding the template sequence ("magTempSeq")
	 * @param tagWrapper layers of the album
	 * @return null if error
	 */
	public final LoadResult addAlbum(String magName, String tag, String template, String tagWrapper, boolean allowDownload,
			JSONArray imageRequests, JSONArray attachRequests) {
		try {
			httpRequest = new ApiRequest("album", "add");
			httpRequest.addParam("name", magName);
			httpRequest.addParam("tag", tag);
			httpRequest.addParam("config", "");
			// imageRequests and attachRequests must be non-null. A null array throws here, and the
			// catch below makes the method return null.
			httpRequest.addParam("img_req", imageRequests.toString());
			// public_yn is sent as "1" when download is allowed and "0" otherwise.
			httpRequest.addParam("public_yn", String.valueOf(allowDownload ? 1 : 0));
			
			//处理下Template和magTempSeq
			JSONObject json = new JSONObject(template);
			// template must be JSON text, or parsing throws and the method returns null. Only
			// "magTempSeq" is sent from it, and an empty string is sent when that key is missing.
			httpRequest.addParam("tpl_seq", CommonUtils.optString(json,"magTempSeq", ""));
			
			httpRequest.addParam("layers", tagWrapper);
			
			httpRequest.addParam("attach_req", attachRequests.toString());

			LoadResult response = ApiClient.send(httpRequest);
			return response;
		} catch(Exception gx) {
			gx.printStackTrace();
		} finally {
			// Cleared on success and on failure alike, so cancelRequest cannot reach a finished
			// request.
			httpRequest = null;
		}
		return null;
	}

	public final LoadResult uploadContent(String localFile, String magNbr) {
		return uploadFile(localFile, magNbr, "upload");
	}
	
	public final LoadResult uploadCover(String localFile, String magNbr) {
		return uploadFile(localFile, magNbr, "uploadCover");
	}

	public final LoadResult uploadAttach(String localFile, String magNbr) {
		AppLog.warn(getClass(), "file:"+localFile);
		return uploadFile(localFile, magNbr, "uploadAttach");
	}
	
	/**
	 * The local request shadows the field, so cancelRequest cannot stop an upload started here.
	 */
	private LoadResult uploadFile(String localFile, String magNbr, String method) {
		try {
			final ApiUploadRequest httpRequest = new ApiUploadRequest("album", method);
			httpRequest.addParam("nbr", magNbr);
			// The file is posted under the form field name "Upload".
			httpRequest.addFile(localFile, "Upload");
		
			LoadResult response = httpRequest.execute();
			return response;

		} catch(Exception gx) {
			gx.printStackTrace();

		} finally {
			// The shared field is not set by this method, so it is left as it is.
		}

		return null;
	}
	 
	/** @return null if error */
	public final LoadResult updateAlbum(String magName, String magNbr, boolean allowDownload) {
		
		try {
			httpRequest = new ApiRequest("album", "update");
			httpRequest.addParam("name", magName);
			httpRequest.addParam("nbr", magNbr);
			httpRequest.addParam("public_yn", String.valueOf(allowDownload ? 1 : 0));
			
			LoadResult response = ApiClient.send(httpRequest);
			return response;				
 
		} catch(Exception gx) {
			gx.printStackTrace();
		} finally {
			httpRequest = null;
		}
		return null;
	}

	/**
	 * @param magName       Name of album
	 * @param magNbr        album number
	 * @return null if error
	 */
	public final LoadResult updateAlbumDetails(String magName, String magTag, 
			String template, JSONArray pageRequests, JSONArray attachRequests,
			String magNbr, boolean allowDownload) {
		
		try {
			httpRequest = new ApiRequest("album", "update");
			httpRequest.addParam("name", magName);
			httpRequest.addParam("tag", magTag);
			httpRequest.addParam("config", "");
			
			httpRequest.addParam("layers", template);
			
			httpRequest.addParam("img_req", pageRequests.toString());
			httpRequest.addParam("attach_req", attachRequests.toString());
			
			httpRequest.addParam("nbr", magNbr);
			httpRequest.addParam("public_yn", String.valueOf(allowDownload ? 1 : 0));
			
			LoadResult response = ApiClient.send(httpRequest);
			return response;				

		} catch(Exception gx) {
			gx.printStackTrace();

		} finally {
			httpRequest = null;
		}

		return null;
	}

	/**
	 * @param magNbr
	 *            album number.
	 * @return The response text of the request.<br>
	 *         Empty String means error.
	 */
	public final String fetchStat(String magNbr) {
		// Returns an empty string both when the server reports an error and when an exception is
		// thrown.
		try {
			httpRequest = new ApiRequest("album", "stat");
			httpRequest.addParam("nbr", magNbr);

			httpRequest.execute();

			if(httpRequest.isFailed()) {
				return "";
			}

			return httpRequest.getResponseString();

		} catch(Exception gx) {
			gx.printStackTrace();
			return "";

		} finally {
			httpRequest = null;
		}
	}

	/** @return true if the upload succeeded and the book was updated. */
	public final boolean handleUploadResult(MyBook newBook, JSONObject parsedJson) {
		// Check if the operation was successful.
		if (CommonUtils.optInt(parsedJson, "stat", 0) == 1) {
			// Only a reply with "stat" equal to 1 updates the book. A missing "stat" counts as 0,
			// and the method then returns false.
			AppLog.info(getClass(), "json:"+parsedJson);
			String nbr = CommonUtils.optString(parsedJson, "nbr", "");
			String magName = CommonUtils.optString(parsedJson, "name", "");
			String magTag = CommonUtils.optString(parsedJson, "tag", "");				
			String shareLink = CommonUtils.optString(parsedJson, "ShareLink", "");
			String shareImageUrl = CommonUtils.optString(parsedJson, "ShareImageUrl", "");
			String tick = CommonUtils.optString(parsedJson, "tick", "");
			// "addedTime" is in seconds and is turned into milliseconds, e.g. 1500000000 becomes
			// 1500000000000. Zero or missing falls back to parsing the "added" text.
			long updateTime = CommonUtils.optLong(parsedJson, "addedTime") * 1000L;
			if(updateTime==0) {
				String updateTimeText = CommonUtils.optString(parsedJson, "added", "");
				if(!TextUtils.isEmpty(updateTimeText)) {
					updateTime = DeviceInfo.parseTimestamp(updateTimeText);
				}
			}

			BookDao bookDao = new BookDao();
			bookDao.updateBookDetails(newBook, nbr, shareLink, shareImageUrl, tick, magName, magTag, updateTime, true, newBook.isAllowDownload(), null);
			
			// The album count goes up only for a downloadable book that was not yet synced.
			// Marking it synced right after keeps a repeated call from counting it twice.
			if(newBook.isAllowDownload() && !newBook.isSynced()) {
				new UserCountCache().addAlbumCount(MemberSession.getInstance().getUserNbr(), 1);
			}
			newBook.setSynced(true);
	
			// Listeners are notified only after the database row is updated, so they read the new
			// details.
			BookDao.broadcastBookById(newBook.getId());


			Bundle bundle = new Bundle();
			bundle.putParcelable("book", newBook);
			WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.upload.done", bundle);

			return true;
		}
		return false;
	}

	public final void uploadCoverAsync(final MyBook book) {
		if(book==null || book.isFrontSynced()){
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				
				String nbr = book.getFrontPic();
				
				// Try the upload up to three times.
				int retry=0;
				do {
					LoadResult result = uploadCover(nbr, book.getAlbumNbr());
					if(result != null && !result.isSuccess()) {
						AppLog.info(getClass(), "uploadCover success");
						BookDao bookDao = new BookDao();
						int id = book.getId();
						ContentValues values = new ContentValues();
						values.put("book_isFrontSynced", 1);
						bookDao.update2("book_mstr", values, "book_seq="+id, null);
						return;
					}
				} while(++retry != 3);
			}
		}).start();
	}

}
