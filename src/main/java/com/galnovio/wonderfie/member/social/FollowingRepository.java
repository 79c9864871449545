/*
 * Caches the list of users that one member, fixed at construction, follows in the following_mstr
 * table, and serves it in pages of 30 ordered by following_added, highest first. refresh and
 * loadMore each run on a new thread. They read local pages through queryLocalPage, ask one shared
 * TickSyncer to fetch newer or older rows, and post results to the listener's handler. The
 * TickSyncer has this repository as its listener, and the SyncListener methods wipe, delete or
 * insert this member's rows. offset, the count of rows already handed out, and hasMore are shared
 * by both threads; resetAndList rewinds offset, and each page read advances it.
 */
package com.galnovio.wonderfie.member.social;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.object.User;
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

public final class FollowingRepository extends DbAccess implements SyncListener {
    /**
     * Owner of the cached rows: every query, delete and insert filters on or writes it as
     * following_mem_seq, and it is sent to the server as UserNbr.
     */
    private String userNbr;
    /**
     * Passed to TickSyncer on creation; the per-member prefix is set separately before each sync
     * call.
     */
    private final String syncKey = "follow";
    private TickSyncer syncTask;
    /**
     * Rows per local page. A page of exactly this size is taken as a sign that more rows may
     * follow.
     */
    private int pageSize = 30;
    /**
     * Rows already returned since the last resetAndList; it becomes the OFFSET of the next local
     * query.
     */
    private int offset = 0;
    /**
     * Starts true; refresh and loadMore reset it from page sizes and from TickSyncer.hasNext.
     */
    private boolean hasMore = true;

    public FollowingRepository(String userNbr) {
        this.userNbr = userNbr;
    }

    @Override
    protected final void init() {
        // Upgrades the table step by step until it reaches schema version 108
        int version = getVersion("following_mstr");
        boolean update = true;
        while (version < 108) {
            AppLog.info(FollowingRepository.this.getClass(), "version:" + version);

            if (update) {
                if (version < 100) {
                    // following_seq is assigned by SQLite, so rows inserted by onSynced never
                    // clash on the key; following_follow_seq holds the server's seq that onDeleted
                    // matches.
                    execSql(new StringBuffer()
                            .append("create table IF NOT EXISTS following_mstr(")
                            .append("following_seq INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("following_mem_seq varchar NOT NULL default '',")
                            .append("following_follow_seq int not null default 0,")
                            .append("following_added long NOT NULL default 0,")
                            .append("following_user_nbr varchar not null default ''")
                            .append(")")
                            .toString());
                    version = 100;
                    setVersion(100, "following_mstr");
                    continue;
                }
                update = false;
                continue;
            }

            setVersion(108, "following_mstr");
            break;
        }

        DatabaseHelper.releaseMemory();
    }

    /**
     * Synchronized so the refresh and loadMore threads create and then share a single TickSyncer.
     */
    private synchronized TickSyncer getSyncTask() {
        if (syncTask == null) {
            this.syncTask = new TickSyncer(syncKey, this);
        }

        return syncTask;
    }

    /**
     * Runs on a new thread. It posts the cached first page (onCacheLoaded), then syncs newer rows
     * and posts onSyncLoaded or onSyncFailed. onFinished is always posted last, even after an
     * exception. listener must be non-null because getHandler is read before the thread starts.
     * With a null handler nothing is posted, but the sync still runs.
     */
    public final void refresh(final LoadCallback<User> listener) {
        final Handler mainHandler = listener.getHandler();
        new Thread(new Runnable() {
            public final void run() {
                try {
                    if (mainHandler != null) {
                        // The cached first page is posted before any network call. A page of
                        // exactly 30 sets hasMore; a shorter page or null clears it.
                        final List list = FollowingRepository.this.resetAndList();
                        if (list != null && list.size() == FollowingRepository.this.pageSize) {
                            FollowingRepository.this.hasMore = true;
                        } else {
                            FollowingRepository.this.hasMore = false;
                        }
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onCacheLoaded(list);
                                }
                            }
                        });
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("UserNbr", FollowingRepository.this.userNbr);
                    // The same prefix is set in loadMore before syncOlder, so both directions use
                    // this member's sync position.
                    FollowingRepository.this.getSyncTask().setPrefix("following_mstr_" + FollowingRepository.this.userNbr);
                    // After a successful syncNewer the first page is read again from offset 0 and
                    // reported through onSyncLoaded. A false result posts onSyncFailed and leaves
                    // offset where the cached read put it.
                    if (FollowingRepository.this.getSyncTask().syncNewer("followingNewList", map)) {
                        final List list = FollowingRepository.this.resetAndList();
                        if (list != null && list.size() == FollowingRepository.this.pageSize) {
                            FollowingRepository.this.hasMore = true;
                        } else {
                            FollowingRepository.this.hasMore = false;
                        }
                        // A short first page does not end paging on its own: hasMore then comes
                        // from TickSyncer.hasNext, so older rows still on the server can be
                        // reached through loadMore. Example: 12 local rows with hasNext true
                        // leaves hasMore true.
                        if (!FollowingRepository.this.hasMore) {
                            FollowingRepository.this.hasMore = FollowingRepository.this.getSyncTask().hasNext();
                        }
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public final void run() {
                                    if (listener != null) {
                                        listener.onSyncLoaded(list);
                                    }
                                }
                            });
                        }
                    } else if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onSyncFailed();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                    }

                }
            }
        }).start();
    }

    /**
     * Counts the local rows past offset without advancing it. With fewer than a full page, it
     * first fetches older rows from the server, then reads the page. onFinished is always posted
     * last, as in refresh.
     */
    public final void loadMore(final LoadCallback<User> listener) {
        final Handler mainHandler = listener.getHandler();
        (new Thread(new Runnable() {
            public final void run() {
                try {
                    int nextCount = 0;
                    // Counts up to pageSize rows from the current offset without reading them.
                    // offset is concatenated into the SQL, while the member and the limit are
                    // bound. Example: offset 30 with 45 local rows gives 15, short of 30, so
                    // syncOlder runs first.
                    Cursor cursor = FollowingRepository.this.query("following_mstr", "following_seq", "following_mem_seq=? order by following_added desc limit ? offset " + FollowingRepository.this.offset, new String[]{FollowingRepository.this.userNbr, String.valueOf(FollowingRepository.this.pageSize)});
                    if (cursor != null) {
                        nextCount = cursor.getCount();
                        cursor.close();
                    }
                    AppLog.info(getClass(), "next list count:" + nextCount);
                    if (nextCount < FollowingRepository.this.pageSize) {
                        Map<String, String> map = new HashMap<>();
                        map.put("UserNbr", FollowingRepository.this.userNbr);
                        FollowingRepository.this.getSyncTask().setPrefix("following_mstr_" + FollowingRepository.this.userNbr);
                        if (!FollowingRepository.this.getSyncTask().syncOlder("followingOldList", map)) {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public final void run() {
                                        if (listener != null) {
                                            listener.onSyncFailed();
                                        }
                                    }
                                });
                            }
                        } else {
                            // After a successful syncOlder, hasMore follows TickSyncer.hasNext and
                            // the page from the current offset is read and posted as onSyncLoaded.
                            FollowingRepository.this.hasMore = FollowingRepository.this.getSyncTask().hasNext();
                            final List list = FollowingRepository.this.queryLocalPage();
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public final void run() {
                                        if (listener != null) {
                                            listener.onSyncLoaded(list);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A full local page is served from the table with no network call, and
                        // hasMore stays true because at least pageSize rows remained.
                        FollowingRepository.this.hasMore = true;
                        final List list = FollowingRepository.this.queryLocalPage();
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                public final void run() {
                                    if (listener != null) {
                                        listener.onCacheLoaded(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onFinished();
                                }
                            }
                        });
                    }

                }
            }
        })).start();
    }

    /**
     * Rewinds to the first page. The read then advances offset by the rows it returns, so a
     * following loadMore continues after them.
     */
    public final synchronized List<User> resetAndList() {
        offset = 0;
        return queryLocalPage();
    }

    /**
     * Returns null, not an empty list, when no row lies past offset, and refresh treats null like
     * a short page. Each row is swapped for its UserCache entry when one exists. A miss keeps a
     * User that holds only the user number, and all misses go to one loadUsers call after the
     * loop. Example: offset 30 with 12 rows returned leaves offset at 42.
     */
    private synchronized List<User> queryLocalPage() {
        Cursor cursor = query("following_mstr", "*", "following_mem_seq=? order by following_added desc limit ? offset " + offset, new String[]{userNbr, String.valueOf(pageSize)});
        List<User> listUsers = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                listUsers = new ArrayList<>();
                ArrayList<User> missUsers = new ArrayList<>();

                do {
                    User user = new User();
                    user.setUserId(cursor.getString(cursor.getColumnIndex("following_user_nbr")));
                    UserCache userCache = new UserCache();
                    User cacheUser = userCache.getUser(user.getUserId());
                    if (cacheUser != null) {
                        user = cacheUser;
                    } else {
                        missUsers.add(user);
                    }

                    listUsers.add(user);
                } while (cursor.moveToNext());

                UserCache missCache = new UserCache();
                missCache.loadUsers(null, missUsers);
                offset += listUsers.size();
            }

            cursor.close();
        }

        return listUsers;
    }

    public final boolean hasMore() {
        return hasMore;
    }

    /**
     * Wipes every cached row of this member; the map argument is not used.
     */
    @Override
    public final void onNextPage(Map<String, String> map) {
        delete2("following_mstr", "following_mem_seq=?", new String[]{userNbr});
    }

    /**
     * Deletes this member's rows whose following_follow_seq appears in deleted, with one bound
     * placeholder per entry. Example: [5, 9] builds "following_mem_seq=? and following_follow_seq
     * in (?,?)" with args userNbr, "5", "9". A null or empty array returns before any SQL.
     */
    @Override
    public final void onDeleted(JSONArray deleted) {
        if (deleted == null || deleted.length() == 0) {
            return;
        }

        int length = deleted.length();

        String sql = "following_mem_seq=? and following_follow_seq in (";
        List<String> args = new ArrayList<>();
        args.add(userNbr);

        for (int i = 0; i < length; i++) {
            try {
                String followSeq = deleted.getString(i);
                sql = sql + "?";
                args.add(followSeq);
                if (i != length - 1) {
                    sql = sql + ",";
                } else {
                    sql = sql + ")";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        delete2("following_mstr", sql, args.toArray(new String[0]));
    }

    /**
     * Inserts one row per entry of data's Rows array for this member and multiplies added by 1000
     * before storing, so 1500 is stored as 1500000. A row that throws is printed and skipped while
     * the rest are still inserted. A missing or empty Rows, or an error reading it, inserts
     * nothing.
     */
    @Override
    public final void onSynced(Map<String, String> syncKey, JSONObject data) {
        if (!data.has("Rows")) {
            return;
        }
        try {
            JSONArray rows = data.getJSONArray("Rows");
            if (rows == null || rows.length() == 0) {
                return;
            }

            int length = rows.length();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = rows.getJSONObject(i);

                    ContentValues fsv = new ContentValues();
                    fsv.put("following_mem_seq", userNbr);
                    fsv.put("following_follow_seq", CommonUtils.optInt(jsonObject, "FollowSeq", 0));
                    fsv.put("following_added", CommonUtils.optLong(jsonObject, "added") * 1000L);
                    fsv.put("following_user_nbr", CommonUtils.optString(jsonObject, "UserNbr", ""));
                    insert2("following_mstr", fsv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        } catch (Exception e) {
            // ignored
        }
    }
}
