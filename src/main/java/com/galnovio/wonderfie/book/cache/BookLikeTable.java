/*
 * Keeps a local SQLite copy of the signed-in member's album likes and pairs it with the server's
 * addLike and delLike requests. init creates booklike_mstr and records its version. likeAlbum
 * sends a request and may then store a row through saveLike, keyed by the LikeSeq in the response.
 * unlikeAlbum reads that stored seq back to build its request and may then delete the rows. Every
 * read and delete filters on the session's user number, so other members' rows in the same table
 * are untouched, and UserCountCache is moved by one in each direction.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.social.UserCountCache;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class BookLikeTable extends DbAccess {

	@Override
	protected final void init() {
		final String MY_TABLE = "booklike_mstr";
		int version = getVersion(MY_TABLE);
		// upgrade step by step until the table reaches version 108
		while (true) {
			boolean upgrading = true;
			while (true) {
				if (version < 108) {
					AppLog.info(getClass(), "version:"+version);
					if (upgrading) {
						// A stored version below 100 means the table does not exist yet, so a
						// fresh install goes 0, 100, 108. booklike_seq is a plain int key with no
						// autoincrement because saveLike always supplies it.
						if (version < 100) {
							execSql(new StringBuffer()
							.append("create table IF NOT EXISTS ").append(MY_TABLE).append("(")
							.append("booklike_seq int PRIMARY KEY").append(",")
							.append("booklike_albumnbr varchar NOT NULL default ''").append(",")
							.append("booklike_mem_seq varchar NOT NULL default ''").append(",")
							.append("booklike_shareimageurl varchar NOT NULL default ''").append(",")
							.append("booklike_albumtick long NOT NULL default 0").append(",")
							.append("booklike_usernbr varchar NOT NULL default ''").append(",")
							.append("booklike_usertick long NOT NULL default 0").append(",")
							.append("booklike_added long NOT NULL default 0")
							.append(")")
							.toString());

							setVersion((version = 100), MY_TABLE);
							break;
						}
						upgrading = false;
						continue;
					}
					setVersion((version = 108), MY_TABLE);
				}
				// releaseMemory runs on every exit, including when the stored version is already
				// 108 and nothing is executed.
				DatabaseHelper.releaseMemory();
				return;
			}
		}
	}

	/**
	 * Static, so it needs no instance; it deletes every row for this album and the current member,
	 * while other members' likes of the same album stay.
	 */
	public static void removeLikesForAlbum(String albumNbr){
		String whereClause = "booklike_albumnbr=? and booklike_mem_seq=?";
		delete2("booklike_mstr", whereClause, new String[]{albumNbr, MemberSession.getInstance().getUserNbr()});
	}
	/**
	 * The member column always comes from the session, not from a parameter, so a row saved after
	 * a member switch belongs to the new member. Any exception is printed and swallowed, so
	 * callers get no sign that a write failed.
	 */
	public final void saveLike(int seq, String albumNbr, String shareImageUrl, long albumTick, long albumAdded, String usernbr, long userTick) {
		// Serializes saves on this instance only, because lock is an instance field. Unlocking in
		// finally releases it even after a caught failure.
		lock.lock();
		try{
			ContentValues cv = new ContentValues();
			cv.put("booklike_seq", seq);
			cv.put("booklike_mem_seq", MemberSession.getInstance().getUserNbr());
			cv.put("booklike_albumnbr", albumNbr);
			cv.put("booklike_shareimageurl", shareImageUrl);
			cv.put("booklike_albumtick", albumTick);
			// album record added time
			if(albumAdded>0) {
				cv.put("booklike_added", albumAdded);
			}
			else {
				cv.put("booklike_added", System.currentTimeMillis());
			}
			cv.put("booklike_usernbr", usernbr);
			cv.put("booklike_usertick", userTick);
			replace2("booklike_mstr", cv);
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			lock.unlock();
		}
	}
	/**
	 * Only saveLike takes this lock; isLiked, unlikeAlbum and the static delete do not, and each
	 * BookLikeTable instance has its own lock.
	 */
	final Lock lock = new ReentrantLock();

	public final boolean isLiked(String albumNbr) {
		String whereClause = "booklike_albumnbr=? and booklike_mem_seq=?";
		// Any count above zero means liked, so duplicate rows still give true.
		int cnt = this.count2("booklike_mstr", whereClause, new String[]{albumNbr, MemberSession.getInstance().getUserNbr()});
		return (cnt>0);
	}

	public final boolean likeAlbum(BaseActivity activity, Book book) {
		try {
			ApiRequest apiRequest = new ApiRequest("album", "addLike");
			apiRequest.addParam("AlbumNbr", book.getAlbumNbr());
			// A null activity skips both addRequest and removeRequest; the send itself still runs.
			if (activity!=null) {
				activity.addRequest(apiRequest);
			}
			LoadResult result = ApiClient.send(apiRequest);
			if (activity != null) {
				activity.removeRequest(apiRequest);
			}
			if (!result.isSuccess()) {
				// The response data is cast to a JSONObject and its LikeSeq becomes the stored row
				// key; a missing key or a null owner throws and ends in the catch, giving false.
				JSONObject jb = (JSONObject) result.getData();
				int like_seq = jb.getInt("LikeSeq");
				this.saveLike(like_seq, book.getAlbumNbr(), book.getShareImageUrl(), book.getUpdateTime(), 0L, book.getOwner().getUserId(), book.getOwner().getTimestamp());
				// The member's cached like count is raised by one only after the row has been
				// saved.
				new UserCountCache().addLikeCount(MemberSession.getInstance().getUserNbr(), 1);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean unlikeAlbum(BaseActivity activity, String albumNbr) {
		try {
			// Only the first matching row's seq is used; with no cursor or no row, like_seq stays
			// 0 and "0" is sent as LikeSeq.
			Cursor cursor = this.query("booklike_mstr", "booklike_seq", "booklike_albumnbr=? and booklike_mem_seq=?", new String[]{albumNbr, MemberSession.getInstance().getUserNbr()});
			int like_seq = 0;
			if(cursor!=null){
				if(cursor.moveToFirst()){
					like_seq = cursor.getInt(cursor.getColumnIndex("booklike_seq"));
				}
				cursor.close();
			}

			ApiRequest apiRequest = new ApiRequest("album", "delLike");
			apiRequest.addParam("LikeSeq", String.valueOf(like_seq));
			if (activity!=null) {
				activity.addRequest(apiRequest);
			}
			LoadResult result = ApiClient.send(apiRequest);
			if (activity != null) {
				activity.removeRequest(apiRequest);
			}
			if (!result.isSuccess()) {
				// Deletes all rows for the album and member, not only the one whose seq was sent,
				// then lowers the cached count by one.
				removeLikesForAlbum(albumNbr);
				new UserCountCache().addLikeCount(MemberSession.getInstance().getUserNbr(), -1);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
