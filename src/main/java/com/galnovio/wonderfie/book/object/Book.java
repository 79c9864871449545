/*
 * Parcelable model of a book with an id, title, cover picture, album number, share link and image,
 * a JSON page array, a layers string, a template sequence, create and update times, an owner User
 * and a BookCounter. writeToParcel and the protected final readFromParcel walk these fields in one
 * fixed order. MyBook extends that parcel by appending its own fields after Book's, so Book's two
 * methods must always change together. Apart from parceling, the class only stores values through
 * its getters and setters.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class Book implements Parcelable {

    public static final Creator<Book> CREATOR = new Creator() {
        public final Book[] newArray(int size) {
            return new Book[size];
        }

        public final Book createFromParcel(Parcel source) {
            return new Book(source);
        }
    };
    private String albumNbr;
    private long createTime;
    private String frontPic;
    /**
     * extraInfo is not part of the parcel, so a Book rebuilt from a Parcel has it null.
     */
    private JSONObject extraInfo;
    private int id;
    private BookCounter counter;
    private JSONArray pages;
    private String layers;
    private String shareLink;
    private User owner;
    private String title;
    private int tplSeq;
    private String shareImageUrl;
    private long updateTime;

    public Book() {
    }

    private Book(Parcel source) {
        readFromParcel(source);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(frontPic);
        dest.writeString(albumNbr);
        dest.writeString(shareLink);
        dest.writeString(shareImageUrl);
        // A null page array is written as "", so the slot is always present and later fields keep
        // their positions. readFromParcel treats the empty string as "no pages".
        dest.writeString(pages != null ? pages.toString() : "");
        dest.writeString(layers);
        dest.writeInt(tplSeq);
        dest.writeLong(createTime);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(updateTime);
    }

    protected final void readFromParcel(Parcel source) {
        id = source.readInt();
        title = source.readString();
        frontPic = source.readString();
        albumNbr = source.readString();
        shareLink = source.readString();
        shareImageUrl = source.readString();
        String pagesString = source.readString();
        // A string that is not a valid JSON array is only logged. pages stays as it was (null on a
        // freshly created object) and reading continues with the next field.
        if (!TextUtils.isEmpty(pagesString)) {
            try {
                pages = new JSONArray(pagesString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        layers = source.readString();
        tplSeq = source.readInt();
        createTime = source.readLong();
        // owner and counter are nested Parcelables written with their class names, so this class
        // loader must resolve them. Either one may be null, and readParcelable then returns null.
        owner = source.readParcelable(getClass().getClassLoader());
        counter = source.readParcelable(getClass().getClassLoader());
        updateTime = source.readLong();
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getFrontPic() {
        return frontPic;
    }

    public final void setFrontPic(String frontPic) {
        this.frontPic = frontPic;
    }

    public final String getAlbumNbr() {
        return albumNbr;
    }

    public final void setAlbumNbr(String albumNbr) {
        this.albumNbr = albumNbr;
    }

    public final String getShareLink() {
        return shareLink;
    }

    public final void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public final String getShareImageUrl() {
        return shareImageUrl;
    }

    public final void setShareImageUrl(String shareImageUrl) {
        this.shareImageUrl = shareImageUrl;
    }

    public final JSONArray getPages() {
        return pages;
    }

    public final void setPages(JSONArray pages) {
        this.pages = pages;
    }

    public final String getLayers() {
        return layers;
    }

    public final void setLayers(String layers) {
        this.layers = layers;
    }

    public final JSONObject getExtraInfo() {
        return extraInfo;
    }

    public final void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final int getTplSeq() {
        return tplSeq;
    }

    public final void setTplSeq(int tplSeq) {
        this.tplSeq = tplSeq;
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final User getOwner() {
        return owner;
    }

    public final void setOwner(User owner) {
        this.owner = owner;
    }

    public final BookCounter getCounter() {
        return counter;
    }

    public final void setCounter(BookCounter counter) {
        this.counter = counter;
    }

    public final long getUpdateTime() {
        return updateTime;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int describeContents() {
        return 0;
    }
}
