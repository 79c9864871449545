/*
 * Holds one comment's text, creation time, id and author, and also fronts a BookCommentStore for
 * loading comment pages by key. The store is created lazily and belongs to the instance, so
 * hasMoreComments reflects only the loads run through that same instance.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.LoadCallback;

import java.util.List;

public final class BookComment {
    private String content;
    private long createTime;
    private int id;
    private BookCommentStore store;
    private User user;

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final User getUser() {
        return this.user;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    /**
     * Synchronized so that two threads starting a load at the same time get one shared store
     * rather than two.
     */
    private synchronized BookCommentStore getStore() {
        if (this.store == null) {
            this.store = new BookCommentStore();
        }

        return this.store;
    }

    public final boolean hasMoreComments() {
        return this.getStore().isMoreAvailable();
    }

    public final List<BookComment> loadFirstPage(String key) {
        return this.getStore().loadFirstPage(key);
    }

    public final void loadLatestComments(String key, LoadCallback<BookComment> callback) {
        this.getStore().loadLatestComments(key, callback);
    }

    public final void loadOlderComments(String key, LoadCallback<BookComment> callback) {
        this.getStore().loadOlderComments(key, callback);
    }
}
