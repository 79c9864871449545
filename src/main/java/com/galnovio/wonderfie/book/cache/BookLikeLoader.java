/*
 * Caches the albums a member has liked in table userbooklike_mstr, together with each album's
 * owner, and pages through them newest-first, pageSize rows at a time. The member number is fixed
 * per instance and is used by every query, sync and delete. loadLatest and loadOlder run on fresh
 * threads but hold the instance lock for the whole run, including the TickSyncer call, so loads on
 * one instance run one at a time. Results are posted to the callback's Handler. The SyncListener
 * methods insert synced rows, delete rows by like sequence and clear the member's rows, and
 * queryBooks also queues owners for a UserCache load.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.sync.SyncListener;
import com.galnovio.wonderfie.sync.TickSyncer;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户赞过的作品列表。
 */
public final class BookLikeLoader extends DbAccess implements SyncListener {
    /**
     * Namespace handed to the TickSyncer; the per-member prefix is set separately before every
     * sync call.
     */
    private final String namespace = "album";
    /** 每页数据量 */
    private int pageSize = 30;
    /** 偏移 */
    private int offset = 0;
    /**
     * volatile, so isMoreAvailable, which reads without the lock, sees the value last written by a
     * load thread.
     */
    private volatile boolean moreAvailable = true;
    private TickSyncer syncer;
    /**
     * Member whose likes this instance caches; it keys every query, insert and delete.
     */
    private String userNbr;

    public BookLikeLoader(String userNbr) {
        this.userNbr = userNbr;
    }

    @Override
    protected final void init() {
        int version = getVersion("userbooklike_mstr");
        boolean checkTable = true;
        // Same upgrade loop as the album table: below 100 the table is created and 100 stored,
        // then 108 is stamped, and a stored 108 or higher skips the loop. The like_seq column is
        // what onDeleted matches on; user_nbr and user_tick describe each album's owner.
        while (version < 108) {
            AppLog.info(getClass(), "version:" + version);
            if (checkTable) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS userbooklike_mstr(");
                    sql.append("userbooklike_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("userbooklike_nbr varchar NOT NULL default '',");
                    sql.append("userbooklike_mem_seq varchar NOT NULL default '',");
                    sql.append("userbooklike_like_seq int NOT NULL default 0,");
                    sql.append("userbooklike_added long NOT NULL default 0,");
                    sql.append("userbooklike_shareimageurl varchar NOT NULL default '',");
                    sql.append("userbooklike_albumtick long NOT NULL default 0,");
                    sql.append("userbooklike_user_nbr varchar not null default '',");
                    sql.append("userbooklike_user_tick long not null default 0)");
                    execSql(sql.toString());
                    version = 100;
                    setVersion(version, "userbooklike_mstr");
                    continue;
                }
                // No step exists between 100 and 108, so the remaining pass only stamps the final
                // version.
                checkTable = false;
                continue;
            }
            setVersion(108, "userbooklike_mstr");
            break;
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Synchronized on the same monitor as the load blocks, which already hold it, so the lock is
     * simply re-entered.
     */
    private synchronized TickSyncer getSyncer() {
        if (syncer == null) {
            syncer = new TickSyncer(namespace, this);
        }
        return syncer;
    }

    /**
     * 先回调本地缓存的第一页，再同步较新的数据。
     * 在子线程中执行，结果通过 callback 的 Handler 回调。
     */
    public final void loadLatest(final LoadCallback<Book> callback) {
        // getHandler is called before any null check, so callback must not be null. A null Handler
        // skips the cached page and every post, but the sync still runs.
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            public void run() {
                // The lock spans the cached read, the network sync and the re-read, so another
                // load on this instance cannot move offset or moreAvailable mid-run.
                synchronized (BookLikeLoader.this) {
                try {
                    if (null != handler) {
                        final List<Book> list = queryFirstPage();
                        // With pageSize 30, a cached page of 30 sets this true and a page of 18
                        // sets it false until the sync result is known.
                        moreAvailable = (null != list
                                && list.size() == pageSize);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCacheLoaded(list);
                                }
                            }
                        });
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("UserNbr", userNbr);
                    // The prefix carries the member number and is set before every sync because
                    // the syncer instance is reused across calls.
                    getSyncer().setPrefix("userbooklike_mstr_" + userNbr);
                    boolean syncFinished = getSyncer().syncNewer("likeNewList",
                            params);

                    if (syncFinished) {
                        // Re-read from offset 0 so the list includes rows saved by onSynced during
                        // the sync. Afterwards offset equals the size of this first page.
                        final List<Book> books = queryFirstPage();
                        moreAvailable = (null != books
                                && books.size() == pageSize);
                        if (!moreAvailable) {
                            // A short local page can still have more on the server, so the
                            // syncer's hasNext gets the final say.
                            moreAvailable = getSyncer().hasNext();
                        }
                        if (null != handler) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncLoaded(books);
                                    }
                                }
                            });
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncFailed();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only logged; the finally block still posts onFinished.
                    e.printStackTrace();
                } finally {
                    // Posted last on the same Handler, so it runs after whichever result callback
                    // was posted before it.
                    if (handler != null) {
                        handler.post(new Runnable() {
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
        }).start();
    }

    /**
     * Fetches the page after the current offset. A full cached page is served directly; otherwise
     * older likes are synced first. Holds the instance lock for the whole run, and callback must
     * not be null.
     */
    public final void loadOlder(final LoadCallback<Book> callback) {
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            public void run() {
                synchronized (BookLikeLoader.this) {
                try {
                    int nextPageSize = 0;
                    // Counts only the seq column at the current offset to learn how many cached
                    // rows remain. With offset 30 and 42 cached rows, 12 come back, 12 < 30, so an
                    // older sync is started.
                    String where = "userbooklike_mem_seq=?"
                            + " order by userbooklike_added desc limit ? offset "
                            + offset;
                    String[] whereArgs = new String[]{userNbr, String.valueOf(pageSize)};
                    Cursor cursor = query("userbooklike_mstr", "userbooklike_seq", where, whereArgs);
                    if (cursor != null) {
                        nextPageSize = cursor.getCount();
                        cursor.close();
                    }

                    AppLog.info(getClass(), "next list count:" + nextPageSize);
                    if (nextPageSize < pageSize) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("UserNbr", userNbr);
                        getSyncer().setPrefix("userbooklike_mstr_" + userNbr);
                        boolean syncFinished = getSyncer().syncOlder(
                                "likeOldList", params);
                        if (syncFinished) {
                            // After an older sync, the syncer alone decides whether more pages
                            // exist.
                            moreAvailable = getSyncer().hasNext();
                            // Reads from the current offset, which is not reset, so it returns
                            // rows after those already shown and advances offset. It returns null
                            // when none are left.
                            final List<Book> books = queryBooks();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncLoaded(books);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncFailed();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A full page is already cached, so more is assumed without asking the
                        // server.
                        moreAvailable = true;
                        final List<Book> books = queryBooks();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onCacheLoaded(books);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (handler != null) {
                        handler.post(new Runnable() {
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
        }).start();
    }

    /**
     * Resets paging and returns the newest page; being synchronized, it cannot interleave with a
     * running load on this instance.
     */
    public final synchronized List<Book> queryFirstPage() {
        offset = 0;
        return queryBooks();
    }

    /**
     * Not synchronized itself; its callers, queryFirstPage and the loadOlder block, already hold
     * the instance lock. It reads up to pageSize rows newest-first from offset, with ordering and
     * paging carried in the where text. Each Book gets an owner User, and offset advances by the
     * rows read. Returns null, leaving offset unchanged, when nothing matches.
     */
    private List<Book> queryBooks() {
        List<Book> list = null;

        String where = "userbooklike_mem_seq=?"
                + " order by userbooklike_added desc limit ? offset " + offset;
        String[] whereArgs = new String[]{userNbr, String.valueOf(pageSize)};

        Cursor cursor = query("userbooklike_mstr", "*", where, whereArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                // Owners that need fetching or refreshing are collected here and handed to
                // UserCache once, after the loop.
                ArrayList<User> loadUsers = new ArrayList<User>();
                do {
                    Book book = new Book();
                    int seq = cursor.getInt(cursor
                            .getColumnIndex("userbooklike_seq"));
                    book.setId(seq);
                    String nbr = cursor.getString(cursor
                            .getColumnIndex("userbooklike_nbr"));
                    book.setAlbumNbr(nbr);
                    String image = cursor.getString(cursor
                            .getColumnIndex("userbooklike_shareimageurl"));
                    book.setShareImageUrl(image);
                    long tick = cursor.getLong(cursor
                            .getColumnIndex("userbooklike_albumtick"));
                    book.setUpdateTime(tick);

                    User user = new User();
                    // This local userNbr shadows the field and holds the owner's number, not the
                    // member's; the query arguments were built from the field before the loop.
                    String userNbr = cursor.getString(cursor
                            .getColumnIndex("userbooklike_user_nbr"));
                    user.setUserId(userNbr);
                    long userTick = cursor.getLong(cursor
                            .getColumnIndex("userbooklike_user_tick"));
                    user.setTimestamp(userTick);
                    // A fresh UserCache is created for each row's lookup.
                    User cacheUser = new UserCache().getUser(user.getUserId());
                    if (cacheUser != null) {
                        // If the stored owner tick is 5000 and the cached timestamp is 4000, the
                        // cached user is queued for refresh. The cached user is used as the owner
                        // either way. An owner missing from the cache is queued as a bare user
                        // carrying only number and tick.
                        if (user.getTimestamp() > cacheUser.getTimestamp()) {
                            // 需要更新用户信息
                            loadUsers.add(cacheUser);
                        }
                        user = cacheUser;
                    } else {
                        loadUsers.add(user);
                    }

                    book.setOwner(user);

                    list.add(book);
                } while (cursor.moveToNext());
                UserCache userCache = new UserCache();
                // Called once per non-empty page with null as its first argument. The list is
                // empty when every cached owner is current.
                userCache.loadUsers(null, loadUsers);
                // With offset 30 and 30 rows read, offset becomes 60 for the next page.
                offset += list.size();
            }
            cursor.close();
        }

        return list;
    }

    /**
     * 是否有更多数据
     */
    public final boolean isMoreAvailable() {
        return moreAvailable;
    }

    @Override
    public final void onNextPage(Map<String, String> params) {
        // Ignores params and clears every cached row of this instance's member.
        delete2("userbooklike_mstr", "userbooklike_mem_seq=?", new String[]{userNbr});
    }

    @Override
    public final void onDeleted(JSONArray nbrs) {
        // Deletes by like sequence rather than album number, and only within this member. Two
        // numbers give userbooklike_mem_seq=? and userbooklike_like_seq in (?,?), with the member
        // number bound first. A null or empty array deletes nothing.
        if (nbrs != null && nbrs.length() != 0) {
            int nbrCount = nbrs.length();
            String where = "userbooklike_mem_seq=? and userbooklike_like_seq in (";
            List<String> whereArgs = new ArrayList<String>();
            whereArgs.add(userNbr);
            for (int i = 0; i < nbrCount; i++) {
                try {
                    whereArgs.add(nbrs.getString(i));
                    where = where + "?";
                    if (i != (nbrCount - 1)) {
                        where = where + ",";
                    } else {
                        where = where + ")";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            delete2("userbooklike_mstr", where, whereArgs.toArray(new String[0]));
        }
    }

    @Override
    public final void onSynced(Map<String, String> params, JSONObject data) {
        // A payload without Rows is ignored.
        if (!data.has("Rows")) {
            return;
        }

        // Failures outside the per-row loop are swallowed without logging.
        try {
            JSONArray rows = data.getJSONArray("Rows");
            if (rows != null && rows.length() != 0) {
                int len = rows.length();
                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject item = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // Rows are keyed by the instance's member number; params is not read here.
                        cv.put("userbooklike_mem_seq", userNbr);
                        // LikeSeq is stored so that onDeleted can later match removals against it.
                        cv.put("userbooklike_like_seq", CommonUtils.optInt(item, "LikeSeq", 0));
                        cv.put("userbooklike_nbr",
                                CommonUtils.optString(item, "AlbumNbr", ""));
                        cv.put("userbooklike_albumtick",
                                CommonUtils.optLong(item, "AlbumTick"));
                        cv.put("userbooklike_shareimageurl",
                                CommonUtils.optString(item, "ShareImageUrl", ""));
                        cv.put("userbooklike_added",
                                CommonUtils.optLong(item, "added") * 1000);
                        cv.put("userbooklike_user_nbr",
                                CommonUtils.optString(item, "UserNbr", ""));
                        // The owner tick is multiplied by 1000, as added is; queryBooks compares
                        // this stored value with the cached user's timestamp.
                        cv.put("userbooklike_user_tick",
                                CommonUtils.optLong(item, "UserTick") * 1000);
                        // The schema has no unique key besides userbooklike_seq. A row that fails
                        // is logged and skipped while the remaining rows continue.
                        insert2("userbooklike_mstr", cv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
