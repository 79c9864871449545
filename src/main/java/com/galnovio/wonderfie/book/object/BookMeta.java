package com.galnovio.wonderfie.book.object;

/**
 * 书籍的元信息
 */
public final class BookMeta {
    /**
     * Stays null until setCoverUrl is called.
     */
    private String coverUrl;
    /**
     * Stored exactly as given; zero or negative counts are not checked here.
     */
    private int pageCount;
    // 书名
    private String title;
    // 最后修改时间
    private long modifiedTime;
    // 书籍状态
    private int status;

    public final int getPageCount() {
        return pageCount;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getCoverUrl() {
        return coverUrl;
    }

    public final void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public final long getModifiedTime() {
        return modifiedTime;
    }

    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
