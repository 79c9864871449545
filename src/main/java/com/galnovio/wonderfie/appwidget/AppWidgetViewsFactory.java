/*
 * Supplies the book widget's stack items. onDataSetChanged rebuilds imagePaths from the mode saved
 * by the settings screen. It lists every page of one chosen album, or one picture per album for a
 * tag or for all albums, and falls back to all albums when single-album mode yields nothing.
 * getViewAt loads each path as a bitmap, downloading a URL to a local file first. It also attaches
 * extras that the provider forwards to BookActivity on a tap.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class AppWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory{

	/**
	 * Null when the items are pages of one album; otherwise imagePaths holds one entry per album,
	 * in the same order.
	 */
	private List<MyBook> albums;
	private List<String> imagePaths = new ArrayList<String>();
	private MyBook currentBook;
	private int mode;
	private ImageLoaderWrapper bitmapCache = new ImageLoaderWrapper();
	
	public AppWidgetViewsFactory() {
		
	}
		
	private void loadImagePaths() {
		// Adds exactly one path per album, even when reading the page fails, so position i in
		// getViewAt still maps to albums.get(i).
		if (albums == null || albums.size() == 0) return;
		
		int count = albums.size();
		for (int i = 0; i < count; i++) {
			MyBook book = albums.get(i);
			String imagePath = book.getFrontPic();
			JSONArray jsonArray = book.getPages();
			if (jsonArray != null && jsonArray.length() > 0) {			
					try {
						String pagePath = jsonArray.getString(0);
						if (URLUtil.isValidUrl(pagePath)) {
							pagePath = FileStorage.buildHashedPath(BookDao.getBookDir(book.getBookType()), pagePath);
						}
						// The first page replaces the cover only when it is already on disk;
						// otherwise the front picture is used.
						if ((new File(pagePath)).exists()) {
							imagePath = pagePath;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			imagePaths.add(imagePath);
		}
	}
	
	public final int getCount() {
		if (imagePaths != null)
			return imagePaths.size();
		return 0;
	}
	
	public final RemoteViews getViewAt(int position) {
		RemoteViews rViews = new RemoteViews(WFApp.getInstance().getPackageName(), R.layout.appwidget_book_item);
		try {
			String path = imagePaths.get(position);
			if (URLUtil.isValidUrl(path)) {
				// A URL is mapped to a hashed file under the default book directory and downloaded
				// there on its first view.
				path = FileStorage.buildHashedPath(BookDao.getDefaultBookDir(), path);
				if (!(new File(path)).exists()) {
					FileStorage.downloadFile(imagePaths.get(position), path);
				}
			}
			Bitmap bm = bitmapCache.loadBitmap(path);
			if (bm != null) {			
				rViews.setImageViewBitmap(R.id.iv_image, bm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bundle extras = new Bundle();
		// In mode 0 with its chosen album shown, a click opens that album at the tapped page.
		// Otherwise it opens the tapped album at page 0.
		if (mode == 0 && albums == null) {
			extras.putInt("album_seq", AppWidgetPrefs.getAlbumSeq());
			extras.putInt("position", position);
		} else {
			extras.putInt("album_seq", albums.get(position).getId());
			extras.putInt("position", 0);
		}
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
		rViews.setOnClickFillInIntent(R.id.iv_image, fillInIntent);

		return rViews;
	}
	
	public final void onCreate() {

	
	}
	
	public final void onDataSetChanged() {
		AppLog.info(getClass(), "onDataSetChanged");
		imagePaths.clear();
		albums = null;
		BookDao bookDao = new BookDao();
		mode = AppWidgetPrefs.getMode();
		if (mode == 0) {
			int currentBookid = AppWidgetPrefs.getAlbumSeq();
			// -1 means that no album has been chosen.
			if (currentBookid != -1) {
				currentBook = bookDao.getBookById(currentBookid);
				if (currentBook != null) {
					JSONArray jsonArray = currentBook.getPages();
					if (jsonArray != null && jsonArray.length() != 0) {
						int count = jsonArray.length();
						for (int i = 0; i < count; i++) {
							try {
								imagePaths.add(jsonArray.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (mode == 1) {
			int tagID = AppWidgetPrefs.getTagSeq();
			if (tagID != -1) {
				albums = bookDao.getBooksByTag(tagID);				
				loadImagePaths();
				// A tag with no albums returns here with an empty list, so the widget shows its
				// empty view rather than all albums.
				return;
			}
		}
		
		// Reached for mode 2 or any unknown mode, for a tag of -1, and for mode 0 when the album
		// is unset, missing or has no pages.
		if (imagePaths.size() == 0) {
			//all album
			albums = bookDao.getBooks();
			loadImagePaths();
		}
		
	}

	public final void onDestroy() {
		
		if (albums != null) {						
			albums.clear();
			albums = null;
		}
		if (imagePaths != null) {						
			imagePaths.clear();
			imagePaths = null;
		}
	}
	
	public final RemoteViews getLoadingView() {
		return null;
	}

	public final int getViewTypeCount() {
		return 1;
	}
	
	public final long getItemId(int position) {
		return position;
	}
	
	public final boolean hasStableIds() {
		return true;
	}

}
