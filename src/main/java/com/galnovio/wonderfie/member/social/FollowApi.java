/*
 * Keeps a local copy of the logged-in member's own follow list in the myfollow_mstr table and
 * keeps it in step with the server's follow API. syncFollowList pulls the list in pages of 100. It
 * applies server deletions and additions, and saves the page, tick and a finished flag in the
 * "data" preferences under keys ending in the member's number, so an interrupted sync resumes
 * where it stopped. follow and unfollow call the server first. Only after a RetCode of 1 do they
 * change the local table, the UserCountCache counters and the local tick. Instance methods read
 * the table through DbAccess queries, while the static helpers write through replace2 and delete2.
 */
package com.galnovio.wonderfie.member.social;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FollowApi extends DbAccess {
    @Override
    protected final void init() {
        // Upgrades the table step by step until it reaches schema version 108
        int version = getVersion("myfollow_mstr");
        // update gates the creation step and is cleared once the table is at version 100, so the
        // next pass stamps 108 and leaves. Example: a stored version of 0 creates the table and
        // records 100, the next pass clears update, and the third records 108. A stored version
        // between 100 and 107 takes only the last two passes, and 108 or more skips the loop.
        boolean update = true;
        while (version < 108) {
            AppLog.info(FollowApi.this.getClass(), "version:" + version);

            if (update) {
                if (version < 100) {
                    execSql(new StringBuffer()
                            .append("create table IF NOT EXISTS myfollow_mstr(")
                            .append("myfollow_seq int PRIMARY KEY,")
                            .append("myfollow_mem_seq varchar NOT NULL default '',")
                            .append("myfollow_nbr varchar NOT NULL default '',")
                            .append("myfollow_added int NOT NULL default 0")
                            .append(")")
                            .toString());
                    // Setting the local variable as well as the stored version is what lets the
                    // loop move on instead of running the create statement again.
                    version = 100;
                    setVersion(100, "myfollow_mstr");
                    continue;
                }
                update = false;
                continue;
            }

            setVersion(108, "myfollow_mstr");
            break;
        }

        DatabaseHelper.releaseMemory();
    }

    /**
     * Writes one follow row owned by the current session member, with followSeq as the table's
     * primary key. added is stored as given; follow passes seconds since the epoch, while
     * syncFollowList passes the server's value unchanged.
     */
    private static void insertLocal(int followSeq, String userNbr, int added) {
        ContentValues fsv = new ContentValues();
        fsv.put("myfollow_seq", followSeq);
        fsv.put("myfollow_mem_seq", MemberSession.getInstance().getUserNbr());
        fsv.put("myfollow_nbr", userNbr);
        fsv.put("myfollow_added", added);
        replace2("myfollow_mstr", fsv);
    }

    /**
     * Matches on the session member as well as the seq, so a delete only ever touches rows of the
     * member currently logged in.
     */
    private static void deleteLocal(int followSeq) {
        delete2("myfollow_mstr", "myfollow_mem_seq=? and myfollow_seq=?", new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(followSeq)});
    }

    /**
     * Counts matching rows for the session member instead of fetching them; a null cursor or an
     * empty result reads as not followed.
     */
    public final boolean isFollowed(String userNbr) {
        Cursor cursor = query("myfollow_mstr", "count(*)", "myfollow_mem_seq=? and myfollow_nbr=?", new String[]{MemberSession.getInstance().getUserNbr(), userNbr});
        boolean isFollowed = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isFollowed = (cursor.getInt(0) > 0);
            }
            cursor.close();
        }
        return isFollowed;
    }

    /**
     * Returns followed user numbers ordered by myfollow_added, highest first; with no rows or a
     * null cursor the list is empty, never null.
     */
    public final ArrayList<String> getFollowList() {
        ArrayList<String> listFollow = new ArrayList<>();
        Cursor cursor = queryOrdered("myfollow_mstr", "myfollow_nbr", "myfollow_mem_seq=?", new String[]{MemberSession.getInstance().getUserNbr()}, "myfollow_added desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    listFollow.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listFollow;
    }

    /**
     * True only after syncFollowList has reached the server's last page for the current member.
     * Each new sync clears it first, so it reads false while a sync runs or after one that stopped
     * early.
     */
    public static boolean isFinished() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.getBoolean("myfollow_finish_" + MemberSession.getInstance().getUserNbr(), false);
    }

    /**
     * Returns true only when a page reports IsFinish 1 during this call. A failed request, a
     * RetCode other than 1, bad JSON or a logout returns false, but the page already saved stays
     * stored, so the next call starts from it. Example: a run that stored page 2 and then failed
     * asks next time for page 2 with the old tick, because the tick is saved only when the last
     * page arrives.
     */
    public static boolean syncFollowList() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);

        // Committed before any request, so isFinished cannot report an earlier completed sync
        // while this one is under way.
        sp.edit().putBoolean("myfollow_finish_" + MemberSession.getInstance().getUserNbr(), false).commit();

        // Both start at 0 for a member who has never synced: page is the next page to fetch, and
        // the tick is the one saved by the last complete sync.
        int page = sp.getInt("myfollow_page_" + MemberSession.getInstance().getUserNbr(), 0);
        int lastTick = sp.getInt("myfollow_tick_" + MemberSession.getInstance().getUserNbr(), 0);
        boolean synced = false;
        boolean isLast = false;
        do {
            try {
                ApiRequest ar = new ApiRequest("follow", "myFollowList", true);
                ar.addParam("_page", String.valueOf(page));
                ar.addParam("_pageSize", "100");
                ar.addParam("_lastTick", String.valueOf(lastTick));
                ar.execute();

                // A request error or logout ends this sync; the saved page lets a later call resume.
                if (!ar.isFailed() && MemberSession.getInstance().isLoggedIn()) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(ar.getResponseString());

                        if (json.getInt("RetCode") != 1) {
                            return false;
                        }

                        isLast = CommonUtils.optInt(json, "IsFinish", 0) == 1;
                        // Kept in memory and sent with the next page's request; it reaches
                        // preferences only on the last page.
                        lastTick = CommonUtils.optInt(json, "Tick", 0);
                        JSONArray deleted = CommonUtils.optJSONArray(json, "Deleted");

                        // Deletions are applied before this page's inserts, so a seq listed both
                        // in Deleted and in Data is written back by the insert that follows.
                        int len = deleted.length();

                        for (int i = 0; i < len; i++) {
                            int followSeq = deleted.getInt(i);
                            deleteLocal(followSeq);
                        }

                        JSONArray data = CommonUtils.optJSONArray(json, "Data");
                        int dataLen = data.length();

                        for (int i = 0; i < dataLen; i++) {
                            JSONObject jo = data.getJSONObject(i);
                            if (jo == null)
                                continue;

                            int followSeq = CommonUtils.optInt(jo, "FollowSeq", 0);
                            String userNbr = CommonUtils.optString(jo, "UserNbr", "");
                            int added = CommonUtils.optInt(jo, "added", 0);

                            insertLocal(followSeq, userNbr, added);
                        }

                        SharedPreferences.Editor editor = sp.edit();
                        // Example: IsFinish 0 on page 3 stores page 4 and loops. IsFinish 1
                        // commits the finish flag and tick, sets synced, and stores page 0 so the
                        // next sync begins a fresh pass.
                        if (isLast) {
                            editor.putBoolean("myfollow_finish_" + MemberSession.getInstance().getUserNbr(), true);
                            editor.putInt("myfollow_tick_" + MemberSession.getInstance().getUserNbr(), lastTick).commit();
                            synced = true;
                            page = 0;
                        } else {
                            page++;
                        }
                        // On the last page page 0 is stored; otherwise the next page
                        // is.
                        editor.putInt("myfollow_page_" + MemberSession.getInstance().getUserNbr(), page);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

        } while (!isLast && MemberSession.getInstance().isLoggedIn());

        return synced;
    }

    /**
     * activity may be null; when given, it holds the request only while execute runs. Returns true
     * only when the server answers RetCode 1 with a FollowSeq above 0; any other answer, a failed
     * request or a logout leaves local data untouched.
     */
    public static boolean follow(BaseActivity activity, String userNbr) {
        try {
            ApiRequest ar = new ApiRequest("follow", "addFollow", true);
            ar.addParam("UserNbr", userNbr);

            if (activity != null)
                activity.addRequest(ar);

            ar.execute();
            if (activity != null)
                activity.removeRequest(ar);

            if (ar.isFailed() || !MemberSession.getInstance().isLoggedIn()) {
                return false;
            }

            JSONObject json;
            try {
                json = new JSONObject(ar.getResponseString());
                if (json.getInt("RetCode") == 1) {
                    int followSeq = CommonUtils.optInt(json, "FollowSeq", 0);
                    if (followSeq > 0) {
                        // The local follow time is taken as whole seconds since the epoch from the
                        // device clock.
                        insertLocal(followSeq, userNbr, (int) (System.currentTimeMillis() / 1000));

                        // Both sides are bumped by one: the followed user's follower count and the
                        // session member's following count.
                        UserCountCache ucc = new UserCountCache();
                        ucc.addFollowerCount(userNbr, 1);
                        ucc.addFollowingCount(MemberSession.getInstance().getUserNbr(), 1);

                        markLocalTick();
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The server call needs the follow seq, which is read from the local table for this member and
     * user. With no local row it stays 0 and is sent as such.
     */
    public final boolean unfollow(BaseActivity activity, String userNbr) {
        int followSeq = 0;
        Cursor cursor = query("myfollow_mstr", "myfollow_seq", "myfollow_mem_seq=? and myfollow_nbr=?", new String[]{MemberSession.getInstance().getUserNbr(), userNbr});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                followSeq = cursor.getInt(0);
            }
            cursor.close();
        }

        try {
            ApiRequest ar = new ApiRequest("follow", "delFollow", true);
            ar.addParam("FollowSeq", String.valueOf(followSeq));

            if (activity != null)
                activity.addRequest(ar);

            ar.execute();
            if (activity != null)
                activity.removeRequest(ar);

            if (ar.isFailed() || !MemberSession.getInstance().isLoggedIn()) {
                return false;
            }

            JSONObject json;
            try {
                json = new JSONObject(ar.getResponseString());
                if (json.getInt("RetCode") == 1) {
                    // The local row and both counters are reverted only after RetCode 1; any other
                    // outcome returns false with local state unchanged.
                    deleteLocal(followSeq);

                    UserCountCache ucc = new UserCountCache();
                    ucc.addFollowerCount(userNbr, -1);
                    ucc.addFollowingCount(MemberSession.getInstance().getUserNbr(), -1);

                    markLocalTick();

                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores the change time in milliseconds in a separate "myFollow" preferences file that is not
     * keyed by member. getLocalTick reads it back, or 0 if no follow change was ever recorded.
     */
    private static void markLocalTick() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("myFollow", Context.MODE_PRIVATE);
        sp.edit().putLong("localTick", System.currentTimeMillis()).commit();
    }

    public static long getLocalTick() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("myFollow", Context.MODE_PRIVATE);
        return sp.getLong("localTick", 0);
    }
}
