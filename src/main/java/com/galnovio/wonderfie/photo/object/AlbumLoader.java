/*
 * Scans the MediaStore for images and, if asked, videos, groups them by bucket into AlbumItem
 * lists, and derives pager and grid data from them. getAlbums builds the lists through
 * loadImageAlbums and loadVideoAlbums, which share one bucket map, so a bucket holding both kinds
 * becomes one album, and it puts a combined all album first. Two static lists guarded by cacheLock
 * hold results that refreshCache stores and clearCache drops. buildImageListMap and
 * buildDateSections then turn images into a pager position or date section headers.
 */
package com.galnovio.wonderfie.photo.object;

import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.FileTypeChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 加载相册
 *
 */
public class AlbumLoader {

	private static final Object cacheLock = new Object();
	/**
	 * Cached result per mode; null means not built, and getAlbums rescans on every call until
	 * refreshCache fills it.
	 */
	private static List<AlbumItem> albumsWithoutVideo, albumsWithVideo;
	
	/**
	 * Returns the cached list for the mode if present; otherwise scans afresh and returns the new
	 * list without storing it. The lock is reentrant, which lets refreshCache call this while
	 * holding it.
	 */
	public static List<AlbumItem> getAlbums(boolean withVideo) {
		synchronized (cacheLock) {
			AppLog.error(AlbumLoader.class, "hasVideo:" + withVideo);
			if (withVideo) {
				if (albumsWithVideo != null) {
					return albumsWithVideo;
				}
			} else {
				if (albumsWithoutVideo != null) {
					return albumsWithoutVideo;
				}
			}
			AppLog.info(AlbumLoader.class, "start getAlbumData ");
			List<AlbumItem> albums = new ArrayList<>();
			SparseArray<AlbumItem> albumArr = new SparseArray<>();
			AlbumItem allImageAlbum = loadImageAlbums(albums, albumArr, null);
			// Videos are added into the same all album the image pass made, so that album mixes
			// both kinds; without video the image-only all album is used as is.
			AlbumItem allMediaAlbum = withVideo ? loadVideoAlbums(albums, albumArr, allImageAlbum)
					: allImageAlbum;
			if (allMediaAlbum != null) {
				// Inserting at index 0 puts the all album before the bucket albums, which keep the
				// order their buckets first appeared in the scans.
				albums.add(0, allMediaAlbum);
			}
			for (AlbumItem album : albums) {
				List<ImageItem> images = album.getImages();
				if (images != null) {
					// The all album is sorted too, so images and videos interleave newest first by
					// file modification time.
					Collections.sort(images, new DescendingDateComparator());
				}
			}
			AppLog.info(AlbumLoader.class, "end getAlbumData");
			return albums;
		}
	}

	private static AlbumItem loadImageAlbums(List<AlbumItem> albums,
			SparseArray<AlbumItem> albumArr, AlbumItem allItemAlbum) {
		// Thumbnail paths keyed by image id; an image with no entry gets a null thumbnail.
		LongSparseArray<String> thumbs = new LongSparseArray<>();
		String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.DATA };
		Cursor thumbCursor = WFApp.getInstance().getContentResolver().query( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
				, projection, null, null, null);
		if (thumbCursor != null) {
			if (thumbCursor.getCount() > 0) {
				while (thumbCursor.moveToNext()) {
					thumbs.put(thumbCursor.getLong(thumbCursor.getColumnIndex(Images.Thumbnails.IMAGE_ID)),
							thumbCursor.getString(thumbCursor.getColumnIndex(Images.Thumbnails.DATA)));
				}
			}
			thumbCursor.close();
		}

		Cursor mediaCursor;
		AlbumItem allImageAlbum = allItemAlbum;
		projection = new String[] { Media.BUCKET_DISPLAY_NAME,
				Media.BUCKET_ID, Media._ID, Media.DATA };
		mediaCursor = Media.query(WFApp.getInstance().getContentResolver(),
				Media.EXTERNAL_CONTENT_URI, projection, null,
				Media.DATE_MODIFIED + " desc");
		if (mediaCursor != null) {
			if (mediaCursor.getCount() > 0) {
				while (mediaCursor.moveToNext()) {
					String path = mediaCursor.getString(mediaCursor
							.getColumnIndexOrThrow(Media.DATA));
					if (TextUtils.isEmpty(path) || !FileTypeChecker.isValidImage(path)) {
						continue;
					}
					File file = new File(path);
					if (!file.isFile()) {
						// 已经被用户从相册删除
						continue;
					}
					int id = mediaCursor.getInt(mediaCursor
							.getColumnIndex(Media._ID));
					int albumId = mediaCursor.getInt(mediaCursor
							.getColumnIndex(Media.BUCKET_ID));
					String albumName = mediaCursor
							.getString(mediaCursor
									.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));

					// The first row of a bucket creates its album, using that row's path as the
					// album path; albumArr stops later rows, and the video pass, from creating a
					// second album for the same bucket.
					AlbumItem album = albumArr.get(albumId);
					if (album == null) {
						album = new AlbumItem(albumId, albumName, path);
						albumArr.put(albumId, album);
						albums.add(album);
					}
					ImageItem image = new ImageItem(id, path, thumbs.get(id));
					image.setDateModified(file.lastModified());
					album.addImage(image);
					
					// The all album is created with id 0 on the first usable image, unless the
					// caller passed one in.
					if (allImageAlbum == null) {
						allImageAlbum = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), path);
					}
					allImageAlbum.addImage(image);
				}
			} else {
				// An empty query still yields an all album with no path; a null cursor instead
				// returns whatever was passed in, which is null when called from getAlbums.
				allImageAlbum = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), null);
			}
			mediaCursor.close();
		}
		return allImageAlbum;
	}

	private static AlbumItem loadVideoAlbums(List<AlbumItem> albums,
			SparseArray<AlbumItem> albumArr, AlbumItem allItemAlbum) {
		LongSparseArray<String> thumbs = new LongSparseArray<>();
		String[] projection = { MediaStore.Video.Thumbnails.VIDEO_ID,
				MediaStore.Video.Thumbnails.DATA };
		Cursor thumbCursor = WFApp.getInstance().getContentResolver().query( MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI
				, projection, null, null, null);
		if (thumbCursor != null) {
			if (thumbCursor.getCount() > 0) {
				while (thumbCursor.moveToNext()) {
					thumbs.put(thumbCursor.getLong(thumbCursor.getColumnIndex(Video.Thumbnails.VIDEO_ID)),
							thumbCursor.getString(thumbCursor.getColumnIndex(Video.Thumbnails.DATA)));
				}
			}
			thumbCursor.close();
		}

		Cursor mediaCursor;
		AlbumItem allVideoAlbum = allItemAlbum;
		projection = new String[] { Video.Media.BUCKET_DISPLAY_NAME,
				Video.Media.BUCKET_ID, Video.Media._ID, Video.Media.DATA, Video.Media.DURATION };
		// Only videos with a positive duration are queried, and rows are skipped only for an empty
		// path or a missing file, with no file-type check.
		mediaCursor = WFApp.getInstance().getContentResolver().query(
				Video.Media.EXTERNAL_CONTENT_URI, projection, Video.Media.DURATION + ">0",
				null, Video.Media.DATE_MODIFIED + " desc");
		if (mediaCursor != null) {
			if (mediaCursor.getCount() > 0) {
				while (mediaCursor.moveToNext()) {
					String path = mediaCursor.getString(mediaCursor
							.getColumnIndexOrThrow(Video.Media.DATA));
					if (TextUtils.isEmpty(path)) {
						continue;
					}
					File file = new File(path);
					if (!file.isFile()) {
						continue;
					}
					int id = mediaCursor.getInt(mediaCursor
							.getColumnIndex(Video.Media._ID));
					int albumId = mediaCursor.getInt(mediaCursor.getColumnIndex(Video.Media.BUCKET_ID));
					String albumName = mediaCursor.getString(mediaCursor
							.getColumnIndexOrThrow(Video.Media.BUCKET_DISPLAY_NAME));
					long duration = mediaCursor.getLong(mediaCursor
							.getColumnIndexOrThrow(Video.Media.DURATION));

					AlbumItem album = albumArr.get(albumId);
					if (album == null) {
						album = new AlbumItem(albumId, albumName, path);
						albumArr.put(albumId, album);
						albums.add(album);
					}
					ImageItem image = new ImageItem(id, path, thumbs.get(id), duration);
					image.setDateModified(file.lastModified());
					album.addImage(image);

					if (allVideoAlbum == null) {
						allVideoAlbum = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), path);
					}
					allVideoAlbum.addImage(image);
				}
			}
			mediaCursor.close();
		}
		return allVideoAlbum;
	}
	
	public static String cacheKeyOf(String path) {
		// The key is the external cache directory followed by the MD5 hex of the path's bytes in
		// the default charset, so equal paths give the same name.
		return FileStorage.getExternalCacheDirPath() + CommonUtils.md5Hex(path.getBytes());
	}
	
	public static void preloadAlbums() {
		// Runs refreshCache on a new thread so the MediaStore scans happen off the calling thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				refreshCache();
			}
		}).start();
	}
	
	/**
	 * Builds both lists and stores them, under the lock, for later getAlbums calls.
	 */
	public static void refreshCache() {
		// Because getAlbums returns any list already cached, a mode is rescanned only when its
		// field is null; call clearCache first to force new scans.
		synchronized (cacheLock) {
			albumsWithVideo = getAlbums(true);
			albumsWithoutVideo = getAlbums(false);
		}
	}
	
	public static void clearCache() {
		synchronized (cacheLock) {
			albumsWithVideo = null;
			albumsWithoutVideo = null;
		}
	}
	
	/**
	 * Local day number: shift by the default zone's offset at that instant, then divide by
	 * milliseconds per day. Example: 20:00 UTC on epoch day 0 in UTC+8 becomes 28 hours, giving
	 * day 1.
	 */
	private static long toEpochDay(long time) {
		return (time + TimeZone.getDefault().getOffset(time)) / 86400000;
	}

	/**
	 * Finds the album whose id equals albumId (0 for the all album) and returns a copy of its
	 * image list under imagelist, and under index the position of viewPagerImage in it. The index
	 * stays 0 when the album or path is not found, items whose file is gone never match, and if
	 * the path occurs twice the last match wins. viewPagerImage must not be null.
	 */
	public static Map<String, Object> buildImageListMap(
			final String viewPagerImage, final int albumId,
			final boolean hasVideo) {

		Map<String, Object> result = new HashMap<>();

		List<AlbumItem> albums = getAlbums(hasVideo);
		List<ImageItem> rtnList = new ArrayList<>();
		int index = 0;
		if (albums != null) {
			for (AlbumItem album : albums) {
				if (album.getId() == albumId) {
					rtnList.addAll(album.getImages());
					break;
				}
			}
		}
		int total = rtnList.size();
		for (int i = 0; i < total; i++) {
			ImageItem item = rtnList.get(i);
			if (!new File(item.getPath()).isFile()) {
				// 已删除的图片不参与定位
				continue;
			}
			if (viewPagerImage.equals(item.getPath())) {
				// 命中定位
				index = i;
			}
		}

		result.put("imagelist", rtnList);
		result.put("index", index);
		return result;
	}

	/**
	 * Label for one date section and the grid cell where that section's header starts.
	 */
	public static final class SectionHeader {
		String text;
		int offset;
		
		public final String getText() {
			return text;
		}
		public final int getOffset() {
			return offset;
		}
	}
	/**
	 * Date parts of one day's group as text, plus how many images the group holds.
	 */
	public static final class DateSection {
		String year, month, day, weekday;
		int count; // 相同日期共同一区间，此处记录其中图片数目

		public final String getYear() {
			return year;
		}
		public final String getMonth() {
			return month;
		}
		public final String getDay() {
			return day;
		}
		public final String getWeekday() {
			return weekday;
		}
		public final int getCount() {
			return count;
		}
	}
	
	/**
	 * Groups images, expected newest first, into one section per local calendar day. Returns the
	 * sections under sections, and under times a map from year, in first-seen order, to that
	 * year's headers. Each header's offset counts the grid cells before it, where every header
	 * fills one full row.
	 */
	public static Map<String, Object> buildDateSections(List<ImageItem> allImages, int columnCount) {
		AppLog.info(AlbumLoader.class, "start sequence list");
		List<DateSection> dateSections = new ArrayList<>();
		Map<String, List<SectionHeader>> dateHeaders = new LinkedHashMap<>();
		Map<String, Object> result = new HashMap<>();
		result.put("times", dateHeaders);
		result.put("sections", dateSections);

		// The pattern gives fixed slices: 4-digit year, 2-digit month, 2-digit day, then the
		// weekday name in the default locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddEEEE",
				Locale.getDefault());
		int offset = 0;
		long lastDate = 0L, thisDate;
		DateSection currentSection = null;
		Date date = new Date(0L);
		int total = allImages.size();
		for (int i = 0; i < total; i++) {
			thisDate = allImages.get(i).getDateModified();
			// lastDate of 0 means no section yet; otherwise an image joins the current section
			// only if it is within 24 hours of the section's first image and on the same local
			// day.
			if (lastDate == 0L
					|| !((lastDate - thisDate < 86400000L
							&& lastDate - thisDate > -86400000L && toEpochDay(lastDate) == toEpochDay(thisDate)))) {
				if (currentSection != null) {
					// Skips past the previous section: one header row plus its image rows, counted
					// in cells. Example: 5 images in 4 columns gives 5/4 = 1 plus 2 rows, 12
					// cells; 8 images gives 2 plus 1 rows, also 12. columnCount must not be zero.
					offset += (currentSection.count / columnCount + (currentSection.count % columnCount == 0 ? 1 : 2))
							* columnCount;
				}
				currentSection = new DateSection();
				date.setTime(thisDate);
				String datetime = format.format(date);
				currentSection.year = datetime.substring(0, 4);
				// Month text comes from a resource named month_ plus the two-digit month, such as
				// month_03.
				currentSection.month = WFApp.getInstance().getStringByName(
						"month_" + datetime.substring(4, 6));
				currentSection.day = datetime.substring(6, 8);
				currentSection.weekday = datetime.substring(8);
				dateSections.add(currentSection);

				List<SectionHeader> headers = dateHeaders
						.get(currentSection.year);
				if (headers == null) {
					headers = new ArrayList<>();
					dateHeaders.put(currentSection.year, headers);
				}
				SectionHeader header = new SectionHeader();
				header.text = WFApp.getInstance().getString(
						R.string.wf_myphoto_date_month_day,
						currentSection.month, currentSection.day);
				header.offset = offset;
				headers.add(header);

				// Only a section's first image sets lastDate, so later images are compared against
				// it.
				lastDate = thisDate;
			}
			currentSection.count++;
		}
		AppLog.info(AlbumLoader.class, "end sequence list");
		return result;
	}

	/**
	 * Orders ImageItem objects newest first by negating the ascending comparison of modification
	 * times; any other type fails the cast.
	 */
	private static final class DescendingDateComparator implements
			Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			ImageItem image1 = (ImageItem) obj1;
			ImageItem image2 = (ImageItem) obj2;
			return -Long.valueOf(image1.getDateModified()).compareTo(image2.getDateModified());
		}
	}
}
