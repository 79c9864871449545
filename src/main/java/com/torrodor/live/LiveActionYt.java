/*
 * YouTube implementation of LiveAction. Each server operation first builds the API client lazily
 * through initYouTube, then runs its own AsyncTask on a new cached thread pool, passing it the
 * client, the broadcast id and the caller's callback. Every task catches its own exceptions in
 * doInBackground and calls cancel(true), so results reach the main thread through onCancelled on
 * failure and onPostExecute on success. Starting polls the ingest stream and then walks the
 * broadcast through testing to live, and stopping first cancels a start still in progress. The
 * broadcast fields survive a Parcel round trip; the client and the running task do not.
 */
package com.torrodor.live;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.ConfigManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class LiveActionYt extends LiveAction implements Parcelable {

    /**
     * eventId names the broadcast in every liveBroadcasts call, streamId is the ingest stream
     * polled before going live, and chatId is the chat read by fetchChat; accountName is read only
     * when the client is first built.
     */
    private String accountName, eventId, streamId, chatId;
    /**
     * Holds one of the three privacy strings declared below; the default public maps to index 0 in
     * getPrivacyIndex.
     */
    private String privacy = "public";
    /**
     * Null until initYouTube and never parcelled, so an object rebuilt from a Parcel creates a new
     * client on its first server call.
     */
    YouTube youTube;
    /**
     * Kept so stopBroadcast can cancel a start that is still polling.
     */
    private StartTask startTask;

    public LiveActionYt() {
    }

    public final void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public final void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public final void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public final void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * Builds the client once and reuses it. The credential takes accountName only here, so setting
     * another account after the first server call does not change the client in use.
     */
    private void initYouTube() {
        if(youTube == null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    WFApp.getInstance(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(accountName);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from ConfigManager under the Live section, so requests go
            // wherever that entry points.
            youTube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setRootUrl(ConfigManager.getInstance().getString("Live", "youtubeRootUrl"))
                    .setApplicationName(WFApp.getInstance().getApplicationInfo().name)
                    .build();
        }
    }
    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final String getStreamKey() {
        return null;
    }


    @Override
    public final int getPlatform() {
        return 1;
    }

    @Override
    public final String getPlaybackUrl() {
        return null;
    }

    @Override
    public final boolean isChatEnabled() {
        return true;
    }

    @Override
    public final void startBroadcast(StartCallback callback) {
        initYouTube();
        startTask = new StartTask(youTube, eventId, streamId, callback);
        // Each call creates a new cached thread pool just for this task, so tasks never queue
        // behind one another.
        startTask.executeOnExecutor(Executors.newCachedThreadPool());
        // The analytics label follows the local privacy, compared ignoring case: unlisted maps to
        // friend, private to self, and anything else to everyone.
        GaReporter.getInstance().reportLiveYtOpen(
                PRIVACY_UNLISTED_YTB.equalsIgnoreCase(privacy)
                        ? R.string.ga_live_privacy_friend
                        : (PRIVACY_PRIVATE_YTB.equalsIgnoreCase(privacy)
                            ? R.string.ga_live_privacy_self
                        : R.string.ga_live_privacy_everyone));
    }

    @Override
    public final void stopBroadcast(StopCallback callback) {
        initYouTube();
        // in case start still running
        if(startTask != null && !startTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            startTask.cancel(true);
            startTask = null;
        }
        // startTime is copied into the task so that the close event can be reported with it once
        // the broadcast is complete.
        new StopTask(youTube, eventId, startTime, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public final void checkStatus(StatusCallback callback) {
        initYouTube();
        new StatusCheckTask(youTube, eventId, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public final void deleteBroadcast(ActionCallback callback) {
        initYouTube();
        new DeleteTask(youTube, eventId, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public final void fetchReactions(List<LiveItem> reactions) {

    }

    @Override
    public final int getPrivacyIconRes() {
        return R.drawable.ic_live_privacy_yt;
    }

    @Override
    public final void setPrivacyIndex(int privacyIndex) {
        // Changes only the local value used for analytics and getPrivacyIndex; the server is
        // updated only through changePrivacy.
        privacy = privacyFromIndex(privacyIndex);
    }

    @Override
    public final int getPrivacyIndex() {
        // Inverse of privacyFromIndex; any string other than the three constants gives -1.
        switch (privacy) {
            case PRIVACY_PRIVATE_YTB: return 1;
            case PRIVACY_UNLISTED_YTB: return 2;
            case PRIVACY_PUBLIC_YTB: return 0;
            default: return -1;
        }
    }

    @Override
    public final void changePrivacy(int index, PrivacyCallback callback) {
        initYouTube();
        // The index travels as the task's parameter, and the local privacy field is left unchanged
        // by this call.
        new PrivacyUpdateTask(youTube, eventId, callback).executeOnExecutor(Executors.newCachedThreadPool(), index);
    }

    @Override
    public final void fetchChat(ChatCallback callback) {
        initYouTube();
        new ChatFetchTask(youTube, chatId, callback).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The privacyStatus values sent to the server and kept in the privacy field.
     */
    private static final String
            PRIVACY_PRIVATE_YTB = "private",
            PRIVACY_UNLISTED_YTB = "unlisted",
            PRIVACY_PUBLIC_YTB = "public";

    /**
     * OAuth scopes needed to manage YouTube live broadcasts.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube","https://www.googleapis.com/auth/youtube.force-ssl"};

    /**
     * Index 1 maps to private, 2 to unlisted, and 0 or any other value to public, so
     * privacyFromIndex(5) gives public and getPrivacyIndex then returns 0.
     */
    public static String privacyFromIndex(int index) {
        String result;
        switch (index) {
            case 1: result = PRIVACY_PRIVATE_YTB; break;
            case 2: result = PRIVACY_UNLISTED_YTB; break;
            case 0: default: result = PRIVACY_PUBLIC_YTB; break;
        }
        return result;
    }


    /**
     * Brings a broadcast live in three phases, each reported as a band of progress numbers. A
     * broadcast that is already complete, an exception or an interruption ends the task through
     * onCancelled and then onFailure.
     */
    private static final class StartTask extends AsyncTask<Void, Integer, Boolean> {
        String eventId, streamId;
        YouTube youTube;
        StartCallback callback;
        Exception exception = null;
        /**
         * progress is the number last shown, and targetProgress is the highest number allowed in
         * the current phase.
         */
        private int progress=0, targetProgress=0;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return runStart();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // A bare publishProgress() moves one step. Explicit values set progress, and a second
            // value sets a new phase target, capped at 100.
            if(values == null || values.length == 0) progress++;
            else {
                if (values.length > 0) progress = values[0];
                if (values.length == 2) {
                    targetProgress = values[1];
                    if(targetProgress > 100) targetProgress = 100;
                }
            }
            // The clamp keeps polling inside its band. After publishProgress(6, 17), each poll
            // adds one, 7, 8 and so on, and the number stays at 17 however many polls follow.
            if(progress > targetProgress) progress = targetProgress;
            String hint;
            // Hint bands: up to 5 is the stream phase, 6 to 17 testing, 18 to 23 going live, and
            // above that the text is empty.
            if(progress <= 5) hint = WFApp.getInstance().getString(R.string.gw_live_yt_start_stream);
            else if(progress <= 17) hint = WFApp.getInstance().getString(R.string.gw_live_yt_start_testing);
            else if(progress <= 23) hint = WFApp.getInstance().getString(R.string.gw_live_yt_start_living);
            else hint = "";
            callback.onProgress(progress, hint);
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Reached only when runStart did not cancel, because a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            callback.onStarted();
        }

        @Override
        protected void onCancelled() {
            callback.onFailure();
        }

        StartTask(YouTube youTube, String eventId, String streamId, StartCallback callback) {
            this.youTube = youTube;
            this.eventId = eventId;
            this.streamId = streamId;
            this.callback = callback;
        }


        private Boolean runStart() {
            try {
                // A broadcast already complete cannot be restarted; throwing here sends it through
                // the same catch as any other failure.
                if(isInState(BROADCAST_STATUS_COMPLETE)) throw new IOException();
                // Bands by phase: 1 to 5 while waiting for the stream, 6 to 17 for testing, 18 to
                // 22 for going live.
                publishProgress(1, 5);
                waitForStreamActive();
                publishProgress(6, 17);
                waitForTesting();
                publishProgress(18, 22);
                waitForLive();
                publishProgress(23);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                // Calling cancel from the background thread makes AsyncTask deliver onCancelled,
                // which reports onFailure.
                cancel(true);
                return false;
            }
        }

        private static final String BROADCAST_STATUS_TEST = "testing", BROADCAST_STATUS_LIVE = "live", STATUS = "status",
        BROADCAST_STATUS_COMPLETE="complete";

        /**
         * Makes one list request for the broadcast's status and compares its lifeCycleStatus
         * exactly; an empty or missing item list gives false.
         */
        private boolean isInState(String waitForState) throws IOException {
            String STATUS_KEYWORD = "id,status";
            LiveBroadcastListResponse listResponse = youTube.liveBroadcasts().list(STATUS_KEYWORD).setId(eventId).execute();
            List<LiveBroadcast> broadcastList = listResponse.getItems();
            boolean result = false;
            if(broadcastList != null && broadcastList.size() > 0) {
                LiveBroadcast broadcast = broadcastList.get(0);
                if(broadcast != null) {
                    AppLog.info(getClass(), "leonLiveLifeCycleStatus:" + broadcast.getStatus().getLifeCycleStatus());
                    result = broadcast.getStatus().getLifeCycleStatus().equals(waitForState);
                }
            }
            return result;
        }

        // Check the Liveness of MediaStream
        private boolean waitForStreamActive() throws IOException {
            boolean result = false;
            String STATUS = "id,status";
            // Polls once a second with no limit until the stream status is active; only success,
            // an exception or an interruption ends the loop.
            while(true) {
                LiveStreamListResponse listResponse = youTube.liveStreams().list(STATUS)
                        .setId(streamId).execute();
                List<LiveStream> liveStreamList = listResponse.getItems();
                if(liveStreamList != null && liveStreamList.size() > 0) {
                    LiveStream liveStream = liveStreamList.get(0);
                    if(liveStream != null) {
                        AppLog.info(getClass(), "leonLiveStreamStatus:" + liveStream.getStatus().getStreamStatus());
                        result = liveStream.getStatus().getStreamStatus().equals("active");
                    }
                }
                if(result) break;
                // An interruption becomes InterruptedIOException so that runStart treats
                // cancellation like any other I/O failure.
                try { Thread.sleep(1000); } catch (InterruptedException e) {throw new InterruptedIOException();}
                publishProgress();
            }
            return result;
        }

        private boolean waitForTesting() throws IOException {
            // Needs up to two status requests. A broadcast already testing or live skips the
            // transition, and if it is live, waitForLive then returns at once.
            if(!isInState(BROADCAST_STATUS_TEST) && !isInState(BROADCAST_STATUS_LIVE)) {
                // Requests the testing transition; the status part names which fields the response
                // carries.
                youTube.liveBroadcasts().transition(BROADCAST_STATUS_TEST, eventId, STATUS).execute();
                publishProgress();
                while (!isInState(BROADCAST_STATUS_TEST)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    publishProgress();
                }
            }
            return true;
        }

        // Moves the broadcast to live and waits until it is live.
        private boolean waitForLive() throws IOException {
            // Checked first so that a broadcast that is already live is not sent a second
            // transition.
            if(isInState(BROADCAST_STATUS_LIVE)) {
                return true;
            }
            youTube.liveBroadcasts().transition(BROADCAST_STATUS_LIVE, eventId, STATUS).execute();
            publishProgress();
            while (!isInState(BROADCAST_STATUS_LIVE)) {
                try { Thread.sleep(1000); } catch (InterruptedException e) {throw new InterruptedIOException();}
                publishProgress();
            }
            return true;
        }
    }

    /**
     * Checks whether the broadcast may be closed with one status request. A failure cancels the
     * task, so the callback then gets onSuccess instead of onResult.
     */
    private static final class StatusCheckTask extends AsyncTask<Void, Void, Boolean> {
        String eventId;
        YouTube youTube;
        Exception exception = null;
        StatusCallback callback;

        StatusCheckTask(YouTube youTube, String eventId, StatusCallback callback) {
            this.youTube = youTube;
            this.eventId = eventId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return checkStatus();
        }

        @Override
        protected void onPostExecute(Boolean b) {
            callback.onResult(b);
        }

        @Override
        protected void onCancelled() {
            callback.onSuccess();
        }


        private Boolean checkStatus() {
            try {
                // Lifecycle states in which the broadcast still counts as open.
                String[] closeable = {"created", "live", "liveStarting", "ready", "testStarting", "testing"};
                String STATUS_KEYWORD = "id,status";
                LiveBroadcastListResponse listResponse = youTube.liveBroadcasts().list(STATUS_KEYWORD).setId(eventId).execute();
                List<LiveBroadcast> broadcastList = listResponse.getItems();
                boolean result = false;
                if(broadcastList != null && broadcastList.size() > 0) {
                    LiveBroadcast broadcast = broadcastList.get(0);
                    if(broadcast != null) {
                        AppLog.info(getClass(), "leonLiveLifeCycleStatus:" + broadcast.getStatus().getLifeCycleStatus());
                        String waitForState;
                        for(int i=0; i<closeable.length; i++) {
                            waitForState = closeable[i];
                            if(broadcast.getStatus().getLifeCycleStatus().equals(waitForState)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                // Inverted on return: canClose is true when the state is outside the list, for
                // example complete, or when no broadcast came back at all.
                return !result;
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
                return false;
            }
        }
    }

    /**
     * Deletes the broadcast on the server with a single request.
     */
    private static final class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        String eventId;
        YouTube youTube;
        Exception exception = null;
        ActionCallback callback;

        DeleteTask(YouTube youTube, String eventId, ActionCallback callback) {
            this.youTube = youTube;
            this.eventId = eventId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return deleteBroadcast();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs only after a successful delete, since a failure cancels the task and reports
            // onFailure instead.
            callback.onSuccess();
            GaReporter.getInstance().reportLiveYtDelete();
        }

        @Override
        protected void onCancelled() {
            callback.onFailure();
        }

        private Boolean deleteBroadcast() {
            Boolean result;
            try {
                youTube.liveBroadcasts().delete(eventId).execute();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
                result = false;
            }
            return result;
        }
    }

    /**
     * Ends the broadcast by moving it to complete and waiting until the server confirms that
     * state. The callback is stored, but nothing is called on it.
     */
    private static final class StopTask extends AsyncTask<Void, Void, Boolean> {
        String eventId;
        YouTube youTube;
        Exception exception = null;
        StopCallback callback;
        long startTime;

        StopTask(YouTube youTube, String eventId, long startTime, StopCallback callback) {
            this.youTube = youTube;
            this.eventId = eventId;
            this.startTime = startTime;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return runStop();
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Reached only after waitForComplete returns. On failure the task is cancelled, and
            // onCancelled does nothing, so no close event is reported.
            GaReporter.getInstance().reportLiveYtClose(startTime);
        }

        @Override
        protected void onCancelled() {}

        private Boolean runStop() {
            try {
                return waitForComplete();
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
                return false;
            }
        }

        private static final String BROADCAST_STATUS_COMPLETE="complete", STATUS = "status";

        private boolean isInState(String waitForState) throws IOException {
            String STATUS_KEYWORD = "id,status";
            LiveBroadcastListResponse listResponse = youTube.liveBroadcasts().list(STATUS_KEYWORD).setId(eventId).execute();
            List<LiveBroadcast> broadcastList = listResponse.getItems();
            boolean result = false;
            if(broadcastList != null && broadcastList.size() > 0) {
                LiveBroadcast broadcast = broadcastList.get(0);
                if(broadcast != null) {
                    AppLog.info(getClass(), "leonLiveLifeCycleStatus:" + broadcast.getStatus().getLifeCycleStatus());
                    result = broadcast.getStatus().getLifeCycleStatus().equals(waitForState);
                }
            }
            return result;
        }

        /**
         * Sends no transition when the broadcast is already complete. Otherwise it requests
         * complete and polls once a second; an interruption here is printed and polling carries
         * on.
         */
        private boolean waitForComplete() throws IOException {
            if(isInState(BROADCAST_STATUS_COMPLETE)) {
                return true;
            } else {
                youTube.liveBroadcasts().transition(BROADCAST_STATUS_COMPLETE, eventId, STATUS).execute();
                while (!isInState(BROADCAST_STATUS_COMPLETE)) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
                }
            }
            return true;
        }


    }

    /**
     * Sets the server privacy from an index passed as the task parameter; onSuccess or onFailure
     * follows the same cancel rule as the other tasks.
     */
    private static final class PrivacyUpdateTask extends AsyncTask<Integer, Void, Boolean> {
        String eventId;
        YouTube youTube;
        Exception exception = null;
        PrivacyCallback callback;

        PrivacyUpdateTask(YouTube youTube, String eventId, PrivacyCallback callback) {
            this.youTube = youTube;
            this.eventId = eventId;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return updatePrivacy(integers);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            callback.onSuccess();
        }

        @Override
        protected void onCancelled() {
            callback.onFailure();
        }

        private Boolean updatePrivacy(Integer... integers) {
            try {
                String privacy = privacyFromIndex(integers[0]);
                // The request object carries only the id and status.privacyStatus, and the update
                // names only the status part.
                LiveBroadcast broadcast = new LiveBroadcast();
                broadcast.setId(eventId);
                LiveBroadcastStatus status = new LiveBroadcastStatus();
                status.setPrivacyStatus(privacy);
                broadcast.setStatus(status);
                youTube.liveBroadcasts().update("status", broadcast).execute();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
                return false;
            }
        }
    }

    /**
     * Reads the current chat messages once and turns them into FbComment objects.
     */
    private static final class ChatFetchTask extends AsyncTask<Void, Void, List<FbComment>> {
        String chatId;
        YouTube youTube;
        Exception exception = null;
        ChatCallback callback;

        ChatFetchTask(YouTube youTube, String chatId, ChatCallback callback) {
            this.youTube = youTube;
            this.chatId = chatId;
            this.callback = callback;
        }

        @Override
        protected List<FbComment> doInBackground(Void... voids) {
            return fetchMessages();
        }

        @Override
        protected void onPostExecute(List<FbComment> messages) {
            if(messages != null) callback.onMessages(messages);
            else callback.onEmpty();
        }

        @Override
        protected void onCancelled() {
            callback.onEmpty();
        }

        private List<FbComment> fetchMessages() {
            try {
                LiveChatMessageListResponse listResponse
                        = youTube.liveChatMessages().list(chatId, "snippet, authorDetails").execute();
                List<LiveChatMessage> messagesList = listResponse.getItems();
                List<FbComment> commentList = new ArrayList<>();
                // Messages without display content are skipped; each one kept becomes an FbComment
                // built from its id, its text, and the author's channel id, name and picture URL.
                for(LiveChatMessage message : messagesList) {
                    LiveChatMessageSnippet snippet = message.getSnippet();
                    if(snippet.getHasDisplayContent()) {
                        LiveChatMessageAuthorDetails details = message.getAuthorDetails();
                        commentList.add(new FbComment(message.getId(), snippet.getDisplayMessage(), details.getChannelId(), details.getDisplayName(), details.getProfileImageUrl()));
                    }
                }
                // An empty but non-null list still goes to onMessages, not onEmpty.
                return commentList;
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                cancel(true);
                // Returns null and cancels, so the caller hears onEmpty through onCancelled.
                return null;
            }
        }
    }



    // Parcel
    protected LiveActionYt(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; any change to one side
        // must be made to the other.
        title = in.readString();
        broadcastId = in.readString();
        startTime = in.readLong();
        ingestUrl = in.readString();
        thumbnailPath = in.readString();
        privacy = in.readString();
        accountName = in.readString();
        eventId = in.readString();
        streamId = in.readString();
        chatId = in.readString();
    }

    public static final Creator<LiveActionYt> CREATOR = new Creator<LiveActionYt>() {
        @Override
        public LiveActionYt createFromParcel(Parcel in) {
            return new LiveActionYt(in);
        }

        @Override
        public LiveActionYt[] newArray(int size) {
            return new LiveActionYt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor. The client, the start task and the handler are not
        // written, so they start empty after unparcelling.
        dest.writeString(title);
        dest.writeString(broadcastId);
        dest.writeLong(startTime);
        dest.writeString(ingestUrl);
        dest.writeString(thumbnailPath);
        dest.writeString(privacy);
        dest.writeString(accountName);
        dest.writeString(eventId);
        dest.writeString(streamId);
        dest.writeString(chatId);
    }
}
