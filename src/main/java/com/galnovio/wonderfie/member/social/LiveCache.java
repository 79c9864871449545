/*
 * Keeps a local SQLite copy of the signed-in member's live-stream records and syncs it with the
 * server. The table comes from init's version ladder, and getLives reads the current member's
 * rows, newest first. syncLives pulls pages of changes since a saved tick and applies deletions
 * and upserts. It keeps its page, tick and finish flag in the "data" preferences, keyed by member
 * number. addLive and deleteLives run their network calls on AsyncTasks and report through
 * callbacks; a successful add re-runs syncLives, and a successful delete removes the rows locally.
 */
package com.galnovio.wonderfie.member.social;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.DatabaseHelper;
import com.galnovio.wonderfie.database.DbAccess;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.live.LiveRecord;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveCache extends DbAccess {

    @Override
    protected void init() {
        // Walks the stored schema version up to 108 step by step. Below 100 the table is created
        // and 100 is stored; the next pass turns create off, and the pass after that stores 108.
        // From 0 this takes three passes (0 → 100 → 100 with create off → 108). From any value
        // 100–107 it takes two passes and makes no schema change.
        int version = getVersion("mylive_mstr");
        boolean create = true;

        while (version < 108) {
            AppLog.info(getClass(), "version:" + version);
            if (create) {
                // 更新策略版本
                if (version < 100) {
                    //直播表  mylive
                    String sql = "create table IF NOT EXISTS mylive_mstr(" +
                            //记录ID
                            "mylive_seq int PRIMARY KEY," +
                            //用户编号
                            "mylive_mem_seq varchar NOT NULL default ''," +
                            //标题
                            "mylive_name varchar NOT NULL default ''," +
                            //画面url
                            "mylive_image varchar NOT NULL default ''," +
                            //时长
                            "mylive_duration int NOT NULL default 0," +
                            //播放直播地址
                            "mylive_live_url varchar NOT NULL default ''," +
                            //直播平台类型
                            "mylive_type int NOT NULL default 0," +
                            //创建时间
                            "mylive_added varchar NOT NULL default 0" +
                            ")";
                    execSql(sql);
                    version = 100;
                    setVersion(version, "mylive_mstr");
                } else {
                    create = false;
                }
            } else {
                version = 108;
                setVersion(version, "mylive_mstr");
            }
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Removes one cached record only when both the current member number and the id match, so rows
     * stored under another member number stay.
     */
    private static void deleteLive(int recordId) {
        delete2("mylive_mstr", "mylive_mem_seq=? and mylive_seq=?", new String[]{MemberSession.getInstance().getUserNbr(), String.valueOf(recordId)});
    }

    /**
     * Builds one LiveRecord per row of the current member, ordered by added date descending, with
     * the record id breaking ties. The list is empty, not null, when the query gives no cursor or
     * no rows.
     */
    public ArrayList<LiveRecord> getLives() {
        ArrayList<LiveRecord> lives = new ArrayList<LiveRecord>();
        Cursor cursor = queryOrdered("mylive_mstr",
                "*",
                "mylive_mem_seq=?", new String[]{MemberSession.getInstance().getUserNbr()},
                "mylive_added desc,mylive_seq desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    LiveRecord live = new LiveRecord();
                    live.setRecordId(cursor.getInt(cursor.getColumnIndex("mylive_seq")));
                    live.setTitle(cursor.getString(cursor.getColumnIndex("mylive_name")));
                    live.setImageUrl(cursor.getString(cursor.getColumnIndex("mylive_image")));
                    live.setPlayUrl(cursor.getString(cursor.getColumnIndex("mylive_live_url")));
                    live.setCreatedAt(cursor.getString(cursor.getColumnIndex("mylive_added")));
                    live.setDuration(cursor.getLong(cursor.getColumnIndex("mylive_duration")));
                    live.setPlatform(cursor.getInt(cursor.getColumnIndex("mylive_type")));
                    lives.add(live);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return lives;
    }

    /**
     * Returns 1 if any row was deleted or written, and 0 if the server reported the last page with
     * no change in the whole run. It returns -1 otherwise, including an early exit before any
     * change; an early exit after changes still returns 1. The finish flag is cleared first and
     * set again only when a final page is processed, so mylive_finish_ tells an interrupted run
     * from a finished one.
     */
    public static int syncLives() {
        SharedPreferences sp = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        sp.edit().putBoolean("mylive_finish_" + MemberSession.getInstance().getUserNbr(), false).apply();
        // A run resumes where an earlier one stopped. The page is saved after every page, but the
        // tick is saved only on the final page, so a resumed run asks for later pages with the
        // tick of the last finished sync.
        int page = sp.getInt("mylive_page_" + MemberSession.getInstance().getUserNbr(), 0);
        int tick = sp.getInt("mylive_tick_" + MemberSession.getInstance().getUserNbr(), 0);
        int result = -1;
        int isFinished = 0;
        do {
            try {
                ApiRequest http = new ApiRequest("live", "myLiveList", true);
                http.addParam("_page", String.valueOf(page));
                // Each request asks for up to 100 records changed since the tick.
                http.addParam("_pageSize", String.valueOf(100));
                http.addParam("_lastTick", String.valueOf(tick));
                http.execute();

                // A failed request or a logged-out member ends the sync and keeps progress saved
                // by earlier pages.
                if (http.isFailed() || !MemberSession.getInstance().isLoggedIn()) {
                    return result;
                }

                try {
                    JSONObject json = new JSONObject(http.getResponseString());
                    // Any RetCode other than 1 ends the sync the same way a failed request does. A
                    // missing RetCode throws JSONException, which also returns the current result.
                    if (json.getInt("RetCode") == 1) {
                        isFinished = CommonUtils.optInt(json, "IsFinish", 0);
                        // The tick from each page replaces the local value, but it reaches
                        // preferences only when IsFinish is 1.
                        tick = CommonUtils.optInt(json, "Tick", 0);

                        JSONArray deletedArray = CommonUtils.optJSONArray(json, "Deleted");

                        int i;
                        int length = deletedArray.length();
                        // Each deleted id is removed for the current member, and result becomes 1
                        // even if no matching row existed.
                        for (i = 0; i < length; i++) {
                            deleteLive(deletedArray.getInt(i));
                            result = 1;
                        }

                        JSONArray dataArray = CommonUtils.optJSONArray(json, "Data");
                        length = dataArray.length();
                        for (i = 0; i < length; i++) {
                            final JSONObject liveObject = dataArray.getJSONObject(i);
                            // Entries without type or liveId are skipped; in the others, missing
                            // fields fall back to empty strings or 0.
                            if (liveObject != null && liveObject.has("type") && liveObject.has("liveId")) {
                                LiveRecord live = new LiveRecord();
                                live.setTitle(CommonUtils.optString(liveObject, "name", ""));
                                live.setImageUrl(CommonUtils.optString(liveObject, "Image", ""));
                                live.setDuration(CommonUtils.optInt(liveObject, "duration", 0));
                                live.setCreatedAt(CommonUtils.optString(liveObject, "added", ""));
                                live.setRecordId(CommonUtils.optInt(liveObject, "liveId", 0));
                                live.setPlayUrl(CommonUtils.optString(liveObject, "liveUrl", ""));
                                live.setPlatform(CommonUtils.optInt(liveObject, "type", 0));

                                ContentValues values = new ContentValues();
                                values.put("mylive_seq", live.getRecordId());
                                values.put("mylive_mem_seq", MemberSession.getInstance().getUserNbr());
                                values.put("mylive_name", live.getTitle());
                                values.put("mylive_image", live.getImageUrl());
                                values.put("mylive_duration", live.getDuration());
                                values.put("mylive_live_url", live.getPlayUrl());
                                values.put("mylive_type", live.getPlatform());
                                values.put("mylive_added", live.getCreatedAt());

                                // The row carries the server's liveId as mylive_seq, the table's
                                // primary key, and is written through replace2.
                                replace2("mylive_mstr", values);
                                result = 1;
                            }
                        }

                        SharedPreferences.Editor editor = sp.edit();
                        // On the final page the page number is reset, so the next sync starts
                        // from the first page with the new tick.
                        if (isFinished == 1) {
                            page = 0;
                            editor.putBoolean("mylive_finish_" + MemberSession.getInstance().getUserNbr(), true);
                            // The finish flag and tick are applied here; the same editor then
                            // takes the reset page and is committed below.
                            editor.putInt("mylive_tick_" + MemberSession.getInstance().getUserNbr(), tick).apply();
                            // If the whole run reached the final page without any deletion or
                            // record, -1 becomes 0 to tell the caller the sync completed with
                            // nothing new.
                            if (result == -1) {
                                result = 0;
                            }
                        } else {
                            page++;
                        }
                        editor.putInt("mylive_page_" + MemberSession.getInstance().getUserNbr(), page);
                        // commit writes synchronously, so the saved page matches the work done
                        // before the next request goes out.
                        editor.commit();
                    } else {
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return result;
            }
        } while (isFinished != 1 && MemberSession.getInstance().isLoggedIn());

        return result;
    }

    /**
     * Runs the upload on an AsyncTask using a new cached thread pool; the callback is invoked from
     * onPostExecute, on the main thread.
     */
    public static void addLive(String title, int platform, long duration, String url, String imageUrl, AddLiveCallback callback) {
        new AddLiveTask(title, platform, duration, url, imageUrl, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Sends one delete request for all ids in the background; local rows are removed only after
     * the server answers RetCode 1.
     */
    public static void deleteLives(List<Integer> recordIds, DeleteLiveCallback callback) {
        new DeleteLiveTask(recordIds, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * One of these is called per addLive call, from the main thread, once the task has run.
     */
    public interface AddLiveCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * onFailure covers a missing response, unparseable JSON and any RetCode other than 1.
     */
    public interface DeleteLiveCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * Holds the record built from the arguments and the callback that receives the outcome.
     */
    private static final class AddLiveTask extends AsyncTask<Void, Void, Boolean> {

        LiveRecord live;
        AddLiveCallback callback;

        AddLiveTask(String title, int platform, long duration, String url, String imageUrl, AddLiveCallback callback) {
            live = new LiveRecord();
            live.setTitle(title);
            live.setPlatform(platform);
            live.setDuration(duration);
            live.setImageUrl(imageUrl);
            live.setPlayUrl(url);
            // The creation date uses a day-only yyyy-MM-dd pattern in the device locale, taken
            // when the task is built rather than when it runs.
            live.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            this.callback = callback;
        }

        /**
         * Returns true only when the response parses and RetCode is 1. The parameter names match
         * those syncLives reads back (name, type, duration, added, liveUrl), and the image is
         * uploaded as a file from the imageUrl path under the Image field.
         */
        private Boolean submitLive() {
            try {
                ApiRequest http = new ApiRequest("live", "addLive", true);
                http.addParam("name", live.getTitle());
                http.addParam("type", String.valueOf(live.getPlatform()));
                http.addParam("duration", String.valueOf(live.getDuration()));
                http.addParam("added", live.getCreatedAt());
                http.addParam("liveUrl", live.getPlayUrl());
                http.addFile(live.getImageUrl(), "Image");
                http.execute();
                String data = http.getResponseString();
                JSONObject json = new JSONObject(data);
                if (CommonUtils.optInt(json, "RetCode", 0) == 1) {
                    // Re-syncing on this background thread pulls the new record into the local
                    // table before success is reported; its return value is not checked.
                    new LiveCache().syncLives();
                    return true;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return submitLive();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result counts as a failure, just like false.
            if (result == null || !result) {
                callback.onFailure();
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * Carries the ids and the callback; the raw response string goes to onPostExecute, where it is
     * parsed.
     */
    private static final class DeleteLiveTask extends AsyncTask<Void, Void, String> {

        List<Integer> recordIds;
        DeleteLiveCallback callback;

        DeleteLiveTask(List<Integer> recordIds, DeleteLiveCallback callback) {
            this.callback = callback;
            this.recordIds = recordIds;
        }

        private String sendDelete() {
            try {
                ApiRequest http = new ApiRequest("live", "delLive", true);
                // All ids travel in a single liveId parameter, joined with a comma separator.
                http.addParam("liveId", CommonUtils.joinList(recordIds, ","));
                http.execute();
                return http.getResponseString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the request could not be built.
            return null;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendDelete();
        }

        @Override
        protected void onPostExecute(String result) {

            if (result == null) {
                callback.onFailure();
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    // getInt throws when RetCode is absent, which falls into the catch below and
                    // reports failure.
                    if (json.getInt("RetCode") == 1) {
                        LiveCache cache = new LiveCache();
                        for (Integer recordId : recordIds) {
                            // Local rows go only after the server confirms, and only for the
                            // current member; this runs on the main thread.
                            cache.deleteLive(recordId);
                        }
                        // The time of the local change is stored as localTick in the separate
                        // "mylive" preferences, not in the "data" preferences that syncLives uses.
                        WFApp.getInstance().getSharedPreferences("mylive", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("localTick", System.currentTimeMillis())
                                .apply();
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } catch (JSONException e) {
                    callback.onFailure();
                }
            }
        }
    }
}
