/*
 * Keeps a per-user local SQLite copy of album messages in bookmsg_mstr and pages through it for a
 * list screen. loadNewMessages and loadOlderMessages each run on a new thread that holds this
 * instance's monitor. Each reads a page through queryMessages, asks a TickSyncer for newer or
 * older rows, and posts results through the callback's Handler. The instance passes itself to the
 * TickSyncer as its SyncListener, and onSynced, onDeleted and onNextPage write or delete rows.
 * offset and hasMore are shared paging state: reloadFirstPage resets offset, and every
 * queryMessages call advances it. The static methods read and set the read flag of album
 * notifications in apn_mstr.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.apn.data.MessageStore;
import com.galnovio.wonderfie.book.object.BookItem;
import com.galnovio.wonderfie.book.object.MyBook;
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

public final class BookMsgCache extends DbAccess implements SyncListener {
	private final String category = "album";
	private TickSyncer syncStore;

	/**
	 * pageSize is the LIMIT of every page query. offset is the row offset where the next page
	 * starts.
	 */
	private int pageSize = 20;
	private int offset = 0;
	private boolean hasMore = true;

	@Override
	protected final void init() {
		// A table below 100 is created and stamped 100. Any table below 108 is then stamped 108
		// with no schema change, so a table at 105 only gets its version raised.
		int version = getVersion("bookmsg_mstr");
		// 100: table created, 108: current version
		if (version < 108) {
			AppLog.info(getClass(), "version:" + version);
			if (version < 100) {
				execSql(new StringBuffer().append("create table IF NOT EXISTS bookmsg_mstr(")
						.append("bookmsg_seq INTEGER PRIMARY KEY,")
						.append("bookmsg_nbr varchar NOT NULL default '',") // 关联相册
						.append("bookmsg_mem_seq varchar NOT NULL default '',") // 所属用户
						.append("bookmsg_type varchar NOT NULL default '',")
						.append("bookmsg_content varchar NOT NULL default '',") // 内容
						.append("bookmsg_added long NOT NULL default 0,") // 添加时间
						.append("bookmsg_userNbr varchar NOT NULL default '',") // 用户编号
						.append("bookmsg_userTick long NOT NULL default 0")
						.append(")")
						.toString());
				setVersion(100, "bookmsg_mstr");
				version = 100;
				AppLog.info(getClass(), "version:" + version);
			}
			AppLog.info(getClass(), "version:" + version);
			setVersion(108, "bookmsg_mstr");
		}
		DatabaseHelper.releaseMemory();
	}

	/**
	 * Created lazily on first use. The method is synchronized so that two loader threads cannot
	 * each build their own syncer.
	 */
	private synchronized TickSyncer getSyncStore() {
		if (this.syncStore == null) {
			this.syncStore = new TickSyncer(category, this);
		}
		return this.syncStore;
	}

	/**
	 * Runs on a new thread. It first posts the cached first page (onCacheLoaded), then syncs newer rows
	 * and posts onSyncLoaded or onSyncFailed. onFinished is always posted last, from finally. With no
	 * Handler nothing is posted, but the sync still runs.
	 */
	public final void loadNewMessages(final LoadCallback<BookItem> callback) {
		final Handler uiHandler = callback.getHandler();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Both loaders lock the same monitor, so their reads and writes of offset and
				// hasMore never interleave.
				synchronized (BookMsgCache.this) {
				try {
					// The cached page is only read when there is a Handler to post it to. Without
					// one, the thread goes straight to the sync.
					if (uiHandler != null) {
						final List<BookItem> list = reloadFirstPage();
						// A full page means more rows may follow. With 20 items hasMore is true.
						// With 13 items, or a null list, it is false. The size counts only items
						// that have a known album, so 20 rows with 2 unknown albums give 18 and
						// set hasMore false.
						if (list != null && list.size() == pageSize) {
							hasMore = true;
						} else {
							hasMore = false;
						}

						uiHandler.post(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onCacheLoaded(list);
								}
							}
						});
					}
					// The prefix carries the current user number, so it follows whichever account
					// is logged in. It is set before every sync.
					getSyncStore().setPrefix("bookmsg_mstr_" + MemberSession.getInstance().getUserNbr());
					if (getSyncStore().syncNewer("msgNewList", null)) {
						// After a successful sync the first page is read again from offset 0, so
						// the posted list includes the rows onSynced just stored.
						final List<BookItem> list = reloadFirstPage();
						if (list != null && list.size() == pageSize) {
							hasMore = true;
						} else {
							hasMore = false;
						}
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.onSyncLoaded(list);
									}
								}
							});
						}
					} else {
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.onSyncFailed();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					// The exception is only printed. The finally block still posts onFinished.
					e.printStackTrace();
				} finally {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onFinished();
								}
							}
						});
					}
				}
				}
			}
		});
		thread.start();
	}

	public final void loadOlderMessages(final LoadCallback<BookItem> callback) {
		final Handler uiHandler = callback.getHandler();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				synchronized (BookMsgCache.this) {
				try {
					// This only counts how many cached rows exist from the current offset, up to
					// pageSize, so only bookmsg_seq is selected.
					String wk = "bookmsg_mem_seq='" + MemberSession.getInstance().getUserNbr()
							+ "' order by bookmsg_seq desc limit ? offset " + offset;
					String[] wkValues = { String.valueOf(pageSize) };
					Cursor cursor = query("bookmsg_mstr", "bookmsg_seq", wk, wkValues);

					int cnt = 0;
					if (cursor != null) {
						// 取值
						cnt = cursor.getCount();
						cursor.close();
					}

					// With offset 40 and 7 cached rows left, the count 7 is below 20, so older
					// rows are fetched from the server. With a full 20 rows, the page is served
					// from the cache as onCacheLoaded and hasMore stays true.
					if (cnt < pageSize) {
						getSyncStore().setPrefix("bookmsg_mstr_" + MemberSession.getInstance().getUserNbr());
						if (getSyncStore().syncOlder("msgOldList", null)) {
							// After a server fetch, hasMore comes from the syncer's hasNext rather
							// than from the page size.
							hasMore = getSyncStore().hasNext();
							// Reads from the unchanged offset, so it picks up the rows just stored
							// and then advances offset.
							final List<BookItem> list = queryMessages();
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										if (callback != null) {
											callback.onSyncLoaded(list);
										}
									}
								});
							}
						} else {
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										if (callback != null) {
											callback.onSyncFailed();
										}
									}
								});
							}
						}
					} else {
						hasMore = true;
						final List<BookItem> list = queryMessages();
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.onCacheLoaded(list);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onFinished();
								}
							}
						});
					}
				}
				}
			}
		});
		thread.start();
	}

	/**
	 * reload首页
	 */
	public final List<BookItem> reloadFirstPage() {
		// Resetting offset makes the query start at the newest row, and queryMessages then moves
		// offset past this page.
		offset = 0;
		return queryMessages();
	}

	private List<BookItem> queryMessages() {
		new com.galnovio.wonderfie.member.social.UserCache(); // makes user_mstr, read by the join below
		// The left join keeps messages whose sender has no row in user_mstr. Their user_name,
		// user_photo and user_vip come back null.
		String table = "bookmsg_mstr as a left join user_mstr as b on a.bookmsg_userNbr=b.user_nbr";

		String fields = "a.*,b.*";
		String wk = "bookmsg_mem_seq='" + MemberSession.getInstance().getUserNbr()
				+ "' order by bookmsg_seq desc limit ? offset " + offset;
		String[] wkValues = { String.valueOf(pageSize) };
		Cursor cursor = query(table, fields, wk, wkValues);

		List<BookItem> list = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				list = new ArrayList<BookItem>();
				BookDao bookTable = new BookDao();
				do {
					BookItem item = new BookItem();
					String albumNbr = cursor.getString(cursor.getColumnIndex("bookmsg_nbr"));
					// A row whose album is not found in the local book table produces no item.
					MyBook book = bookTable.getBookByNbr(albumNbr);
					if (book != null) {
						item.setBook(book);
						int bookMsgSeq = cursor.getInt(cursor.getColumnIndex("bookmsg_seq"));
						// The message's columns are mapped onto BookItem: seq to position, content
						// to cache key, added time to last-updated, type to title.
						item.setPosition(bookMsgSeq);

						String content = cursor.getString(cursor.getColumnIndex("bookmsg_content"));
						item.setCacheKey(content);

						long addTime = cursor.getLong(cursor.getColumnIndex("bookmsg_added"));
						item.setLastUpdated(addTime);

						String msgType = cursor.getString(cursor.getColumnIndex("bookmsg_type"));
						item.setTitle(msgType);

						User user = new User();
						user.setUserId(cursor.getString(cursor.getColumnIndex("bookmsg_userNbr")));
						user.setTimestamp(cursor.getLong(cursor.getColumnIndex("bookmsg_userTick")));
						// 从user_mstr缓存
						user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
						user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
						user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));

						item.setOwner(user);

						list.add(item);
					}
				} while (cursor.moveToNext());

				// offset grows by the rows read. If 20 rows are read and 18 have a known
				// album, offset still grows by 20.
				offset += cursor.getCount();
			}
			cursor.close();
		}

		if (list != null && list.size() > 0) {
			// The owners of the page are handed to UserCache.loadUsers. Its result is not used
			// here.
			syncUsers(list);
		}

		return list;
	}

	/**
	 * Collects one owner per item, in list order, so a user who sent several messages appears
	 * several times.
	 */
	private static boolean syncUsers(List<BookItem> adapterList) {
		// An empty list returns true without touching UserCache.
		if (adapterList.size() == 0) {
			return true;
		}
		List<User> users = new ArrayList<User>();
		for (int i = 0, cnt = adapterList.size(); i < cnt; i++) {
			BookItem item = adapterList.get(i);
			User user = item.getOwner();
			users.add(user);
		}
		UserCache userTable = new UserCache();
		return userTable.loadUsers(null, users);
	}

	public final boolean isHasMore() {
		return hasMore;
	}

	@Override
	public final void onNextPage(Map<String, String> posParams) {
		delete2("bookmsg_mstr", "", null);
	}

	@Override
	public final void onDeleted(JSONArray rows) {

		// The row array [1,5,9] becomes "bookmsg_seq in (1,5,9)". A null or empty array deletes
		// nothing.
		if (rows != null && rows.length() != 0) {
			int cnt = rows.length();
			StringBuffer buff = new StringBuffer("bookmsg_seq in (");
			for (int i = 0; i < cnt; i++) {
				try {
					int msgSeq = rows.getInt(i);
					buff.append(msgSeq);
					if (i != cnt - 1) {
						buff.append(",");
					} else {
						buff.append(")");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			delete2("bookmsg_mstr", buff.toString(), null);
		}
	}

	@Override
	public final void onSynced(Map<String, String> posParams, JSONObject serverResponse) {
		// A response without Rows leaves the table unchanged.
		if (!serverResponse.has("Rows")) {
			return;
		}
		try {
			JSONArray rows = serverResponse.getJSONArray("Rows");
			if (rows != null && rows.length() != 0) {
				for (int i = 0, cnt = rows.length(); i < cnt; i++) {
					try {
						JSONObject rowData = rows.getJSONObject(i);
						ContentValues values = new ContentValues();

						// MsgSeq is the primary key, so replace2 overwrites a row with the same
						// seq instead of duplicating it. A missing MsgSeq becomes 0.
						int msgseq = CommonUtils.optInt(rowData, "MsgSeq", 0);
						values.put("bookmsg_seq", msgseq);

						// The owner column is always the logged-in user, not a value taken from
						// the server row.
						String userNbr = MemberSession.getInstance().getUserNbr();
						values.put("bookmsg_mem_seq", userNbr);

						String msgType = CommonUtils.optString(rowData, "Type", "");
						values.put("bookmsg_type", msgType);

						String albumNbr = CommonUtils.optString(rowData, "AlbumNbr", "");
						values.put("bookmsg_nbr", albumNbr);

						String content = CommonUtils.optString(rowData, "Msg", "");
						values.put("bookmsg_content", content);

						// The server's added value is scaled by 1000 before storing, so 1700
						// becomes 1700000.
						long added = CommonUtils.optLong(rowData, "added") * 1000L;
						values.put("bookmsg_added", added);

						String userNum = CommonUtils.optString(rowData, "UserNbr", "");
						values.put("bookmsg_userNbr", userNum);

						long userTick = CommonUtils.optLong(rowData, "UserTick");
						values.put("bookmsg_userTick", userTick);

						replace2("bookmsg_mstr", values);

					} catch (Exception e) {
						// A malformed row is printed and skipped, and the loop goes on with the
						// next one.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 判断是否有未读的相册消息
	 */
	public static boolean hasUnreadAlbumMessages() {
		// Only the first matching apn_mstr row is read. If its apn_isread is 1 the method returns
		// false, any other value returns true, and no row returns false.
		boolean countIsZero = true;// false表示未读消息数不为零
		MessageStore db = new MessageStore();
		String wk = "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
				+ "' and apn_type='wfAlbum'";
		Cursor cursor = db.query("apn_mstr", "apn_isread", wk, null);
		if (cursor != null) {
			// 取值
			if (cursor.moveToFirst()) {
				int isread = cursor.getInt(cursor.getColumnIndex("apn_isread"));
				if (isread == 1) {
					countIsZero = true;
				} else {
					countIsZero = false;
				}
			}
			cursor.close();
		}
		return !countIsZero;
	}

	public static void markAllRead() {
		new MessageStore();
		ContentValues values = new ContentValues();
		values.put("apn_isread", 1);
		String wk = "apn_mem_seq='" + MemberSession.getInstance().getUserNbr()
				+ "' and apn_isread=0 and apn_type='wfAlbum'";
		// Only this user's unread wfAlbum rows change, from 0 to 1.
		MessageStore.update2("apn_mstr", values, wk, null);

		DatabaseHelper.releaseMemory();
		// The change is announced with the book message broadcast action after the update.
		WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.msg", null);
	}

}
