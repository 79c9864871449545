/*
 * Keeps a local SQLite table, follower_mstr, of follower rows for one member number (userNbr),
 * pages through it for the UI, and fills it from the server through a TickSyncer that is given
 * this store as its SyncListener. refreshFollowers and loadMoreFollowers each start a new thread.
 * That thread reads a page with queryLocalPage, asks the syncer for newer or older rows, and posts
 * the results to the callback's Handler. The listener methods insert, delete or clear rows. offset
 * and hasMore are shared by these threads: offset counts the rows already handed out, and hasMore
 * tells callers whether another page may exist.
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

/**
 * 关联用户关注数据的封装类
 *
 */
public final class FollowStore extends DbAccess implements SyncListener {
    private final String syncName = "follow";
    /**
     * Rows per local page; the SQL limit and the hasMore checks both compare against this value.
     */
    private int pageSize = 30;
    /**
     * Rows already read in the current pass. queryLocalPage uses it as the SQL offset and advances
     * it by the rows it returns; resetAndList sets it back to 0.
     */
    private int offset = 0;

    /**
     * Starts true so callers may ask for more before any load has run. Each load then rewrites it
     * from the page-size check or the syncer's hasNext.
     */
    private boolean hasMore = true;
    private TickSyncer syncTask;
    private String userNbr;

    public FollowStore(String userNbr) {
        this.userNbr = userNbr;
    }

    /**
     * Builds this store's single syncer on first use, named "follow" and reporting to this store.
     * The method is synchronized so two loading threads cannot create two syncers.
     */
    private synchronized TickSyncer getSyncTask() {
        if (syncTask == null) {
            syncTask = new TickSyncer(syncName, this);
        }
        return syncTask;
    }

    /**
     * 刷新线程方法
     *
     * @param callback 回调事件
     */
    public void refreshFollowers(final LoadCallback<User> callback) {
        // callback must not be null, since getHandler is called on it at once. With a null
        // Handler, nothing is posted, but the server sync still runs.
        final Handler handler = callback.getHandler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (handler != null) {
                        // The cached first page is posted before the network call so the list can
                        // show at once. With a page size of 30, a full page of 30 rows sets
                        // hasMore, while a short page of 12 clears it.
                        final List<User> list = resetAndList();
                        if (list != null && list.size() == pageSize) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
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

                    getSyncTask().setPrefix(
                            "follower_mstr_" + userNbr);
                    boolean ret = getSyncTask().syncNewer("followerNewList", params);
                    if (!ret) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncFailed();
                                    }
                                }
                            });
                        }
                    } else {
                        // After a successful sync the page is read again from offset 0, so the
                        // callback gets the newest first page including the rows just inserted,
                        // and offset ends at that page's size.
                        final List<User> list = resetAndList();
                        if (list != null && list.size() == pageSize) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                        // When the page is short, hasMore comes from the syncer's hasNext().
                        if (hasMore == false) {
                            hasMore = getSyncTask().hasNext();
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncLoaded(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // onFinished is posted last on every path, including after an exception, so
                    // the caller always gets a closing call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * 读取更多线程方法
     *
     * @param callback 回调事件
     */
    public void loadMoreFollowers(final LoadCallback<User> callback) {
        final Handler handler = callback.getHandler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Counts the rows at the current offset without moving it, to choose between
                    // serving the cache and syncing older rows from the server.
                    int count = 0;
                    Cursor cursor = query(
                            "follower_mstr",
                            "follower_seq",
                            "follower_mem_seq=? order by follower_added desc limit ? offset " + offset,
                            new String[]{userNbr, String.valueOf(pageSize)});
                    if (cursor != null) {
                        count = cursor.getCount();
                        cursor.close();
                    }
                    AppLog.info(getClass(), "next list count:" + count);
                    // With page size 30 and offset 30: if 12 local rows remain, syncOlder fetches
                    // older rows, the page is then read, and hasMore comes from hasNext. If 30
                    // rows remain, the page comes straight from the cache and hasMore stays true.
                    if (count < pageSize) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("UserNbr", userNbr);

                        getSyncTask().setPrefix(
                                "follower_mstr_" + userNbr);
                        boolean ret = getSyncTask().syncOlder(
                                "followerOldList", params);
                        if (!ret) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncFailed();
                                        }
                                    }
                                });
                            }
                        } else {
                            hasMore = getSyncTask().hasNext();
                            // queryLocalPage advances offset by the rows it returns, so the next
                            // call continues after this page.
                            final List<User> list = queryLocalPage();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncLoaded(list);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        hasMore = true;
                        final List<User> list = queryLocalPage();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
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
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * 重置并查询,重置offset
     *
     * @return 本地user列表
     */
    public synchronized List<User> resetAndList() {
        // The reset and the read run under the same lock as queryLocalPage, so no other caller can
        // move offset between them.
        offset = 0;
        return queryLocalPage();
    }

    /**
     * 本地查询
     *
     * @return 本地user列表
     */
    private synchronized List<User> queryLocalPage() {
        // Returns null, not an empty list, when no row lies at the offset, and then leaves offset
        // unchanged.
        List<User> users = null;
        Cursor cursor = query("follower_mstr", "*",
                "follower_mem_seq=? order by follower_added desc limit ? offset "
                        + offset, new String[]{userNbr, String.valueOf(pageSize)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                users = new ArrayList<User>();
                List<User> missingUsers = new ArrayList<User>();
                do {
                    User user = new User();
                    user.setUserId(cursor.getString(cursor.getColumnIndex("follower_user_nbr")));
                    // A user found in UserCache is returned whole. Any other user is returned as a
                    // bare User carrying only the ID and is collected for the single loadUsers
                    // call after the loop.
                    User baseUser = new UserCache().getUser(user.getUserId());
                    if (baseUser != null) {
                        user = baseUser;
                    } else {
                        missingUsers.add(user);
                    }
                    users.add(user);
                } while (cursor.moveToNext());
                new UserCache().loadUsers(null, missingUsers);
                // For example, offset 30 with 12 rows read becomes 42.
                offset += users.size();
            }
            cursor.close();
        }
        return users;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    protected void init() {
        int version = getVersion("follower_mstr");

        // The schema upgrade works from the version stored for follower_mstr. Below 100, the table
        // is created and 100 is recorded. The next pass clears tag, and the pass after that
        // records 108 and stops. For example, version 0 goes to 100 and then 108, and version 104
        // goes straight to 108 with no SQL. At 108 or above the loop is skipped. releaseMemory
        // runs in every case.
        boolean tag = true;
        while (version < 108) {
            AppLog.info(this.getClass(), "version:" + version);
            if (tag) {
                if (version < 100) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("create table IF NOT EXISTS follower_mstr(");
                    sql.append("follower_seq INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sql.append("follower_mem_seq varchar NOT NULL default '',");
                    sql.append("follower_follow_seq int not null default 0,");
                    // Stored in milliseconds, because onSynced multiplies the server's "added"
                    // value by 1000. Pages are ordered on this column, newest first.
                    sql.append("follower_added long NOT NULL default 0,");
                    sql.append("follower_user_nbr varchar not null default ''");
                    sql.append(")");
                    execSql(sql.toString());
                    version = 100;
                    setVersion(100, "follower_mstr");
                    continue;
                }
                tag = false;
                continue;
            }
            setVersion(108, "follower_mstr");
            break;
        }
        DatabaseHelper.releaseMemory();
    }

    @Override
    public void onNextPage(Map<String, String> params) {
        // Clears every cached row of this member, whatever params holds.
        delete2("follower_mstr", "follower_mem_seq=?", new String[]{userNbr});
    }

    @Override
    public void onDeleted(JSONArray deleteIds) {
        // Builds a single delete of the form "follower_mem_seq=? and follower_follow_seq in
        // (?,?)", with one placeholder per ID and userNbr bound first. For example, IDs ["5","9"]
        // give the args [userNbr, "5", "9"]. A null or empty array deletes nothing.
        if (deleteIds != null && deleteIds.length() != 0) {
            int length = deleteIds.length();
            StringBuilder builder = new StringBuilder();
            List<String> args = new ArrayList<String>();
            args.add(userNbr);
            builder.append("follower_mem_seq=? and ");
            builder.append("follower_follow_seq in (");
            for (int i = 0; i < length; i++) {
                try {
                    String followSeq = deleteIds.getString(i);
                    builder.append("?");
                    args.add(followSeq);
                    if (i != length - 1) {
                        builder.append(",");
                    } else {
                        builder.append(")");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            delete2("follower_mstr", builder.toString(), args.toArray(new String[args.size()]));
        }
    }

    @Override
    public void onSynced(Map<String, String> params, JSONObject jsonObject) {
        // A response with no "Rows" key, or with an empty Rows array, changes nothing. Each row
        // becomes one insert for this member; a row that throws is skipped and the rest are still
        // inserted.
        if (!jsonObject.has("Rows")) {
            return;
        }
        try {
            JSONArray followers = jsonObject.getJSONArray("Rows");
            if (followers == null || followers.length() == 0) {
                return;
            }
            int length = followers.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject follower = followers.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("follower_mem_seq", userNbr);
                    // Missing values default to 0 for FollowSeq and "" for UserNbr. The added
                    // value is scaled from seconds, so 1500 is stored as 1500000.
                    values.put("follower_follow_seq", CommonUtils.optInt(follower, "FollowSeq", 0));
                    values.put("follower_added", CommonUtils.optLong(follower, "added") * 1000L);
                    values.put("follower_user_nbr", CommonUtils.optString(follower, "UserNbr", ""));
                    insert2("follower_mstr", values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }
}
