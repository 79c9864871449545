/*
 * Abstract base for one live broadcast on one platform. It holds the broadcast data that callers
 * fill in through setters, and the platform's server work (start, stop, status, delete, privacy,
 * chat) is left to subclasses, which report back through the nested callback interfaces.
 * publishStream is the one concrete flow: it hands the stored title, thumbnail, id and start time
 * to LiveCache and then records an analytics event for the platform.
 */
package com.torrodor.live;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.member.social.LiveCache;

import java.io.File;
import java.util.List;

public abstract class LiveAction {

    /**
     * Shared with subclasses; publishStream reads broadcastId, startTime, title and thumbnailPath,
     * so set them before calling it.
     */
    protected String broadcastId, ingestUrl, thumbnailPath, title;
    protected long startTime;
    protected Handler handler;

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }
    public abstract boolean isReady();
    public final String getBroadcastId() {
        return broadcastId;
    }
    public final void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }
    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public final void setIngestUrl(String ingestUrl) {
        this.ingestUrl = ingestUrl;
    }
    public final String getIngestUrl() {
        return ingestUrl;
    }
    public abstract String getStreamKey();
    public final String getTitle() {
        return title;
    }
    public final void setTitle(String title) {
        this.title = title;
    }
    public final void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
    public abstract int getPlatform();
    public abstract String getPlaybackUrl();
    public abstract void setPrivacyIndex(int privacyIndex);
    /**
     * Defaults that subclasses may override: chat off, recording allowed, scope shown instead of a
     * target, and no share name or cover URL.
     */
    public boolean isChatEnabled() {
        return false;
    }

    /**
     * <p> Publishes the live with its title and thumbnail; without a thumbnail file DCIM/firstFrame.jpeg is used.
     */
    public final void publishStream(final LiveCache.AddLiveCallback callback) {
        // A null or empty title fails at once through callback.onFailure, and LiveCache is never
        // called.
        if(!TextUtils.isEmpty(title)) {
            final int platform = getPlatform();
            // The thumbnail is used only if the path is non-null and names an existing regular
            // file, so a directory or a deleted file also falls back to the default image.
            LiveCache.addLive(broadcastId, platform, startTime, title,
                    thumbnailPath != null && new File(thumbnailPath).isFile()
                            ? thumbnailPath
                            : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/firstFrame.jpeg",
                    new LiveCache.AddLiveCallback() {
                        @Override
                        public void onSuccess() {
                            // The caller is told first, then analytics runs: platform 0 reports
                            // through reportLiveFbPublish, 1 through reportLiveYtPublish, and any
                            // other platform reports nothing.
                            callback.onSuccess();
                            if(platform == 0) {
                                GaReporter.getInstance().reportLiveFbPublish();
                            } else if(platform == 1) {
                                GaReporter.getInstance().reportLiveYtPublish();
                            }
                        }

                        @Override
                        public void onFailure() {
                            callback.onFailure();
                        }
                    });
        } else {
            callback.onFailure();
        }
    }
    /**
     * Server operations are asynchronous; each result arrives later through the given callback
     * rather than as a return value.
     */
    public abstract void startBroadcast(StartCallback callback);
    public abstract void stopBroadcast(StopCallback callback);
    public abstract void checkStatus(StatusCallback callback);
    public abstract void deleteBroadcast(ActionCallback callback);
    public abstract int getPrivacyIconRes();
    public abstract void changePrivacy(int index, PrivacyCallback callback);
    public abstract int getPrivacyIndex();
    public abstract void fetchReactions(List<LiveItem> reactions);
    public abstract void fetchChat(ChatCallback callback);
    public boolean isRecordable() {
        return true;
    }
    /**
     * A live on the user's own timeline is shown by its privacy scope; a subclass that can post to
     * a page or group shows that target's name and picture instead.
     */
    public boolean isScopeShare() {
        return true;
    }
    public String getShareName() {
        return null;
    }
    public String getCoverUrl() {
        return null;
    }
    /**
     * The privacy choices, rows live_privacy_public, live_privacy_friends and live_privacy_self.
     */
    public int getPrivacyLayout() {
        return R.layout.gw_live_privacy;
    }
    /**
     * onProgress carries a step number with a hint text, then exactly one of onStarted or
     * onFailure ends the start.
     */
    public interface StartCallback {
        void onProgress(int progress, String msg);
        void onStarted();
        void onFailure();
    }

    public interface StopCallback {
    }

    /**
     * onResult tells whether the broadcast may be closed; onSuccess is the path a subclass may
     * take instead of onResult.
     */
    public interface StatusCallback {
        void onResult(boolean canClose);
        void onSuccess();
    }

    public interface ActionCallback {
        void onSuccess();
        void onFailure();
    }

    public interface PrivacyCallback {
        void onSuccess();
        void onFailure();
    }

    public interface ChatCallback {
        void onMessages(List<FbComment> messages);
        void onEmpty();
    }
}
