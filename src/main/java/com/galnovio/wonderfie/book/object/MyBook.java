/*
 * Extends Book with a member sequence, share URL and count, config, book and sub types, and five
 * status flags, stored in the same Parcel after Book's fields. The Parcel constructor calls
 * Book.readFromParcel before reading its own fields, mirroring writeToParcel calling super first.
 * Reordering either side shifts every later value. getDefaultImage derives a cover from Book's
 * JSON pages.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

/**
 * Book plus downloaded, synced, deleted, download and front-synced flags, types and share data.
 * Its parcel holds Book's fields followed by its own.
 */
public class MyBook extends Book {

    private boolean frontSynced, downloaded, synced, allowDownload, deleted;
    private int bookType, subType, shareCount;
    private String memberSeq, shareUrl, config;

	/**
	 * MyBook declares its own CREATOR so that unparceling through it yields a MyBook with the
	 * extra fields; Book.CREATOR would read only Book's part and stop.
	 */
	public static final Parcelable.Creator<MyBook> CREATOR = new Parcelable.Creator() {
		public final MyBook[] newArray(int size) {
			return new MyBook[size];
		}

		public final MyBook createFromParcel(Parcel in) {
			return new MyBook(in);
		}
	};

	/**
	 * Download is allowed and the front picture counts as synced by default; deleted starts false.
	 */
	public MyBook() {
		this.deleted = false;
		this.allowDownload = true;
		this.frontSynced = true;
	}

    /**
     * Sets the same defaults as the public constructor, but every one of them is then overwritten
     * by the parcel values read below.
     */
    private MyBook(Parcel in) {
        this.deleted = false;
        this.allowDownload = true;
        this.frontSynced = true;
        // Book's fields come first in the parcel, so they must be read before any MyBook field.
        readFromParcel(in);
        this.memberSeq = in.readString();
        this.shareUrl = in.readString();
        this.config = in.readString();
        // Booleans travel as ints, and any nonzero value reads as true.
        this.downloaded = in.readInt() != 0;
        this.synced = in.readInt() != 0;
        this.bookType = in.readInt();
        this.subType = in.readInt();
        this.shareCount = in.readInt();
        this.deleted = in.readInt() != 0;
        this.allowDownload = in.readInt() != 0;
        this.frontSynced = in.readInt() != 0;
    }

	public final String getMemberSeq() {
		return this.memberSeq;
	}

	public final void setMemberSeq(String memberSeq) {
		this.memberSeq = memberSeq;
	}

	public final String getShareUrl() {
		return this.shareUrl;
	}

	public final void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public final String getConfig() {
		return this.config;
	}

	public final void setConfig(String config) {
		this.config = config;
	}

	public final boolean isDownloaded() {
		return this.downloaded;
	}

	public final void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public final boolean isSynced() {
		return this.synced;
	}

	public final void setSynced(boolean synced) {
		this.synced = synced;
	}

    public final int getBookType() {
        return this.bookType;
    }

    public final void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public final int getSubType() {
        return this.subType;
    }

    public final void setSubType(int subType) {
        this.subType = subType;
    }

    public final int getShareCount() {
        return this.shareCount;
    }

    public final void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public final boolean isDeleted() {
        return this.deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public final boolean isAllowDownload() {
        return this.allowDownload;
    }

    public final void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public final boolean isFrontSynced() {
        return this.frontSynced;
    }

    public final void setFrontSynced(boolean frontSynced) {
        this.frontSynced = frontSynced;
    }

    /**
     * The first page, used as the cover when the book has no front picture; "" without pages.
     */
    public final String getDefaultImage() {
        JSONArray pages = getPages();
        if (pages == null || pages.length() == 0) {
            return "";
        }
        return pages.optString(0, "");
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Called first so that Book's fields come before these, in the order the Parcel
        // constructor expects.
        super.writeToParcel(dest, flags);
        dest.writeString(this.memberSeq);
        dest.writeString(this.shareUrl);
        dest.writeString(this.config);
        dest.writeInt(this.downloaded ? 1 : 0);
        dest.writeInt(this.synced ? 1 : 0);
        dest.writeInt(this.bookType);
        dest.writeInt(this.subType);
        dest.writeInt(this.shareCount);
        dest.writeInt(this.deleted ? 1 : 0);
        dest.writeInt(this.allowDownload ? 1 : 0);
        dest.writeInt(this.frontSynced ? 1 : 0);
    }
}
