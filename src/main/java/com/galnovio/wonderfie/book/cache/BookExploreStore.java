/*
 * Keeps a local copy of single explore books in bookexplore_mstr. fetchBookFromServer posts an
 * albumInfo request, builds a Book from its Data object and writes the same fields back into the
 * table. loadBookFromDb reads one row joined with user_mstr for owner details. init creates the
 * table and migrates it step by step to version 108.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookExploreStore extends DbAccess {
	@Override
	protected void init() {
		final String tbl = "bookexplore_mstr";
		// Each pass of the loop raises ver one step and stores it, so an interrupted upgrade
		// resumes from the last stored version.
		int ver = getVersion(tbl);
		boolean isInit = true;
		// Trace from 0: create table and set 100, add layers and tpl_seq and set 107, then set
		// 108. From 105 only the column step runs; from 107 it goes straight to 108.
		while (ver < 108) {
			AppLog.info(getClass(), "version:" + ver);
			if (isInit) {
				// The new table lacks bookexplore_layers and bookexplore_tpl_seq; the next pass
				// adds them, so a fresh install also goes through the alter step.
				if (ver < 100) {
					StringBuffer sb = new StringBuffer();
					sb.append("create table IF NOT EXISTS ");
					sb.append(tbl);
					sb.append("(");
					sb.append("bookexplore_nbr varchar PRIMARY KEY,");
					sb.append("bookexplore_name varchar NOT NULL default '',");
					sb.append("bookexplore_sharelink varchar NOT NULL default '',");
					sb.append("bookexplore_shareimageurl varchar NOT NULL default '',");
					sb.append("bookexplore_pageurls text NOT NULL default '',");
					sb.append("bookexplore_usernbr varchar NOT NULL default '',");
					sb.append("bookexplore_usertick long NOT NULL default 0,");
					sb.append("bookexplore_added long NOT NULL default 0,");
					sb.append("bookexplore_commentcnt int NOT NULL default 0,");
					sb.append("bookexplore_likecnt int NOT NULL default 0,");
					sb.append("bookexplore_tick long NOT NULL default 0");
					sb.append(")");
					String sql = sb.toString();
					execSql(sql);
					
					ver = 100;
					setVersion(ver, tbl);
				} else {
					if (ver < 107) {
						StringBuffer sb = new StringBuffer();
						sb.append("alter table ");
						sb.append(tbl);
						sb.append(" add column ");
						sb.append("bookexplore_layers varchar NOT NULL default ''");
						String sql = sb.toString();
						execSql(sql);
						
						sb = new StringBuffer();
						sb.append("alter table ");
						sb.append(tbl);
						sb.append(" add column ");
						sb.append("bookexplore_tpl_seq int NOT NULL default 0");
						sql = sb.toString();
						execSql(sql);
						
						ver = 107;
						setVersion(ver, tbl);
					}
					// Clearing isInit sends the following pass to the final step that stamps
					// version 108.
					isInit = false;
				}
				
				// Re-checks the loop condition with the updated ver instead of falling through to
				// the final step.
				continue;
			}
			
			ver = 108;
			setVersion(ver, tbl);
			break;
		}
		
		DatabaseHelper.releaseMemory();
	}
	
	public Book loadBookFromDb(String bookNbr) {
		Book book = null;
		
		// Left join keeps the book row when no matching user row exists; the user_* columns then
		// come back NULL.
		String tbls = "bookexplore_mstr as a left join user_mstr as b on a.bookexplore_usernbr=b.user_nbr";
		String cols = "a.*,b.*";
		String w = "bookexplore_nbr=?";
		Cursor c = query(tbls, cols, w, new String[]{String.valueOf(bookNbr)});
		if (null != c) {
			if (c.moveToFirst()) {
				book = new Book();
				book.setAlbumNbr(c.getString(c.getColumnIndex("bookexplore_nbr")));
				book.setTitle(c.getString(c.getColumnIndex("bookexplore_name")));
				book.setShareLink(c.getString(c.getColumnIndex("bookexplore_sharelink")));
				book.setShareImageUrl(c.getString(c.getColumnIndex("bookexplore_shareimageurl")));
				
				String pageUrls = c.getString(c.getColumnIndex("bookexplore_pageurls"));
				// An empty pageUrls skips parsing, and malformed JSON is only logged, so the book
				// is returned with no pages set.
				if (!TextUtils.isEmpty(pageUrls)) {
					try {
						JSONArray pages = new JSONArray(pageUrls);
						book.setPages(pages);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// These columns exist only after the version 107 migration in init.
				book.setLayers(c.getString(c.getColumnIndex("bookexplore_layers")));
				book.setTplSeq(c.getInt(c.getColumnIndex("bookexplore_tpl_seq")));
				
				// Stored already in milliseconds by fetchBookFromServer, so no conversion on read.
				book.setCreateTime(c.getLong(c.getColumnIndex("bookexplore_added")));
				
				User owner = new User();
				owner.setUserId(c.getString(c.getColumnIndex("bookexplore_usernbr")));
				owner.setTimestamp(c.getLong(c.getColumnIndex("bookexplore_usertick")));
				owner.setUserName(c.getString(c.getColumnIndex("user_name")));
				owner.setPhoto(c.getString(c.getColumnIndex("user_photo")));
				owner.setVip(c.getString(c.getColumnIndex("user_vip")));
				book.setOwner(owner);
				
				BookCounter counter = new BookCounter();
				counter.setCommentCount(c.getInt(c.getColumnIndex("bookexplore_commentcnt")));
				counter.setLikeCount(c.getInt(c.getColumnIndex("bookexplore_likecnt")));
				book.setCounter(counter);
				book.setUpdateTime(c.getLong(c.getColumnIndex("bookexplore_tick")));
			}			
			c.close();
		}
		
		return book;
	}

	public Book fetchBookFromServer(BaseActivity listener, String bookNbr) {
		AppLog.info(getClass(), "current:"+System.currentTimeMillis());
		Book book = null;
		
		try {
			// The request is posted synchronously, so this method must run off the UI thread; the
			// listener tracks it only while the post is in flight.
			ApiRequest request = new ApiRequest("album", "albumInfo", false);
			request.addParam("AlbumNbr", bookNbr);
			if (null != listener) {
				listener.addRequest(request);
			}
			request.post();
			if (null != listener) {
				listener.removeRequest(request);
			}
			if (!request.isFailed()) {
				String resp = request.getResponseString();
				JSONObject jsonResp = new JSONObject(resp);
				// getJSONObject throws when Data is missing, which lands in the catch and returns
				// null.
				JSONObject jsonData = jsonResp.getJSONObject("Data");
				
				final String bookNbr_ = CommonUtils.optString(jsonData, "AlbumNbr", "");
				final String title = CommonUtils.optString(jsonData, "name", "");
				final String sharelink = CommonUtils.optString(jsonData, "ShareLink", "");
				final String shareimageurl = CommonUtils.optString(jsonData, "ShareImageUrl", "");
				String pageUrls = CommonUtils.optString(jsonData, "PageUrls", "");
				final String userNbr = CommonUtils.optString(jsonData, "UserNbr", "");
				final long userTick = CommonUtils.optLong(jsonData, "UserTick");
				// The server sends seconds; times 1000 gives milliseconds, e.g. 42 becomes 42000.
				final long added = CommonUtils.optLong(jsonData, "added") * 1000;
				final int likeCnt = CommonUtils.optInt(jsonData, "LikeCnt", 0);
				final int commentCnt = CommonUtils.optInt(jsonData, "CommentCnt", 0);
				final long albumTick = CommonUtils.optLong(jsonData, "AlbumTick");
				
				String layers = CommonUtils.optString(jsonData, "layers", "");
				final int tplSeq = CommonUtils.optInt(jsonData, "TplSeq", 0);
				
				book = new Book();
				book.setAlbumNbr(bookNbr_);
				book.setTitle(title);
				book.setShareLink(sharelink);
				book.setShareImageUrl(shareimageurl);
				// A malformed PageUrls throws here after book is created, so the partly filled
				// book is returned and nothing below runs, including the table write.
				if (!TextUtils.isEmpty(pageUrls)) {
					JSONArray pages = new JSONArray(pageUrls);
					book.setPages(pages);
				}				
				book.setLayers(layers);
				book.setTplSeq(tplSeq);
				
				User owner = new User();
				owner.setTimestamp(userTick);
				owner.setUserId(userNbr);
				// A locally cached user replaces the bare owner, which otherwise carries only id
				// and tick.
				User ownerLocal = new UserCache().getUser(owner.getUserId());
				if (null != ownerLocal) {
					owner = ownerLocal;
				}
				book.setOwner(owner);
				
				book.setCreateTime(added);
				book.setUpdateTime(albumTick);
				
				BookCounter counter = new BookCounter();
				counter.setLikeCount(likeCnt);
				counter.setCommentCount(commentCnt);
				book.setCounter(counter);
				// Also stores the counts in BookCounterCache, the store AlbumBookLoader consults
				// before falling back to record counts.
				new BookCounterCache().saveCounter(bookNbr_, likeCnt, commentCnt);
				
				// Raw PageUrls is stored as the JSON text, which loadBookFromDb parses back into a
				// JSONArray.
				ContentValues values = new ContentValues();
				values.put("bookexplore_nbr", bookNbr_);
				values.put("bookexplore_name", title);
				values.put("bookexplore_sharelink", sharelink);
				values.put("bookexplore_shareimageurl", shareimageurl);
				values.put("bookexplore_pageurls", pageUrls);
				values.put("bookexplore_usernbr", userNbr);
				values.put("bookexplore_usertick", userTick);
				values.put("bookexplore_layers", layers);
				values.put("bookexplore_tpl_seq", tplSeq);
				values.put("bookexplore_added", added);
				values.put("bookexplore_likecnt", likeCnt);
				values.put("bookexplore_commentcnt", commentCnt);
				values.put("bookexplore_tick", albumTick);
				replace2("bookexplore_mstr", values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return book;
	}
}
