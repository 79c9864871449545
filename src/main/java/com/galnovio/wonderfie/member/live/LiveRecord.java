/*
 * Plain data holder for one recorded live video, giving its title, thumbnail and play URLs,
 * creation time string, platform code, duration in seconds and record id; two records count as
 * equal when their record ids match.
 */
package com.galnovio.wonderfie.member.live;

public final class LiveRecord {
    String title;
    String imageUrl;
    String playUrl;
    String createdAt;
    int platform;
    long duration;// 视频时长（秒）
    /**
     * Used as the key of the selection maps, as the adapter's item id and in delete requests.
     */
    int recordId;// 录播内容ID

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getPlayUrl() {
        return playUrl;
    }

    public final void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final int getPlatform() {
        return platform;
    }

    public final void setPlatform(int platform) {
        this.platform = platform;
    }

    public final long getDuration() {
        return duration;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    @Override
    public final boolean equals(Object o) {
        // Only recordId is compared, so copies of the same record from different fetches count as
        // equal; the removeAll in BroadcastLiveRecordActivity depends on this.
        return o != null && (o instanceof LiveRecord) && recordId == ((LiveRecord) o).recordId;
    }
}
