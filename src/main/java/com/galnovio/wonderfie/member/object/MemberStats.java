package com.galnovio.wonderfie.member.object;

/**
 * A user's counts as kept in usercnt_mstr: albums, followers, following, likes, and the user
 * tick they were read at.
 */
public final class MemberStats {

    private int albumCount;
    private int followerCount;
    private int followingCount;
    private int likeCount;
    private int tick;

    public final int getAlbumCount() {
        return this.albumCount;
    }

    public final void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    /**
     * The album count, shown as the number of books.
     */
    public final int getBookCount() {
        return this.albumCount;
    }

    public final int getFollowerCount() {
        return this.followerCount;
    }

    public final void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public final int getFollowingCount() {
        return this.followingCount;
    }

    public final void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public final int getLikeCount() {
        return this.likeCount;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final int getTick() {
        return this.tick;
    }

    public final void setTick(int tick) {
        this.tick = tick;
    }
}
