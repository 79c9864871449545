/*
 * Parcelable value holder for an int value, a description and four boolean flags. The Parcel
 * constructor and writeToParcel must walk the fields in the same sequence for a round trip to keep
 * every value.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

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
    private boolean likesListed;
    private boolean commentsListed;
    private boolean marked;
    private boolean userListed;

    /**
     * Protected, so subclasses can reuse it; CREATOR calls it for every unparceled instance.
     */
    protected BookExpCg(Parcel in) {
        this.expValue = in.readInt();
        this.description = in.readString();
        // Parcel order is expValue, description, then userListed, likesListed, commentsListed and
        // marked, one byte each (1 true, 0 false). This differs from the field declaration order,
        // and writeToParcel must keep the same sequence.
        this.userListed = in.readByte() != 0;
        this.likesListed = in.readByte() != 0;
        this.commentsListed = in.readByte() != 0;
        this.marked = in.readByte() != 0;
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

    public final boolean isUserListed() {
        return userListed;
    }

    public final void setUserListed(boolean userListed) {
        this.userListed = userListed;
    }

    public final boolean isLikesListed() {
        return likesListed;
    }

    public final void setLikesListed(boolean likesListed) {
        this.likesListed = likesListed;
    }

    public final boolean isCommentsListed() {
        return commentsListed;
    }

    public final void setCommentsListed(boolean commentsListed) {
        this.commentsListed = commentsListed;
    }

    public final boolean isMarked() {
        return marked;
    }

    public final void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * All flags start false, expValue starts at 0 and description starts null.
     */
    public BookExpCg() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.expValue);
        dest.writeString(this.description);
        // Each flag is written as 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.userListed ? 1 : 0));
        dest.writeByte((byte) (this.likesListed ? 1 : 0));
        dest.writeByte((byte) (this.commentsListed ? 1 : 0));
        dest.writeByte((byte) (this.marked ? 1 : 0));
    }
}
