/*
 * Holds the file and thumbnail paths shared by albums and items; subclasses in this package assign
 * them directly.
 */
package com.galnovio.wonderfie.photo.object;

public class MediaItem {

	String path, thumbnail;
	
	public final String getPath() {
		return path;
	}
	public final void setPath(String path) {
		this.path = path;
	}
	public final String getThumbnail() {
		return thumbnail;
	}
	public final void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
