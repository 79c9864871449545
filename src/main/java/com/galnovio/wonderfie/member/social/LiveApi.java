/*
 * Fetches live recordings one page at a time and deletes recordings by id, each as an AsyncTask
 * started on a freshly created cached thread pool. doInBackground sends the ApiRequest and returns
 * the raw response string, or null when building the request throws URISyntaxException.
 * onPostExecute, which AsyncTask runs on the main thread, parses that string and calls onSuccess
 * or onFailure on the given callback.
 */
package com.galnovio.wonderfie.member.social;

import android.os.AsyncTask;

import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.member.live.LiveRecord;
import com.galnovio.wonderfie.util.CommonUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveApi {

    /**
     * page and lastTick are sent as _page and _lastTick with a fixed page size of 10. callback
     * must be non-null, since onPostExecute calls it without a check.
     */
    public static void fetchLives(int page, int lastTick, LiveListCallback callback) {
        new FetchLivesTask(page, lastTick, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * All ids go in one request as a single liveId value built by CommonUtils.joinList with a
     * comma separator. callback must be non-null, as in fetchLives.
     */
    public static void deleteLives(List<Integer> liveIds, DeleteCallback callback) {
        new DeleteLivesTask(liveIds, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static final class FetchLivesTask extends AsyncTask {
        LiveListCallback callback;
        int page;
        int lastTick;

        FetchLivesTask(int page, int lastTick, LiveListCallback callback) {
            this.callback = callback;
            this.page = page;
            this.lastTick = lastTick;
        }

        protected final Object doInBackground(Object[] params) {
            return fetchLives();
        }

        /**
         * A null response means the request URI could not be built. When RetCode is not 1 the
         * method calls onFailure.
         */
        protected final void onPostExecute(Object response) {
            if (response == null) {
                callback.onFailure();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject((String) response);

                if (jsonObject.getInt("RetCode") != 1) {
                    callback.onFailure();
                    return;
                }

                // Every field is read with a required getter, so one record missing a key throws
                // JSONException. The whole page then reports onFailure instead of a partial list.
                List<LiveRecord> records = new ArrayList<>();

                JSONArray retData = jsonObject.getJSONArray("Data");

                for (int i = 0; i < retData.length(); i++) {

                    LiveRecord liveRecord = new LiveRecord();

                    JSONObject liveJsonObject = retData.getJSONObject(i);

                    liveRecord.setTitle(liveJsonObject.getString("name"));
                    liveRecord.setImageUrl(liveJsonObject.getString("Image"));
                    liveRecord.setDuration(liveJsonObject.getLong("duration"));
                    liveRecord.setCreatedAt(liveJsonObject.getString("added"));
                    liveRecord.setRecordId(liveJsonObject.getInt("liveId"));
                    liveRecord.setPlayUrl(liveJsonObject.getString("liveUrl"));
                    liveRecord.setPlatform(liveJsonObject.getInt("type"));

                    records.add(liveRecord);
                }

                // IsFinish is also required, and isFinish is true only for a value of 1. It is
                // read before onSuccess is called, so a missing key still ends in onFailure.
                callback.onSuccess(records, jsonObject.getInt("IsFinish") == 1);

            } catch (JSONException e) {
                callback.onFailure();
            }
        }

        /**
         * Success is judged later from the response body alone; only a URISyntaxException yields
         * null here.
         */
        private String fetchLives() {
            try{
                ApiRequest apiRequest = new ApiRequest("live", "myLiveList", true);
                apiRequest.addParam("_page", page + "");
                apiRequest.addParam("_pageSize", "10");
                apiRequest.addParam("_lastTick", lastTick + "");
                apiRequest.execute();
                return apiRequest.getResponseString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static final class DeleteLivesTask extends AsyncTask {
        DeleteCallback callback;
        List<Integer> liveIds;

        DeleteLivesTask(List<Integer> liveIds, DeleteCallback callback) {
            this.callback = callback;
            this.liveIds = liveIds;
        }

        protected final Object doInBackground(Object[] params) {
            return deleteLives();
        }

        /**
         * Handles null and RetCode the same way as the fetch task. Success carries no data, and
         * malformed JSON ends in onFailure.
         */
        protected final void onPostExecute(Object response) {
            if (response == null) {
                callback.onFailure();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject((String) response);

                // When RetCode is not 1 onFailure is called.
                if (jsonObject.getInt("RetCode") != 1) {
                    callback.onFailure();
                    return;
                }

                callback.onSuccess();

            } catch (JSONException e) {
                callback.onFailure();
            }
        }

        private String deleteLives() {
            try{
                ApiRequest apiRequest = new ApiRequest("live", "delLive", true);
                apiRequest.addParam("liveId", CommonUtils.joinList(liveIds, ","));
                apiRequest.execute();
                return apiRequest.getResponseString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public interface LiveListCallback {
        void onSuccess(List<LiveRecord> liveRecords, boolean isFinish);

        void onFailure();
    }

    public interface DeleteCallback {
        void onSuccess();

        void onFailure();
    }
}
