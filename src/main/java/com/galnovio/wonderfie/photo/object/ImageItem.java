/*
 * Describes one image or video from the MediaStore, with its id, owning album, modification time
 * and, for videos, a duration, and carries it across a Parcel. Equality and hash both use only the
 * id.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem extends MediaItem implements Parcelable {

	private int id;
	private int albumId;
	private long dateModified;

	private String title;

	private String mimeType;

	private String note;
	private String tag;

	private boolean isVideo;
	private long duration;
	
	/**
	 * Builds an image item: isVideo stays false and duration stays 0.
	 */
	public ImageItem(int id, String path, String thumbnail) {
		this.id = id;
		this.path = path;
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Any item built this way is a video, whatever duration is passed.
	 */
	public ImageItem(int id, String path, String thumbnail, long duration) {
		this.id = id;
		this.path = path;
		this.thumbnail = thumbnail;
		isVideo = true;
		this.duration = duration;
	}
	
	public final void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public final long getDateModified() {
		return dateModified;
	}
	
	public final void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public final boolean isVideo() {
		return isVideo;
	}

	public final long getDuration() {
		return duration;
	}

	/**
	 * Equality by id alone matches hashCode, so hash-based sets and list lookups agree.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof ImageItem) {
			ImageItem rItem = (ImageItem) obj;
			return rItem.id == this.id;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order is the contract with the Parcel constructor; a new field must go at the same
	 * position in both. The video flag is written as an int, 1 for video.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(path);
		dest.writeString(thumbnail);
		dest.writeInt(albumId);
		dest.writeLong(dateModified);
		dest.writeString(title);
		dest.writeString(mimeType);
		dest.writeString(note);
		dest.writeString(tag);
		dest.writeInt(isVideo ? 1 : 0);
		dest.writeLong(duration);
	}
	
	public static final Parcelable.Creator<ImageItem> CREATOR = new Creator<ImageItem>() {

		@Override
		public ImageItem createFromParcel(Parcel source) {
			return new ImageItem(source);
		}

		@Override
		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};
	
	public ImageItem(Parcel source) {
		id = source.readInt();
		path = source.readString();
		thumbnail = source.readString();
		albumId = source.readInt();
		dateModified = source.readLong();
		title = source.readString();
		mimeType = source.readString();
		note = source.readString();
		tag = source.readString();
		isVideo = source.readInt() == 1;
		duration = source.readLong();
	}
	
	private ImageItem() {
		
	}
}
