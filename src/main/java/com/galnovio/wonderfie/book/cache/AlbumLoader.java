/*
 * Keeps a local SQLite cache of a member's albums in table userbook_mstr and pages through it
 * newest-first, pageSize rows at a time. loadLatest and loadOlder each run on a fresh thread. They
 * read cached rows, ask a TickSyncer (built with this loader as its listener) to sync newer or
 * older data, and post results to the callback's Handler, ending with onFinished whenever a
 * Handler is present. The SyncListener methods at the bottom insert synced rows, delete rows by
 * album number and clear a member's rows. The offset and moreAvailable fields are shared by every
 * call: queryFirstPage resets offset to 0, and each query that finds rows advances it.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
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
 * 用户的作品列表
 */
public final class AlbumLoader extends DbAccess implements SyncListener {
    /**
     * Namespace handed to the TickSyncer; the per-member prefix is set separately before every
     * sync call.
     */
    private final String namespace = "album";
    /** 每页数据量 */
    private int pageSize = 20;
    /** 偏移 */
    private int offset = 0;
    /**
     * Starts true, so isMoreAvailable reports true before any load; each load overwrites it from
     * the page size or from the syncer's hasNext.
     */
    private boolean moreAvailable = true;
    /**
     * Created lazily by getSyncer and then reused, so the prefix it carries is overwritten by
     * whichever load runs next.
     */
    private TickSyncer syncer;

    public AlbumLoader() {
    }

    @Override
    protected final void init() {
        int version = getVersion("userbook_mstr");
        boolean checkTable = true;
        // Schema upgrade keyed on the stored version of userbook_mstr. Below 100 the table is
        // created and 100 stored; the next pass clears checkTable, and the pass after that stores
        // 108 and exits. So version 0 goes create, 100, 108, while a stored 108 or higher skips
        // the loop.
        while (version < 108) {
            AppLog.info(getClass(), "version:" + version);
            if (checkTable) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS userbook_mstr(");
                    sql.append("userbook_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("userbook_nbr varchar NOT NULL default '',");
                    sql.append("userbook_mem_seq varchar NOT NULL default '',");
                    sql.append("userbook_added long NOT NULL default 0,");
                    sql.append("userbook_shareimageurl varchar NOT NULL default '',");
                    sql.append("userbook_albumtick long NOT NULL default 0)");
                    execSql(sql.toString());
                    version = 100;
                    setVersion(version, "userbook_mstr");
                    continue;
                }
                // No step exists between 100 and 108, so the remaining pass only stamps the final
                // version.
                checkTable = false;
                continue;
            }
            setVersion(108, "userbook_mstr");
            break;
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Synchronized so that concurrent load threads end up sharing a single syncer instance.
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
    public final void loadLatest(final String userNbr,
                                 final LoadCallback<Book> callback) {
        // getHandler is called before any null check, so callback must not be null. A null Handler
        // skips the cached-page step and every post, but the sync still runs.
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (null != handler) {
                        // queryFirstPage resets offset to 0, so the cached page always starts from
                        // the newest row.
                        final List<Book> list = queryFirstPage(userNbr);
                        // A full page of 20 suggests more rows may follow; a cached page of 12
                        // sets this false until the sync result is known.
                        moreAvailable = (null != list && list.size() == pageSize);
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
                    // The prefix carries the member number and is reset on every call because the
                    // one syncer instance is shared by calls for any member.
                    getSyncer().setPrefix("userbook_mstr_" + userNbr);
                    boolean syncFinished = getSyncer().syncNewer("albumNewList",
                            params);

                    if (syncFinished) {
                        // Re-read from offset 0 so the list reflects the table after the sync;
                        // offset then equals this page's size.
                        final List<Book> books = queryFirstPage(userNbr);
                        moreAvailable = (null != books && books.size() == pageSize);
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
                    // Posted last on the same Handler, so it runs after the earlier onCacheLoaded
                    // and onSyncLoaded or onSyncFailed posts.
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
        }).start();
    }

    /**
     * Fetches the page after the current offset. A full page already in the table is served from
     * cache; otherwise older data is synced first. The thread and Handler rules match loadLatest,
     * and callback must not be null.
     */
    public final void loadOlder(final String userNbr,
                                final LoadCallback<Book> callback) {
        final Handler handler = callback.getHandler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Counts only the seq column at the current offset to learn how many cached
                    // rows remain, without building Book objects. With offset 20 and 35 cached
                    // rows, 15 come back, 15 < 20, so an older sync is started.
                    int nextPageSize = 0;
                    String where = "userbook_mem_seq=?"
                            + " order by userbook_added desc limit ? offset "
                            + offset;
                    String[] whereArgs = new String[]{String.valueOf(userNbr), String.valueOf(pageSize)};
                    Cursor cursor = query("userbook_mstr", "userbook_seq", where, whereArgs);
                    if (cursor != null) {
                        nextPageSize = cursor.getCount();
                        cursor.close();
                    }

                    AppLog.info(getClass(), "next list count:" + nextPageSize);
                    if (nextPageSize < pageSize) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("UserNbr", userNbr);
                        getSyncer().setPrefix("userbook_mstr_" + userNbr);
                        boolean syncFinished = getSyncer().syncOlder(
                                "albumOldList", params);
                        if (syncFinished) {
                            // After an older sync, the syncer alone decides whether more pages
                            // exist.
                            moreAvailable = getSyncer().hasNext();
                            // Reads from the current offset, which is not reset, so it returns the
                            // rows after those already shown and advances offset. It returns null
                            // when none are left.
                            final List<Book> books = queryBooks(userNbr);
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
                        final List<Book> books = queryBooks(userNbr);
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
        }).start();
    }

    /**
     * Resets paging and returns the newest page, so the next queryBooks or loadOlder continues
     * right after it.
     */
    public final synchronized List<Book> queryFirstPage(String userNbr) {
        offset = 0;
        return queryBooks(userNbr);
    }

    /**
     * Reads up to pageSize rows for the member, newest userbook_added first, starting at offset.
     * ORDER BY, LIMIT and OFFSET travel inside the where text. The member number and page size are
     * bound as arguments, and offset is concatenated as an int. Returns null, not an empty list,
     * when no row matches, and then leaves offset unchanged.
     */
    private synchronized List<Book> queryBooks(String userNbr) {
        List<Book> list = null;

        String where = "userbook_mem_seq=?"
                + " order by userbook_added desc limit ? offset " + offset;
        String[] whereArgs = new String[]{String.valueOf(userNbr), String.valueOf(pageSize)};

        Cursor cursor = query("userbook_mstr", "*", where, whereArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<Book>();
                do {
                    // userbook_added only drives the ordering and is not copied onto the Book.
                    Book book = new Book();
                    int seq = cursor.getInt(cursor
                            .getColumnIndex("userbook_seq"));
                    book.setId(seq);
                    String nbr = cursor.getString(cursor
                            .getColumnIndex("userbook_nbr"));
                    book.setAlbumNbr(nbr);
                    String image = cursor.getString(cursor
                            .getColumnIndex("userbook_shareimageurl"));
                    book.setShareImageUrl(image);
                    long tick = cursor.getLong(cursor
                            .getColumnIndex("userbook_albumtick"));
                    book.setUpdateTime(tick);

                    list.add(book);
                } while (cursor.moveToNext());
                // With offset 0 and 20 rows read, offset becomes 20, so the next call reads rows
                // 20 to 39.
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
        // Written by the load threads and read here without synchronization.
        return moreAvailable;
    }

    /**
     * Removes every cached row of the member named by the UserNbr entry in params. A missing entry
     * throws on toString.
     */
    @Override
    public final void onNextPage(Map<String, String> params) {
        delete2("userbook_mstr", "userbook_mem_seq=?",
                new String[]{params.get("UserNbr").toString()});
    }

    @Override
    public final void onDeleted(JSONArray nbrs) {
        // Builds one placeholder per number, so three numbers give userbook_nbr in (?,?,?). The
        // filter has no member condition, so a matching album number is removed for every member
        // cached in the table. A null or empty array deletes nothing.
        if (nbrs != null && nbrs.length() != 0) {
            int nbrCount = nbrs.length();
            String where = "userbook_nbr in (";
            List<String> whereArgs = new ArrayList<String>();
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

            delete2("userbook_mstr", where, whereArgs.toArray(new String[0]));
        }
    }

    @Override
    public final void onSynced(Map<String, String> params, JSONObject data) {
        // A payload without Rows is ignored.
        if (!data.has("Rows")) {
            return;
        }

        // Failures outside the per-row loop are swallowed without logging, so the caller sees no
        // error.
        try {
            JSONArray rows = data.getJSONArray("Rows");
            if (rows != null && rows.length() != 0) {
                // Every row is stored under the member number from params, not under a value taken
                // from the row.
                String userNbr = params.get("UserNbr").toString();
                int len = rows.length();
                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject item = rows.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("userbook_mem_seq", userNbr);
                        cv.put("userbook_nbr",
                                CommonUtils.optString(item, "AlbumNbr", ""));
                        cv.put("userbook_albumtick",
                                CommonUtils.optLong(item, "AlbumTick"));
                        cv.put("userbook_shareimageurl",
                                CommonUtils.optString(item, "ShareImageUrl", ""));
                        // The server's added value is multiplied by 1000 before it is stored, e.g.
                        // 1234 becomes 1234000; both load queries sort on this column.
                        cv.put("userbook_added",
                                CommonUtils.optLong(item, "added") * 1000);
                        // The schema has no unique key besides userbook_seq. A row that fails is
                        // logged and skipped while the remaining rows continue.
                        insert2("userbook_mstr", cv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
