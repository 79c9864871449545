package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of view and like counts.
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
    private int viewCount, likeCount;

    public BookCounter() {
    }

    /**
     * Reads viewCount then likeCount, the order writeToParcel writes them. Changing one side alone
     * silently swaps the two counts.
     */
    private BookCounter(Parcel in) {
        this.viewCount = in.readInt();
        this.likeCount = in.readInt();
    }

    public final int getViewCount() {
        return viewCount;
    }

    public final void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public final int getLikeCount() {
        return likeCount;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
    }
}
