package com.galnovio.wonderfie.book.object;

/**
 * 书籍的元信息
 */
public final class BookMeta {
    /**
     * Stays null until setTagName is called.
     */
    private String tagName;
    /**
     * Stored exactly as given; zero or negative seqs are not checked here.
     */
    private int tagSeq;
    // 所属会员
    private String memberSeq;
    // 最后修改时间
    private long modifiedTime;
    // 标签下的书籍数
    private int bookCount;

    public final int getTagSeq() {
        return tagSeq;
    }

    public final void setTagSeq(int tagSeq) {
        this.tagSeq = tagSeq;
    }

    public final void setMemberSeq(String memberSeq) {
        this.memberSeq = memberSeq;
    }

    public final String getTagName() {
        return tagName;
    }

    public final void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public final long getModifiedTime() {
        return modifiedTime;
    }

    public final void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public final int getBookCount() {
        return bookCount;
    }

    public final void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }
}
