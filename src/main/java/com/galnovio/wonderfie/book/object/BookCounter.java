/*
 * Parcelable holder for the like and comment counts that Book carries as its counter field and
 * writes with writeParcelable. CREATOR rebuilds it through the private Parcel constructor.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of like and comment counts.
 */
public class BookCounter implements Parcelable {

    public static final Creator<BookCounter> CREATOR = new Creator() {
        public final BookCounter[] newArray(int size) {
            return new BookCounter[size];
        }

        public final BookCounter createFromParcel(Parcel source) {
            return new BookCounter(source);
        }
    };
    /**
     * Both counts start at 0 from the no-arg constructor, and the setters accept any int,
     * negatives included.
     */
    private int likeCount, commentCount;

    public BookCounter() {
    }

    /**
     * Reads likeCount then commentCount, the order writeToParcel writes them. Changing one side
     * alone silently swaps the two counts.
     */
    private BookCounter(Parcel in) {
        this.likeCount = in.readInt();
        this.commentCount = in.readInt();
    }

    public final int getLikeCount() {
        return likeCount;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final int getCommentCount() {
        return commentCount;
    }

    public final void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
    }
}
