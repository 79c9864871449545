/*
 * Caches other members' profile data (name, photo, vip, tick) in the user_mstr table and refreshes
 * it from the server. loadUsers checks, user by user, whether the cached tick is older than the
 * user's timestamp. It fetches all stale ids in one getUserInfo request, stores the rows, and
 * copies the cached values back into the passed objects. getUser reads a single row, while the
 * current member always comes from the session instead of the table.
 */
package com.galnovio.wonderfie.member.social;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息
 */
public final class UserCache extends DbAccess {

    final Lock lock = new ReentrantLock();

    @Override
    protected void init() {
        // Uses the same version ladder as the other caches: below 100 it creates the table and
        // moves to 100, and a later pass records 108.
        int _version = getVersion("user_mstr");
        boolean isCreate = true;

        while (_version < 108) {
            AppLog.info(getClass(), "version:" + _version);
            if (isCreate) {
                // 更新策略版本
                if (_version < 100) {
                    // 用户表 user_mstr
                    String sql = "create table IF NOT EXISTS user_mstr(" +
                            // 用户编号
                            "user_nbr varchar PRIMARY KEY," +
                            // 用户名
                            "user_name varchar NOT NULL default ''," +
                            // 用户头像
                            "user_photo varchar NOT NULL default ''," +
                            // 用户vip
                            "user_vip varchar NOT NULL default ''," +
                            // 缓存版本
                            "user_tick long NOT NULL default 0" +
                            ")";
                    execSql(sql);
                    setVersion(100, "user_mstr");
                    // On first creation the signed-in member's name and photo are seeded from the
                    // session, with an empty vip and tick 0.
                    if (MemberSession.getInstance().isLoggedIn()) {
                        saveUser(MemberSession.getInstance().getUserNbr(), MemberSession.getInstance().getMemInfoValue("name"),
                                MemberSession.getInstance().getMemInfoValue("photo"), "", 0);
                    }

                    _version = 100;
                } else {
                    isCreate = false;
                }
            } else {
                _version = 108;
                setVersion(_version, "user_mstr");
            }
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Wraps one user in a list; a null user is skipped inside loadUsers, so the call returns
     * false.
     */
    public final boolean loadUser(BaseActivity activity, User user) {
        List<User> users = new ArrayList<User>();
        users.add(user);
        return loadUsers(activity, users);
    }

    /**
     * Returns true only when a request was sent and succeeded. An empty list, a list where every
     * user is skipped or already fresh, a failed request, or any exception gives false.
     */
    public final boolean loadUsers(BaseActivity activity, List<User> users) {
        int size = users.size();
        if (size == 0) {
            return false;
        }
        boolean needLoad;
        String memNbrs = "";
        try {
            for (int i = 0; i < size; i++) {
                User user = users.get(i);
                // Null users, empty ids and the current member are never fetched.
                if (user == null || TextUtils.isEmpty(user.getUserId()) || user.getUserId().equals(MemberSession.getInstance().getUserNbr())) {
                    continue;
                }
                needLoad = true;
                Cursor cursor;
                if (user != null && (cursor = query("user_mstr", "user_tick", "user_nbr=?", new String[]{user.getUserId()})) != null) {
                    if (cursor.moveToFirst()) {
                        long cacheTick = cursor.getLong(cursor.getColumnIndex("user_tick"));
                        // A user is fetched when it has no cached row or its timestamp is newer:
                        // timestamp 6 against cached tick 5 loads, 5 against 5 does not.
                        needLoad = user.getTimestamp() > cacheTick;
                    }
                    cursor.close();
                }
                if (needLoad) {
                    memNbrs = memNbrs + user.getUserId() + ",";
                }
            }
            if (!TextUtils.isEmpty(memNbrs)) {
                // Drops the trailing comma, so "a,b," becomes "a,b".
                memNbrs = memNbrs.substring(0, memNbrs.length() - 1);
                ApiRequest http = new ApiRequest("mem", "getUserInfo", false);
                http.addParam("UserNbr", memNbrs);
                if (activity != null) {
                    // The request is registered with the activity only while it runs.
                    activity.addRequest(http);
                }
                http.execute();
                if (activity != null) {
                    activity.removeRequest(http);
                }
                if (!http.isFailed()) {
                    JSONObject json = new JSONObject(http.getResponseString());
                    JSONArray array = json.getJSONArray("Rows");
                    int arraySize = array.length();
                    for (int i = 0; i < arraySize; i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Each returned row is upserted, and missing fields become empty strings.
                        saveUser(CommonUtils.optString(object, "UserNbr", ""), CommonUtils.optString(object, "UserName", ""), CommonUtils.optString(object, "UserPhoto", ""),
                                CommonUtils.optString(object, "UserVip", ""), CommonUtils.optLong(object, "UserTick"));
                    }
                    // Every non-null user in the list, fresh ones included, is refilled from the
                    // table; users without a row keep their current values.
                    for (int i = 0; i < size; i++) {
                        User user = users.get(i);
                        Cursor cursor = user == null ? null : query("user_mstr", "*", "user_nbr=?", new String[]{user.getUserId()});
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                user.setUserId(cursor.getString(cursor.getColumnIndex("user_nbr")));
                                user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                                user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                                user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));
                                user.setTimestamp(cursor.getLong(cursor.getColumnIndex("user_tick")));
                            }
                            cursor.close();
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void saveUser(String userNbr, String userName, String userPhoto, String userVip, long userTick) {
        ContentValues values = new ContentValues();
        values.put("user_nbr", userNbr);
        values.put("user_name", userName);
        values.put("user_photo", userPhoto);
        values.put("user_vip", userVip);
        values.put("user_tick", userTick);
        replace2("user_mstr", values);
    }

    /**
     * The current member comes from User.getCurrentUser(). For anyone else the cached row is
     * returned, or null when there is none.
     */
    public User getUser(String userNbr) {
        if (MemberSession.getInstance().getUserNbr().equals(userNbr)) {
            return User.getCurrentUser();
        }
        User user = null;
        Cursor cursor = query("user_mstr", "*", "user_nbr=?", new String[]{userNbr});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new User();
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_nbr")));
                user.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                user.setPhoto(cursor.getString(cursor.getColumnIndex("user_photo")));
                user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));
                user.setTimestamp(cursor.getLong(cursor.getColumnIndex("user_tick")));
            }
            cursor.close();
        }
        return user;
    }
}
