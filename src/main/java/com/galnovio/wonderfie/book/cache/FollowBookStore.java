/*
 * Caches the current member's followed-book list in bookfollow_mstr and pages through it for the
 * UI. TickSyncer pulls newer rows from the server and calls back into onSynced to insert them,
 * onDeleted to drop removed books and onNextPage to wipe the member's rows. refreshFollowed and
 * loadMoreFollowed run on their own threads and post results to the callback's Handler in a fixed
 * order: cached data, sync result, then onFinished. Both read through queryFollowedBooks, which
 * moves the shared offset forward. Every query is filtered by the member number captured when the
 * store is built.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.sync.SyncListener;
import com.galnovio.wonderfie.sync.TickSyncer;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-member follow list in bookfollow_mstr. TickSyncer calls back into onSynced,
 * onDeleted and onNextPage.
 */
public final class FollowBookStore extends DbAccess implements SyncListener {
	/**
	 * Key passed to TickSyncer; the constructor adds a per-member prefix.
	 */
	private final String cacheKey = "follow";
	private TickSyncer followCache;
	private int pageSize = 30;
	/**
	 * Row offset for the next page; getFollowedBooks resets it to 0 and queryFollowedBooks
	 * advances it by the rows returned.
	 */
	private int offset;
	/**
	 * Captured once at construction, so a store created before a member change keeps reading the
	 * old member's rows.
	 */
	private String memberSeq;
	private boolean moreAvailable = true;
	
	public FollowBookStore() {
		super();
		// Read before the prefix is set, since the prefix embeds it.
		memberSeq = MemberSession.getInstance().getUserNbr();
		//分开缓存
		getFollowCache().setPrefix("bookfollow_mstr_"+memberSeq);
	}
	
	@Override
	protected void init() {
		final String tbl = "bookfollow_mstr";
		int ver = getVersion(tbl);
		boolean isInit = true;
		// Trace: 0 creates the table and sets 100, then the next pass clears isInit and the one
		// after stamps 108.
		while (ver < 108) {
			AppLog.info(getClass(), "version:" + ver);
			if (isInit) {
				if (ver < 100) {
					StringBuffer sb = new StringBuffer();
					sb.append("create table IF NOT EXISTS ");
					sb.append(tbl);
					sb.append("(");
					sb.append("bookfollow_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
					sb.append("bookfollow_nbr varchar NOT NULL default '',");
					sb.append("bookfollow_mem_seq varchar NOT NULL default '',");
					sb.append("bookfollow_added long NOT NULL default 0,");
					sb.append("bookfollow_shareimageurl varchar NOT NULL default '',");
					sb.append("bookfollow_albumtick long NOT NULL default 0,");
					sb.append("bookfollow_user_nbr varchar not null default ''");
					sb.append(")");
					String sql = sb.toString();
					execSql(sql);
					
					ver = 100;
					setVersion(ver, tbl);
				} else {
					isInit = false;
				}
				continue;
			}
			
			ver = 108;
			setVersion(ver, tbl);
			break;
		}
		
		DatabaseHelper.releaseMemory();
	}
	
	/**
	 * Built lazily under the object lock so both the constructor and the worker threads share one
	 * syncer.
	 */
	private synchronized TickSyncer getFollowCache() {
		if (null == followCache) {
			followCache = new TickSyncer(cacheKey, this);
		}
		return followCache;
	}
	
	/**刷新用户关注列表，先返回缓存数据*/
	public void refreshFollowed(final LoadCallback<Book> callback) {
		// callback is dereferenced here, so it must not be null even though later runnables check
		// it.
		final Handler handler = callback.getHandler();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//1.load data first
					if (null != handler) {
						// getFollowedBooks resets offset, so this shows the first page and leaves
						// offset after it.
						final List<Book> follows = getFollowedBooks();
						// Exactly pageSize rows, e.g. 30 of 30, suggests more; fewer or null (no
						// rows) means the local list ended.
						if (null != follows && follows.size() == pageSize) {
							moreAvailable = true;
						} else {
							moreAvailable = false;
						}						
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (null != callback) {
									callback.onCacheLoaded(follows);
								}
							}
						});
					}
					//2.sync newer from server
					boolean newerFound = getFollowCache().syncNewer("albumNewList", null);
					if (!newerFound) {
						//数据到头
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != callback) {
										callback.onSyncFailed();
									}
								}
							});
						}
					} else {
						//newer first
						final List<Book> follows = getFollowedBooks();
						if (null != follows && follows.size() == pageSize) {
							moreAvailable = true;
						} else {
							moreAvailable = false;
						}
						
						// With a short local page, the syncer can still report further server
						// pages.
						if (!moreAvailable) {
							moreAvailable = getFollowCache().hasNext();
						}
						
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != callback) {
										callback.onSyncLoaded(follows);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted last on every path, including after an exception, so the UI can end
					// its loading state.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (null != callback) {
									callback.onFinished();
								}
							}
						});
					}
				}
			}
		});
		th.start();
	}
	
	/**滚动到页尾时加载更多关注中的数据*/
	public void loadMoreFollowed(final LoadCallback<Book> callback) {
		final Handler handler = callback.getHandler();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Probes the next page first. A full page of pageSize rows goes to onCacheLoaded;
					// with fewer left, onSyncLoaded gets the remaining rows.
					String where = "bookfollow_mem_seq=? order by bookfollow_added "
							+ "desc limit ? offset "+offset;
					String[] args = new String[]{memberSeq, String.valueOf(pageSize)};
					Cursor c = query("bookfollow_mstr", "bookfollow_seq", where, args);
					int count = 0;
					if (null != c) {
						count = c.getCount();
						c.close();
					}
					AppLog.info(getClass(), "next list count:"+count);
					// Example with pageSize 30 and offset 30: 12 rows left gives count 12, so
					// moreAvailable clears and those 12 are returned, moving offset to 42.
					if (count < pageSize) {
						moreAvailable = false;
						// With no rows left the query is skipped and an empty list is posted
						// instead of null.
						final List<Book> follows = count > 0 ? queryFollowedBooks() : new ArrayList<Book>();
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != callback) {
										callback.onSyncLoaded(follows);
									}
								}
							});
						}
					} else {
						moreAvailable = true;
						final List<Book> follows = queryFollowedBooks();
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (null != callback) {
										callback.onCacheLoaded(follows);
									}
								}
							});
						}
					}					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (null != callback) {
									callback.onFinished();
								}
							}
						});
					}
				}
			}
		});
		th.start();
	}
	
	public synchronized List<Book> getFollowedBooks() {
		offset = 0;
		return queryFollowedBooks();
	}
	
	private synchronized List<Book> queryFollowedBooks() {
		// Stays null when the member has no rows at this offset; callers check for null.
		List<Book> books = null;
		
		String where = "bookfollow_mem_seq=? order by bookfollow_added desc limit ? offset "+offset;
		String[] args = new String[]{memberSeq, String.valueOf(pageSize)};
		
		Cursor c = query("bookfollow_mstr", "*", where, args);
		if (null != c) {
			if (c.moveToFirst()) {
				books = new ArrayList<Book>();
				List<User> unknownUsers = new ArrayList<User>();
				do {
					Book book = new Book();
					book.setId(c.getInt(c.getColumnIndex("bookfollow_seq")));					
					book.setAlbumNbr(c.getString(c.getColumnIndex("bookfollow_nbr")));
					book.setShareImageUrl(c.getString(c.getColumnIndex("bookfollow_shareimageurl")));
					book.setUpdateTime(c.getLong(c.getColumnIndex("bookfollow_albumtick")));
					
					User owner = new User();
					owner.setUserId(c.getString(c.getColumnIndex("bookfollow_user_nbr")));
					User cachedUser = new UserCache().getUser(owner.getUserId());
					if (null != cachedUser) {
						owner = cachedUser;
					} else {
						// Owners missing from UserCache are collected so one loadUsers call can
						// fetch them after the loop.
						unknownUsers.add(owner);
					}
					book.setOwner(owner);
					books.add(book);
				} while (c.moveToNext());
				//load unknown users
				new UserCache().loadUsers(null, unknownUsers);
				// Moves offset past the rows just read, so the next call returns the following
				// page.
				offset += books.size();
			}			
			c.close();
		}
		
		return books;
	}
	
	public boolean hasMore() {
		return moreAvailable;
	}
	
	@Override
	public void onNextPage(Map<String, String> params) {
		// Ignores params and removes every row of this member; resetFollowCache calls it with
		// null.
		delete2("bookfollow_mstr", "bookfollow_mem_seq=?",
				new String[]{memberSeq});
	}
	
	/**@param bookNbrs book numbers as a jsonarray*/
	@Override
	public void onDeleted(JSONArray bookNbrs) {
		if (null != bookNbrs && bookNbrs.length() != 0) {
			int size = bookNbrs.length();
			// Builds one placeholder per number, e.g. three numbers give "in (?,?,?)" with args
			// memberSeq, n1, n2, n3.
			StringBuffer sb = new StringBuffer();
			sb.append("bookfollow_mem_seq=? and bookfollow_nbr in (");
			List<String> args = new ArrayList<String>();
			args.add(memberSeq);
			for (int i=0; i<size; ++i) {
				try {
					String bookNbr = bookNbrs.getString(i);
					sb.append("?");
					args.add(bookNbr);
					if (i != size-1) {
						sb.append(",");
					} else {
						sb.append(")");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			delete2("bookfollow_mstr", sb.toString(), args.toArray(new String[args.size()]));
		}
	}
	
	@Override
	public void onSynced(Map<String, String> params, JSONObject result) {
		// A result without Rows changes nothing.
		if (!result.has("Rows")) {
			return;
		}
		
		try {
			JSONArray rows = result.getJSONArray("Rows");
			if (null != rows && rows.length() != 0) {
				int size = rows.length();
				for (int i=0; i<size; ++i) {
					try {
						JSONObject row = rows.getJSONObject(i);
						
						ContentValues values = new ContentValues();
						values.put("bookfollow_mem_seq", memberSeq);
						values.put("bookfollow_nbr", CommonUtils.optString(row, "AlbumNbr", ""));
						values.put("bookfollow_albumtick", CommonUtils.optLong(row, "AlbumTick"));
						values.put("bookfollow_shareimageurl", CommonUtils.optString(row, "ShareImageUrl", ""));						
						// Seconds from the server become milliseconds, e.g. 42 becomes 42000,
						// matching the sort by bookfollow_added.
						values.put("bookfollow_added", CommonUtils.optLong(row, "added") * 1000);
						values.put("bookfollow_user_nbr", CommonUtils.optString(row, "UserNbr", ""));
						// bookfollow_nbr has no unique constraint, so every row is inserted as a
						// new record with its own bookfollow_seq.
						insert2("bookfollow_mstr", values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	public void resetFollowCache() {
		// Drops the member's rows, then clears the syncer's ticks so local data and sync state
		// start over together.
		onNextPage(null);
		getFollowCache().clearTicks();
	}
}
