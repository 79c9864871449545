/*
 * Holds one entry of a book list (position, title, owner, cache key, the wrapped MyBook and a
 * last-updated time) through plain accessors. Message paging goes to a BookMsgCache that is
 * created on first use. The first call to hasMoreMessages, loadNewMessages or loadOlderMessages
 * creates it, and every later call on the same item reuses that one cache.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.cache.BookMsgCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.LoadCallback;

/**
 * 书籍列表项目
 */
public final class BookItem{
    private int position;
    private String title;
    private User owner;
    private String cacheKey;
    private MyBook book;
    private long lastUpdated;
    /**
     * Null until the first message call; only getMsgCache assigns it.
     */
    private BookMsgCache msgCache;

    public final void setPosition(int position) {
        this.position = position;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final User getOwner() {
        return owner;
    }

    public final void setOwner(User owner) {
        this.owner = owner;
    }

    public final String getCacheKey() {
        return cacheKey;
    }

    public final void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public final MyBook getBook() {
        return book;
    }

    public final void setBook(MyBook book) {
        this.book = book;
    }

    public final long getLastUpdated() {
        return lastUpdated;
    }

    public final void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Synchronized so that two threads hitting the message methods at once cannot each create a
     * BookMsgCache, which would leave one caller holding a cache the item no longer keeps.
     */
    private synchronized BookMsgCache getMsgCache(){
        if (msgCache == null){
            msgCache = new BookMsgCache();
        }
        return msgCache;
    }

    /**
     * Returns the msgCache's isHasMore value. The first call creates the msgCache.
     */
    public final boolean hasMoreMessages(){
        return getMsgCache().isHasMore();
    }

    /**
     * Forwards the callback to loadNewMessages on this item's msgCache.
     */
    public final void loadNewMessages(LoadCallback<BookItem> callback){
        getMsgCache().loadNewMessages(callback);
    }

    /**
     * Forwards the callback to loadOlderMessages on the same msgCache.
     */
    public final void loadOlderMessages(LoadCallback<BookItem> callback){
        getMsgCache().loadOlderMessages(callback);
    }
}
