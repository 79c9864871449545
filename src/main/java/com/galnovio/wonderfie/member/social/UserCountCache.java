/*
 * Stores per-member counters (following, followers, likes, albums) and a tick in usercnt_mstr.
 * fetchUserCount loads them through the plugin cache and writes a row unless the result came from
 * cache, and getUserCount reads the row back. The add methods change one counter in an existing
 * row and do nothing when no row exists, so a fetch must have stored the member first.
 */
package com.galnovio.wonderfie.member.social;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.object.MemberStats;
import com.galnovio.wonderfie.sync.PluginCacheUtil;

import java.util.HashMap;
import java.util.Map;

public final class UserCountCache extends DbAccess {

    @Override
    protected void init() {
        // Below 100 the table is created and 100 stored; the next pass stops creating, and the one
        // after that stores 108.
        int _version = getVersion("usercnt_mstr");
        boolean isCreate = true;

        while (_version < 108) {
            AppLog.info(getClass(), "version:" + _version);
            if (isCreate) {
                // 更新策略版本
                if (_version < 100) {
                    //用户统计数据表  usercnt
                    String sql =
                            "create table IF NOT EXISTS usercnt_mstr(" +
                                    //用户ID
                                    "usercnt_mem_seq varchar PRIMARY KEY," +
                                    //关注数量
                                    "usercnt_following int NOT NULL default 0," +
                                    //粉丝数量
                                    "usercnt_follower int NOT NULL default 0," +
                                    //点赞数量
                                    "usercnt_like int NOT NULL default 0," +
                                    //相簿数量
                                    "usercnt_album int NOT NULL default 0," +
                                    //用户Tick
                                    "usercnt_tick int NOT NULL default 0" +
                                    ")";
                    execSql(sql);
                    _version = 100;
                    setVersion(_version, "usercnt_mstr");
                } else {
                    isCreate = false;
                }
            } else {
                _version = 108;
                setVersion(_version, "usercnt_mstr");
            }
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Returns null, not zeroed stats, when the member has no row.
     */
    public MemberStats getUserCount(String userId) {
        Cursor cursor = query("usercnt_mstr", "*", "usercnt_mem_seq=?", new String[]{userId});
        MemberStats stats = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stats = new MemberStats();
                stats.setAlbumCount(cursor.getInt(cursor.getColumnIndex("usercnt_album")));
                stats.setFollowerCount(cursor.getInt(cursor.getColumnIndex("usercnt_follower")));
                stats.setFollowingCount(cursor.getInt(cursor.getColumnIndex("usercnt_following")));
                stats.setLikeCount(cursor.getInt(cursor.getColumnIndex("usercnt_like")));
                stats.setTick(cursor.getInt(cursor.getColumnIndex("usercnt_tick")));
            }
            cursor.close();
        }
        return stats;
    }

    /**
     * Writes all counters and the tick at once, as one row keyed by the member id, the table's
     * primary key.
     */
    private static void saveUserCount(String userId, MemberStats stats) {
        ContentValues values = new ContentValues();
        values.put("usercnt_mem_seq", userId);
        values.put("usercnt_album", stats.getAlbumCount());
        values.put("usercnt_follower", stats.getFollowerCount());
        values.put("usercnt_following", stats.getFollowingCount());
        values.put("usercnt_like", stats.getLikeCount());
        values.put("usercnt_tick", stats.getTick());
        replace2("usercnt_mstr", values);
    }

    /**
     * Read-modify-write on the cached row: an album count of 4 with count -1 is stored as 3. With
     * no row nothing changes, and the server is not contacted.
     */
    public void addAlbumCount(String userId, int count) {
        MemberStats stats = getUserCount(userId);
        if (stats != null) {
            stats.setAlbumCount(stats.getAlbumCount() + count);
            saveUserCount(userId, stats);
        }
    }

    /**
     * Same read-modify-write as addAlbumCount, applied to likes.
     */
    public void addLikeCount(String userId, int count) {
        MemberStats stats = getUserCount(userId);
        if (stats != null) {
            stats.setLikeCount(stats.getLikeCount() + count);
            saveUserCount(userId, stats);
        }
    }

    /**
     * Same read-modify-write as addAlbumCount, applied to followers.
     */
    public void addFollowerCount(String userId, int count) {
        MemberStats stats = getUserCount(userId);
        if (stats != null) {
            stats.setFollowerCount(stats.getFollowerCount() + count);
            saveUserCount(userId, stats);
        }
    }

    /**
     * Same read-modify-write as addAlbumCount, applied to following.
     */
    public void addFollowingCount(String userId, int count) {
        MemberStats stats = getUserCount(userId);
        if (stats != null) {
            stats.setFollowingCount(stats.getFollowingCount() + count);
            saveUserCount(userId, stats);
        }
    }

    /**
     * Returns false when the plugin gives no result or an unsuccessful one, and true otherwise,
     * whether or not the table was written.
     */
    public static boolean fetchUserCount(BaseActivity context, String userId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("UserNbr", userId);
        CacheResult result = PluginCacheUtil.fetchPlugin(context, true, "memCount", "wfmember", data);
        if (result == null || !result.isSuccessful()) {
            return false;
        }

        // A useCache state skips the write and leaves the table as it is; any other successful
        // state overwrites the row with the server's counts.
        if (result.getState() != CacheResult.LoadState.useCache) {
            MemberStats stats = new MemberStats();
            stats.setAlbumCount(result.getIntValue("AlbumCnt"));
            stats.setFollowerCount(result.getIntValue("FollowerCnt"));
            stats.setFollowingCount(result.getIntValue("FollowingCnt"));
            stats.setLikeCount(result.getIntValue("LikeCnt"));
            stats.setTick(result.getIntValue("UserTick"));
            saveUserCount(userId, stats);
        }
        return true;
    }
}
