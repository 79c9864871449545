/*
 * Groups media items under one album id and name, and carries them across a Parcel. Adding an item
 * stamps it with the album's id, and two albums are equal when their ids match.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlbumItem extends MediaItem implements Parcelable {

	private int id;
	private String name;
	private List<ImageItem> images;

	public AlbumItem(int id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.images = new ArrayList<>();
	}
	
	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}
	
	public final List<ImageItem> getImages() {
		return images;
	}

	/**
	 * Recreates the list if it is null, then writes this album's id into the item so the item
	 * records its owner.
	 */
	public final void addImage(ImageItem image) {
		if (images == null) {
			images = new ArrayList<>();
		}
		image.setAlbumId(id);
		images.add(image);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof AlbumItem) {
			AlbumItem rItem = (AlbumItem) obj;
			return rItem.id == this.id;
		} else {
			return false;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor below: id, name, path, thumbnail, then
	 * the image list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(thumbnail);
		dest.writeList(images);
	}

	public static final Parcelable.Creator<AlbumItem> CREATOR = new Creator<AlbumItem>() {

		@Override
		public AlbumItem createFromParcel(Parcel source) {
			return new AlbumItem(source);
		}

		@Override
		public AlbumItem[] newArray(int size) {
			return new AlbumItem[size];
		}
	};
	
	public AlbumItem(Parcel source) {
		id = source.readInt();
		name = source.readString();
		path = source.readString();
		thumbnail = source.readString();
		images = new ArrayList<>();
		// The class loader is passed so readList can rebuild the ImageItem entries in the list.
		source.readList(images, getClass().getClassLoader());
	}
}
