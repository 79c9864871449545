package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

/**
 * Book plus publish, lock, favorite, download and comment flags, counts and share data. Its parcel
 * holds Book's fields followed by its own.
 */
public class MyBook extends Book {

    private boolean allowComment, published, locked, allowDownload, favorite;
    private int pageCount, readCount, shareCount;
    private String coverUrl, shareUrl, shareText;

	public static final Parcelable.Creator<MyBook> CREATOR = new Parcelable.Creator() {
		public final MyBook[] newArray(int size) {
			return new MyBook[size];
		}

		public final MyBook createFromParcel(Parcel in) {
			return new MyBook(in);
		}
	};

	/**
	 * Download and comments are allowed by default, and favorite starts false.
	 */
	public MyBook() {
		this.favorite = false;
		this.allowDownload = true;
		this.allowComment = true;
	}

    private MyBook(Parcel in) {
        // Every default set here is overwritten by the values read below.
        this.favorite = false;
        this.allowDownload = true;
        this.allowComment = true;
        // Base fields must be read first, because writeToParcel calls super before writing its own
        // fields.
        readFromParcel(in);
        this.coverUrl = in.readString();
        this.shareUrl = in.readString();
        this.shareText = in.readString();
        // Booleans are stored as ints, and any nonzero value reads as true. The order here must
        // match writeToParcel exactly.
        this.published = in.readInt() != 0;
        this.locked = in.readInt() != 0;
        this.pageCount = in.readInt();
        this.readCount = in.readInt();
        this.shareCount = in.readInt();
        this.favorite = in.readInt() != 0;
        this.allowDownload = in.readInt() != 0;
        this.allowComment = in.readInt() != 0;
    }

	public final String getCoverUrl() {
		return this.coverUrl;
	}

	public final void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public final String getShareUrl() {
		return this.shareUrl;
	}

	public final void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public final String getShareText() {
		return this.shareText;
	}

	public final void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public final boolean isPublished() {
		return this.published;
	}

	public final void setPublished(boolean published) {
		this.published = published;
	}

	public final boolean isLocked() {
		return this.locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

    public final int getPageCount() {
        return this.pageCount;
    }

    public final void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public final int getReadCount() {
        return this.readCount;
    }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public final int getShareCount() {
        return this.shareCount;
    }

    public final void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final boolean isAllowDownload() {
        return this.allowDownload;
    }

    public final void setAllowDownload(boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public final boolean isAllowComment() {
        return this.allowComment;
    }

    public final void setAllowComment(boolean allowComment) {
        this.allowComment = allowComment;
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
        super.writeToParcel(dest, flags);
        dest.writeString(this.coverUrl);
        dest.writeString(this.shareUrl);
        dest.writeString(this.shareText);
        dest.writeInt(this.published ? 1 : 0);
        dest.writeInt(this.locked ? 1 : 0);
        dest.writeInt(this.pageCount);
        dest.writeInt(this.readCount);
        dest.writeInt(this.shareCount);
        dest.writeInt(this.favorite ? 1 : 0);
        dest.writeInt(this.allowDownload ? 1 : 0);
        dest.writeInt(this.allowComment ? 1 : 0);
    }
}
