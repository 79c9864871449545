package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable value holding expValue, a description and four flags.
 */
public class BookExpCg implements Parcelable {
    public static final Creator<BookExpCg> CREATOR = new Creator<BookExpCg>() {
        public final BookExpCg[] newArray(int size) {
            return new BookExpCg[size];
        }

        public final BookExpCg createFromParcel(Parcel in) {
            return new BookExpCg(in);
        }
    };
    private int expValue;
    private String description;
    private boolean shared;
    private boolean liked;
    private boolean finished;
    private boolean firstRead;

    protected BookExpCg(Parcel in) {
        this.expValue = in.readInt();
        this.description = in.readString();
        // Parcel order is expValue, description, then firstRead, shared, liked and finished, one
        // byte each (1 true, 0 false). This differs from the field declaration order, and
        // writeToParcel must keep the same sequence.
        this.firstRead = in.readByte() != 0;
        this.shared = in.readByte() != 0;
        this.liked = in.readByte() != 0;
        this.finished = in.readByte() != 0;
    }

    public final int getExpValue() {
        return expValue;
    }

    public final void setExpValue(int expValue) {
        this.expValue = expValue;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final boolean isFirstRead() {
        return firstRead;
    }

    public final void setFirstRead(boolean firstRead) {
        this.firstRead = firstRead;
    }

    public final boolean isShared() {
        return shared;
    }

    public final void setShared(boolean shared) {
        this.shared = shared;
    }

    public final boolean isLiked() {
        return liked;
    }

    public final void setLiked(boolean liked) {
        this.liked = liked;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public BookExpCg() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.expValue);
        dest.writeString(this.description);
        dest.writeByte((byte) (this.firstRead ? 1 : 0));
        dest.writeByte((byte) (this.shared ? 1 : 0));
        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeByte((byte) (this.finished ? 1 : 0));
    }
}
