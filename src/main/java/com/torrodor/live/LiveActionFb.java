/*
 * Runs one live broadcast on the Facebook Graph API. It creates a live video on the user's own
 * timeline or on a chosen page or group, polls the video until it goes live, ends or deletes it,
 * changes its privacy, and pulls comments and reactions while it runs. Network work runs off the
 * calling thread, either in AsyncTask subclasses started on a fresh cached pool or in plain
 * threads that post results back through the inherited handler. checkSession comes first: it
 * captures the session token and clears per-broadcast fields. createLiveVideo then fills videoId,
 * title and ingestUrl, which the status, stop, delete, privacy, chat and reaction calls all build
 * on.
 */
package com.torrodor.live;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.facebook.Session;
import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.member.social2.FacebookSharer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与Facebook平台相关的交互处理
 */
public class LiveActionFb extends LiveAction implements Parcelable {

    /**
     * Graph id the live video is created under. When it is empty, createStream uses the signed-in
     * user's id and also sends the privacy setting. checkSession clears it.
     */
    private String userId;
    /**
     * Token for a page or group target. While it is non-empty, resolveToken returns it instead of
     * sessionToken for every video request.
     */
    private String pageToken;
    /**
     * Read from the active session in checkSession. It is the fallback token for video requests
     * and the only token used to list groups and accounts.
     */
    private String sessionToken;
    /**
     * Stored, returned and parcelled only. createStream builds its URL from a local variable of
     * the same name, not from this field.
     */
    private String targetId;
    /**
     * Held for callers and carried through the parcel. createStream sends broadcastId as the
     * description, not this value.
     */
    private String liveTitle;

    /**
     * Id of the created live video, taken from the "id" of the create response. Every later Graph
     * call builds its URL from it.
     */
    private String videoId;
    /**
     * One of SELF, ALL_FRIENDS or EVERYONE, as produced by privacyName. It is sent as a JSON value
     * object only when posting to the user's own timeline.
     */
    private String privacy = "EVERYONE";
    /**
     * isPage and isGroup pick the kind of target. When both are false, isScopeShare reports a
     * share to the user's own timeline.
     */
    private boolean isPage;
    private boolean isGroup;
    /**
     * Name and picture of the page or group the live is posted to.
     */
    private String targetName;
    private String targetPicture;
    /**
     * Link to the next page of reactions, taken from paging.next. While it is null or empty,
     * fetchReactions starts again from the first page.
     */
    private String nextPageUrl;
    /**
     * Maps reactor id to the last reaction seen from that user, so repeated pages don't add
     * duplicates. It is not parcelled and is cleared on stop and on checkSession.
     */
    private LinkedHashMap<String, LiveItem> reactors = new LinkedHashMap<>();
    /**
     * Non-null while a reactions request is in flight. fetchReactions starts nothing new until the
     * worker sets it back to null.
     */
    private Thread reactionsThread;

    public LiveActionFb() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together. The reactors map and the reactions thread are not restored, so a recreated
     * object starts with an empty map.
     */
    protected LiveActionFb(Parcel in) {
        super();
        userId = in.readString();
        pageToken = in.readString();
        sessionToken = in.readString();
        targetId = in.readString();
        liveTitle = in.readString();
        videoId = in.readString();
        title = in.readString();
        broadcastId = in.readString();
        startTime = in.readLong();
        privacy = in.readString();
        nextPageUrl = in.readString();
        ingestUrl = in.readString();
        thumbnailPath = in.readString();
        isPage = in.readInt() == 1;
        isGroup = in.readInt() == 1;
        targetName = in.readString();
        targetPicture = in.readString();
    }

    /**
     * The booleans travel as the ints 1 and 0, and the constructor maps them back with == 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(pageToken);
        dest.writeString(sessionToken);
        dest.writeString(targetId);
        dest.writeString(liveTitle);
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(broadcastId);
        dest.writeLong(startTime);
        dest.writeString(privacy);
        dest.writeString(nextPageUrl);
        dest.writeString(ingestUrl);
        dest.writeString(thumbnailPath);
        dest.writeInt(isPage ? 1 : 0);
        dest.writeInt(isGroup ? 1 : 0);
        dest.writeString(targetName);
        dest.writeString(targetPicture);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator required by Parcelable. It rebuilds an object through the protected parcel
     * constructor.
     */
    public static final Parcelable.Creator<LiveActionFb> CREATOR = new Parcelable.Creator<LiveActionFb>() {
        @Override
        public LiveActionFb createFromParcel(Parcel in) {
            return new LiveActionFb(in);
        }

        @Override
        public LiveActionFb[] newArray(int size) {
            return new LiveActionFb[size];
        }
    };

    public final void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }
    public final void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public final void setLiveTitle(String liveTitle) {
        this.liveTitle = liveTitle;
    }

    public final String getLiveTitle() {
        return liveTitle;
    }

    public final String getTargetId() {
        return targetId;
    }

    /**
     * A page token wins when present. For example, a pageToken of "" or null falls back to
     * sessionToken.
     */
    private String resolveToken() {
        if (!TextUtils.isEmpty(pageToken)) {
            return pageToken;
        }
        return sessionToken;
    }

    /**
     * Wraps a string as a one-field object, so "SELF" becomes {"value":"SELF"}, the shape the
     * privacy parameter is sent in. If put fails, the error is printed and the object is returned
     * without the field.
     */
    private static String toJsonValue(String value) {
        JSONObject object = new JSONObject();
        try {
            object.put("value", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Maps 1 to SELF and 2 to ALL_FRIENDS. Every other index, including 0 and -1, maps to
     * EVERYONE.
     */
    private static String privacyName(int index) {
        String privacy;
        switch (index) {
            case 1:
                privacy = "SELF";
                break;
            case 2:
                privacy = "ALL_FRIENDS";
                break;
            default:
                privacy = "EVERYONE";
                break;
        }
        return privacy;
    }

    /**
     * Any index other than -1 picks a timeline privacy and drops a page or group target. With -1,
     * privacy becomes EVERYONE but the page and group flags stay as they are.
     */
    @Override
    public final void setPrivacyIndex(int index) {
        privacy = privacyName(index);
        if (index != -1) {
            isPage = false;
            isGroup = false;
        }
    }

    /**
     * Inverse of privacyName, returning -1 for an unknown string. After setPrivacyIndex(-1) this
     * returns 0, because the stored value is then EVERYONE.
     */
    @Override
    public final int getPrivacyIndex() {
        int index;
        switch (privacy) {
            case "SELF":
                index = 1;
                break;
            case "ALL_FRIENDS":
                index = 2;
                break;
            case "EVERYONE":
                index = 0;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    public final void markPage() {
        isPage = true;
    }

    public final void markGroup() {
        isGroup = true;
    }

    public final void setTarget(String name, String picture) {
        targetName = name;
        targetPicture = picture;
    }

    @Override
    public final boolean isScopeShare() {
        return !isPage && !isGroup;
    }

    @Override
    public final String getShareName() {
        return targetName;
    }

    @Override
    public final String getCoverUrl() {
        return targetPicture;
    }

    @Override
    public final int getPrivacyIconRes() {
        return R.drawable.ic_live_facebook;
    }

    @Override
    public final int getPlatform() {
        return 0;
    }

    /**
     * The secure stream URL carries the key; there is no separate one.
     */
    @Override
    public final String getStreamKey() {
        return ingestUrl;
    }

    /**
     * title holds the permalink that createStream built, so the playback URL is the video's page
     * link.
     */
    @Override
    public final String getPlaybackUrl() {
        return title;
    }

    @Override
    public final boolean isRecordable() {
        return false;
    }

    @Override
    public final boolean isChatEnabled() {
        return true;
    }

    @Override
    public final boolean isReady() {
        return TextUtils.isEmpty(this.userId);
    }

    /**
     * The Graph API base, a setting ([Live] graphUrl in config.ini).
     */
    private static String graphUrl() {
        return ConfigManager.getInstance().getString("Live", "graphUrl");
    }

    /**
     * Each call creates a new cached thread pool for its single task.
     */
    public final void createLiveVideo(CreateCallback cb) {
        CreateLiveVideoTask task = new CreateLiveVideoTask(cb);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The broadcast screen's start: creates the live video for the chosen target.
     */
    public final void startBroadcast(final BroadcastCallback cb) {
        // onPostExecute sets ingestUrl before calling onSuccess, so the URL passed on here is the
        // freshly created stream URL.
        createLiveVideo(new CreateCallback() {
            @Override
            public void onSuccess() {
                cb.onPrepared(LiveActionFb.this, ingestUrl);
            }

            @Override
            public void onFailure() {
                cb.onFailed();
            }
        });
    }

    /**
     * Starts the polling thread and returns at once. Results arrive through handler posts:
     * onStarted when the video is live, onFailure otherwise.
     */
    @Override
    public final void startBroadcast(final StartCallback cb) {
        new StringBuilder("leonLiveFbChkLive:https://graph.facebook.com/v3.2/").append(videoId).append("?access_token=")
                .append(resolveToken());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status;
                // Polling waits one second before every check, including the first, and goes on
                // while the video is unpublished; a failed lookup (null) reports the failure.
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each check is a blocking GET. If it returns "UNPUBLISHED" three times and
                    // then "LIVE", onStarted is posted after four sleeps of one second each, plus
                    // the request time.
                    status = fetchLiveStatus();
                    if ("LIVE".equalsIgnoreCase(status)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onStarted();
                            }
                        });
                        return;
                    }
                } while ("UNPUBLISHED".equalsIgnoreCase(status));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure();
                    }
                });
            }
        }).start();

        // 报告到GA
        int strRes;
        // The report is sent right away, not after polling succeeds. A page wins over a group,
        // which wins over privacy. For example, with no page or group and privacy "SELF", the self
        // label is reported.
        if (isPage) {
            strRes = R.string.ga_live_privacy_page;
        } else if (isGroup) {
            strRes = R.string.ga_live_privacy_group;
        } else if ("ALL_FRIENDS".equalsIgnoreCase(privacy)) {
            strRes = R.string.ga_live_privacy_friend;
        } else if ("SELF".equalsIgnoreCase(privacy)) {
            strRes = R.string.ga_live_privacy_self;
        } else {
            strRes = R.string.ga_live_privacy_everyone;
        }
        GaReporter.getInstance().reportLiveFbOpen(strRes);
    }

    /**
     * Blocking lookup used by the polling and checkStatus threads. It returns the video's "status"
     * field, with null as the fallback, or null when the body doesn't parse as JSON.
     */
    public final String fetchLiveStatus() {
        String url = graphUrl() + videoId + "?access_token=" + resolveToken();
        HttpRequest req = new HttpRequest(url);
        req.get();
        String payload = req.getResponseString();
        try {
            JSONObject jsonObject = new JSONObject(payload);
            return CommonUtils.optString(jsonObject, "status", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void stopBroadcast(StopCallback cb) {
        // The map is cleared on the calling thread before the end request is sent, so a reaction
        // fetch that finishes later can add entries back.
        reactors.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends the video by posting end_live_video with the token as a parameter. The
                // close report goes out through the handler whatever the response was.
                String url = graphUrl() + videoId + "?end_live_video=true";
                HttpRequest req = new HttpRequest(url);
                req.addParam("access_token", resolveToken());
                req.post();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GaReporter.getInstance().reportLiveFbClose(startTime);
                    }
                });
            }
        }).start();
    }

    /**
     * Maps the status onto the callback. UNPUBLISHED or LIVE gives onResult(false). Any other
     * non-null status means the live has already ended and gives onResult(true). A null status
     * gives onSuccess. If handler is null, nothing is reported.
     */
    @Override
    public final void checkStatus(final StatusCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String status = fetchLiveStatus();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ("UNPUBLISHED".equalsIgnoreCase(status) || "LIVE".equalsIgnoreCase(status)) {
                                cb.onResult(false);
                            } else {
                                if (status == null) {
                                    cb.onSuccess();
                                } else {
                                    // 已经提前结束了
                                    cb.onResult(true);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The video id and token are read now and copied into the task, so later changes to these
     * fields don't affect the running delete.
     */
    @Override
    public final void deleteBroadcast(ActionCallback cb) {
        CheckSuccessTask task = new CheckSuccessTask(videoId, resolveToken(), cb);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The index travels as the AsyncTask parameter. The local privacy field is not updated here.
     */
    @Override
    public final void changePrivacy(int index, PrivacyCallback cb) {
        UpdatePrivacyTask task = new UpdatePrivacyTask(videoId, resolveToken(), cb);
        task.executeOnExecutor(Executors.newCachedThreadPool(), index);
    }

    @Override
    public final void fetchChat(ChatCallback cb) {
        FetchCommentsTask task = new FetchCommentsTask(videoId, resolveToken(), cb);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Fetches one page per call and follows paging across calls. New reactors, or reactors whose
     * reaction type changed, are appended to target. For example, user "7" reacting LIKE and then
     * LOVE is appended twice.
     */
    @Override
    public final void fetchReactions(final List<LiveItem> target) {
        if (reactionsThread == null) {
            reactionsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String requestUrl;
                    if (TextUtils.isEmpty(nextPageUrl)) {
                        // The first page asks for 15 reactions. Later pages reuse the server's
                        // next link as it stands, which already carries the token.
                        requestUrl = graphUrl() + videoId + "/reactions?limit=" + 15;
                        requestUrl = requestUrl + "&access_token=" + resolveToken();
                    } else {
                        requestUrl = nextPageUrl;
                    }
                    HttpRequest req = new HttpRequest(requestUrl);
                    req.get();
                    String payload = req.getResponseString();
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        // A response without "paging" leaves nextPageUrl unchanged. A page without
                        // "next" resets it, so the following call reads the first page again and
                        // the map filters out repeats.
                        if (jsonObject.has("paging")) {
                            JSONObject paging = jsonObject.getJSONObject("paging");
                            if (paging.has("next")) {
                                // 要请求下一页
                                nextPageUrl = paging.getString("next");
                            } else {
                                nextPageUrl = null;
                            }
                        }
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject reaction = dataArray.getJSONObject(i);
                            String id = reaction.getString("id");
                            String name = reaction.getString("name");
                            String type = reaction.getString("type");
                            LiveItem item = null;
                            // reactors.get is reached only when the id is already present, so it
                            // cannot return null here.
                            if (!reactors.containsKey(id) || !type.equals(reactors.get(id).type)) {
                                item = new LiveItem(id, name, type);
                            }
                            if (item != null) {
                                reactors.put(id, item);
                                // The list is shared with other threads, so additions synchronize
                                // on it and stop once it holds 1000 items. Readers need the same
                                // lock.
                                synchronized (target) {
                                    if (target.size() < 1000) {
                                        target.add(item);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared on both the success and the parse-error path, so the next call can
                    // start another fetch.
                    reactionsThread = null;
                }
            });
            reactionsThread.start();
        }
    }

    /**
     * Groups and accounts are listed with the session token, never the page token.
     */
    public final void loadGroups(GroupsCallback callback) {
        FetchGroupsTask task = new FetchGroupsTask(sessionToken, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public final void loadAccounts(AccountsCallback callback) {
        FetchAccountsTask task = new FetchAccountsTask(sessionToken, callback);
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * A non-static inner class, because it writes videoId, title and ingestUrl back into the outer
     * object.
     */
    private final class CreateLiveVideoTask extends AsyncTask<Object, Object, String> {

        CreateCallback callback;

        CreateLiveVideoTask(CreateCallback callback) {
            this.callback = callback;
        }

        /**
         * Makes two requests. A POST to live_videos returns the stream URL and video id, then a
         * GET reads the permalink. It returns null when no permalink could be set, even if the
         * stream was created.
         */
        private String createStream() {
            // Falls back to the current FacebookSharer user's id when no page or group id was set.
            String targetId = TextUtils.isEmpty(userId) ? FacebookSharer.currentUser.getId() : userId;
            String url = graphUrl() + targetId + "/live_videos";
            HttpRequest req = new HttpRequest(url);
            req.addParam("access_token", resolveToken());
            // Privacy is sent only for the user's own timeline. Page and group posts go without
            // it.
            if (TextUtils.isEmpty(userId)) {
                req.addParam("privacy", toJsonValue(privacy));
            }
            req.addParam("description", broadcastId);
            req.setJsonBody();
            req.post();
            String payload = req.getResponseString();
            new StringBuilder("leonLiveFbCreateToken:").append(resolveToken());
            String secureStream = null;
            try {
                JSONObject jsonObject = new JSONObject(payload);
                // If secure_stream_url is missing, getString throws before videoId is read, so
                // both stay as they were.
                secureStream = jsonObject.getString("secure_stream_url");
                videoId = jsonObject.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String permalinkUrl = graphUrl() + videoId + "?fields=permalink_url";
            permalinkUrl = permalinkUrl + "&access_token=" + resolveToken();
            req = new HttpRequest(permalinkUrl);
            req.get();
            payload = req.getResponseString();
            try {
                JSONObject jsonObject = new JSONObject(payload);
                // The permalink is a path, for example "/123/videos/456/". It is prefixed with the
                // site's host and stored in title, which serves as the playback URL.
                String relativeUrl = CommonUtils.optString(jsonObject, "permalink_url", "");
                if (!TextUtils.isEmpty(relativeUrl)) {
                    permalinkUrl = "https://www.facebook.com" + relativeUrl;
                    LiveActionFb.this.title = permalinkUrl;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty title here turns the whole creation into a failure, because onPostExecute
            // then sees a null stream URL.
            if (TextUtils.isEmpty(LiveActionFb.this.title)) {
                return null;
            }
            return secureStream;
        }

        @Override
        protected String doInBackground(Object... params) {
            return createStream();
        }

        @Override
        protected void onPostExecute(String s) {
            // ingestUrl is overwritten even on failure, so it is null or empty afterwards.
            ingestUrl = s;
            if (TextUtils.isEmpty(ingestUrl)) {
                callback.onFailure();
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * Sends a DELETE for the video. It counts as success only when the response's "success" field
     * reads "true". A JSON boolean true is read as that string by getString.
     */
    private static final class CheckSuccessTask extends AsyncTask<Object, Object, Boolean> {

        String videoId, accessToken;
        ActionCallback callback;

        CheckSuccessTask(String videoId, String accessToken, ActionCallback cb) {
            this.videoId = videoId;
            this.accessToken = accessToken;
            this.callback = cb;
        }

        private Boolean checkSuccess() {
            boolean success = false;
            String url = graphUrl() + videoId + "?access_token=" + accessToken;
            HttpRequest req = new HttpRequest(url);
            req.delete();
            String payload = req.getResponseString();
            try {
                JSONObject jsonObject = new JSONObject(payload);
                String tval = jsonObject.getString("success");
                success = "true".equalsIgnoreCase(tval);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return checkSuccess();
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // checkSuccess returns a plain boolean, so the unboxing here never meets null. The
            // delete report goes out only on success.
            if (b) {
                callback.onSuccess();
                GaReporter.getInstance().reportLiveFbDelete();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * Posts a new privacy to the video and reports success when the request did not fail. The
     * response body is not read.
     */
    private static final class UpdatePrivacyTask extends AsyncTask<Integer, Object, Boolean> {

        String videoId, accessToken;
        PrivacyCallback callback;

        UpdatePrivacyTask(String videoId, String accessToken, PrivacyCallback cb) {
            this.videoId = videoId;
            this.accessToken = accessToken;
            this.callback = cb;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Map<String, String> fields = new HashMap<>();
            // For example, index 2 becomes ALL_FRIENDS and is sent as {"value":"ALL_FRIENDS"}.
            fields.put("privacy", toJsonValue(privacyName(params[0])));
            String url = graphUrl() + videoId;
            HttpRequest req = new HttpRequest(url);
            req.addParam("access_token", accessToken);
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                req.addParam(entry.getKey(), entry.getValue());
            }
            req.post();
            return !req.isFailed();
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * Loads the 15 newest comments on the video and hands them over oldest-first.
     */
    private static final class FetchCommentsTask extends AsyncTask<Object, Object, List<FbComment>> {

        String targetId, accessToken;
        ChatCallback callback;

        FetchCommentsTask(String targetId, String accessToken, ChatCallback cb) {
            this.targetId = targetId;
            this.accessToken = accessToken;
            this.callback = cb;
        }

        private List<FbComment> fetchComments() {
            List<FbComment> comments = null;
            // The server returns the newest comments first. Reversing at the end turns c3, c2, c1
            // into c1, c2, c3.
            String url = graphUrl() + targetId + "/comments?order=reverse_chronological";
            url += "&limit=" + 15;
            url += "&access_token=" + accessToken;
            HttpRequest req = new HttpRequest(url);
            req.get();
            String payload = req.getResponseString();
            try {
                JSONObject jsonObject = new JSONObject(payload);
                JSONArray itemArray = jsonObject.getJSONArray("data");
                comments = new ArrayList<>();
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemObj = itemArray.getJSONObject(i);
                    String cid = itemObj.getString("id");
                    String content = itemObj.getString("message");
                    String authorId = "", authorName = "", authorUrl = "";
                    // A comment without "from" keeps empty author fields, including an empty
                    // picture URL.
                    if (itemObj.has("from")) {
                        JSONObject from = itemObj.getJSONObject("from");
                        authorId = from.getString("id");
                        authorName = from.getString("name");
                        authorUrl = "http://graph.facebook.com/" + authorId + "/picture?type=small";
                    }
                    comments.add(new FbComment(cid, content, authorId, authorName, authorUrl));
                }
                Collections.reverse(comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return comments;
        }

        @Override
        protected List<FbComment> doInBackground(Object... params) {
            return fetchComments();
        }

        @Override
        protected void onPostExecute(List<FbComment> items) {
            super.onPostExecute(items);
            // An empty but non-null list still goes to onMessages. Only null leads to onEmpty.
            if (items != null) {
                callback.onMessages(items);
            } else {
                callback.onEmpty();
            }
        }
    }

    /**
     * Collects the current user's groups across all pages. It keeps only groups whose privacy is
     * OPEN and whose id is non-empty.
     */
    private static final class FetchGroupsTask extends AsyncTask<Object, Object, List<FbGroup>> {

        String accessToken;
        GroupsCallback callback;

        FetchGroupsTask(String accessToken, GroupsCallback c) {
            this.accessToken = accessToken;
            this.callback = c;
        }

        private List<FbGroup> fetchGroups() {
            String nextUrl = graphUrl()
                    + FacebookSharer.currentUser.getId() + "/groups?fields=name,picture,id,access_token,category,privacy";
            nextUrl += "&access_token=" + accessToken;
            List<FbGroup> groups = new ArrayList<>();
            // Loops while the next link is a network URL. A parse error ends the loop and keeps
            // the groups already collected.
            while (URLUtil.isNetworkUrl(nextUrl)) {
                HttpRequest req = new HttpRequest(nextUrl);
                req.get();
                String payload = req.getResponseString();
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    if (jsonObject.has("data")) {
                        JSONArray groupArray = jsonObject.getJSONArray("data");
                        for (int i = 0, len = groupArray.length(); i < len; i++) {
                            if ("OPEN".equalsIgnoreCase(CommonUtils.optString(groupArray
                                    .getJSONObject(i), "privacy", ""))) {
                                String fid = CommonUtils.optString(groupArray.getJSONObject(i), "id", "");
                                if (!TextUtils.isEmpty(fid)) {
                                    String name = CommonUtils.optString(groupArray.getJSONObject(i), "name", "");
                                    // 用户头像
                                    String picUrl = "";
                                    if (groupArray.getJSONObject(i).has("picture")) {
                                        JSONObject picObj = groupArray.getJSONObject(i).getJSONObject("picture");
                                        if (picObj.has("data")) {
                                            picUrl = CommonUtils.optString(picObj.getJSONObject("data"), "url", "");
                                        }
                                    }
                                    groups.add(new FbGroup(fid, name, picUrl));
                                }
                            }
                        }
                    }
                    // Reset first, so a page without paging.next ends the loop. An empty next link
                    // fails isNetworkUrl and ends it as well.
                    nextUrl = null;
                    if (jsonObject.has("paging")) {
                        // 未完，有下一页
                        JSONObject paging = jsonObject.getJSONObject("paging");
                        if (paging.has("next")) {
                            nextUrl = CommonUtils.optString(paging, "next", "");
                        }
                    }
                } catch (JSONException e) {
                    nextUrl = null;
                }
            }
            return groups;
        }

        @Override
        protected List<FbGroup> doInBackground(Object... params) {
            return fetchGroups();
        }

        @Override
        protected void onPostExecute(List<FbGroup> groups) {
            super.onPostExecute(groups);
            callback.onGroups(groups);
        }
    }

    /**
     * Collects the user's accounts across pages, following the same loop as FetchGroupsTask. There
     * is no privacy filter, and each account keeps its own access token.
     */
    private static final class FetchAccountsTask extends AsyncTask<Object, Object, List<FbAccount>> {

        String accessToken;
        AccountsCallback callback;

        FetchAccountsTask(String accessToken, AccountsCallback c) {
            this.accessToken = accessToken;
            this.callback = c;
        }

        private List<FbAccount> fetchAccounts() {
            String nextUrl = graphUrl()
                    + FacebookSharer.currentUser.getId() + "/accounts?fields=name,picture,id,access_token,category";
            nextUrl += "&access_token=" + accessToken;
            List<FbAccount> accounts = new ArrayList<>();
            while (URLUtil.isNetworkUrl(nextUrl)) {
                HttpRequest req = new HttpRequest(nextUrl);
                req.get();
                String payload = req.getResponseString();
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    if (jsonObject.has("data")) {
                        JSONArray accountArray = jsonObject.getJSONArray("data");
                        int len = accountArray.length();
                        for (int i = 0; i < len; i++) {
                            String fid = CommonUtils.optString(accountArray.getJSONObject(i), "id", "");
                            if (!TextUtils.isEmpty(fid)) {
                                String name = CommonUtils.optString(accountArray.getJSONObject(i), "name", "");
                                String token = CommonUtils.optString(accountArray.getJSONObject(i), "access_token", "");
                                // 用户头像
                                String picUrl = "";
                                if (accountArray.getJSONObject(i).has("picture")) {
                                    JSONObject picObj = accountArray.getJSONObject(i).getJSONObject("picture");
                                    if (picObj.has("data")) {
                                        picUrl = CommonUtils.optString(picObj.getJSONObject("data"), "url", "");
                                    }
                                }
                                FbAccount account = new FbAccount(fid, token, name, picUrl);
                                accounts.add(account);
                            }
                        }
                    }
                    // Reset before the paging check, so the loop stops unless the response carries
                    // a next link.
                    nextUrl = null;
                    if (jsonObject.has("paging")) {
                        // 未完，有下一页
                        JSONObject paging = jsonObject.getJSONObject("paging");
                        if (paging.has("next")) {
                            nextUrl = CommonUtils.optString(paging, "next", "");
                        }
                    }
                } catch (JSONException e) {
                    nextUrl = null;
                }
            }
            return accounts;
        }

        @Override
        protected List<FbAccount> doInBackground(Object... params) {
            return fetchAccounts();
        }

        @Override
        protected void onPostExecute(List<FbAccount> groups) {
            super.onPostExecute(groups);
            callback.onAccounts(groups);
        }
    }

    public interface AccountsCallback {
        void onAccounts(List<FbAccount> accounts);
    }

    public interface GroupsCallback {
        void onGroups(List<FbGroup> groups);
    }

    /**
     * AsyncTask calls these from onPostExecute, on the UI thread.
     */
    public interface CreateCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * The broadcast screen's callback: onPrepared once the live video exists, with its stream URL.
     */
    public abstract static class BroadcastCallback {
        /**
         * Stored for subclasses, which may use it to reach the screen that started the broadcast.
         */
        protected final android.app.Activity activity;

        public BroadcastCallback(android.app.Activity activity) {
            this.activity = activity;
        }

        /**
         * liveStreamHeader receives the secure stream URL, which also serves as the stream key.
         */
        public abstract void onPrepared(LiveActionFb liveAction, String liveStreamHeader);

        public abstract void onFailed();
    }

    /**
     * Requires an active, opened session. Otherwise only onFailure is called and no field changes.
     * The token is re-read on each successful call.
     */
    public final void checkSession(final SessionCallback cb) {
        boolean opened = Session.getActiveSession()!=null&&Session.getActiveSession().isOpened();
        if (opened) {
            // Per-broadcast state is reset before onSuccess. videoId, privacy and ingestUrl keep
            // their old values until a new video is created or privacy is set.
            sessionToken = Session.getActiveSession().getAccessToken();
            broadcastId = "";
            startTime = 0;
            pageToken = null;
            userId = null;
            targetId = null;
            liveTitle = null;
            title = null;
            isPage = false;
            isGroup = false;
            reactors.clear();
            nextPageUrl = null;
            thumbnailPath = null;
            cb.onSuccess();
        } else {
            cb.onFailure();
        }
    }

    public interface SessionCallback {
        void onSuccess();

        void onFailure();
    }

}
