/*
 * Renders book pages for CurlView as bitmaps. updatePage asks renderPage for a bitmap of the page
 * size and then sets the page colour. renderPage fills the bitmap with the background colour and
 * loads the entry's image through ImageLoaderWrapper, falling back to the book_loading drawable.
 * For URL pages it also warms the cache with the neighbouring pages, then draws the image scaled
 * to fit and centred inside a 3 dp inset. Both callbacks from the setters go straight to the
 * loader, so they must be set before the first page is rendered.
 */
package com.galnovio.wonderfie.view.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.c.a.b.a.e;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.curl.CurlPage;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Render a {@link CurlPage} to show on {@link CurlView}.
 * @see CurlView
 */
public final class BookPageProvider implements CurlView.PageProvider {
	private Context context;
	private MessageHandler pageCallback;
	private MessageHandler loadCallback;
	private ImageLoaderWrapper imageLoader;
	private JSONArray pages;
	
	/**
	 * Opaque black in ARGB; the margins around the fitted image keep this colour.
	 */
	private int backgroundColor = 0xFF000000;

	public BookPageProvider(Context context, JSONArray pages, ImageLoaderWrapper imageLoader) {
		this.context = context;
		this.pages = pages;
		this.imageLoader = imageLoader;
	}
	
	public final void setPageCallback(MessageHandler callback) {
        this.pageCallback = callback;
    }
	
	public final void setLoadCallback(MessageHandler callback) {
        this.loadCallback = callback;
    }

	@Override
	public final int getPageCount() {
		return pages != null ? pages.length() : 0;
	}

    /**
     * render bitmap
     * @param width bitmap width
     * @param height bitmap height
     * @param index pages index
     * @return bitmap specified according to index
     */
	private Bitmap renderPage(int width, int height, int index) {
		// A fresh bitmap is allocated on every call. If the entry can't be read, the JSONException
		// is caught and the caller still gets this background-only bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(backgroundColor);
		
		try {
			String imagePath = pages.get(index).toString();
			
			Canvas canvas = new Canvas(bitmap);
			
			e imageSize = new e(width, height);
			
			Bitmap contentBitmap = imageLoader.loadBitmapFrom(imagePath, imageSize, loadCallback, pageCallback);
			if(null == contentBitmap) {
				// Find default image in app local resource
				contentBitmap = imageLoader.loadBitmapWithOptions(R.drawable.book_loading, imageSize);
			}
			
			// For URL pages only, the next and previous pages are downloaded into the cache.
			// Index bounds are checked against the page count and -1.
			if(URLUtil.isValidUrl(imagePath)) {
				// Example with 5 pages: index 4 skips the next-page prefetch and prefetches page
				// 3, while index 0 prefetches only page 1.
				int loadImageIndex = index + 1;
				if(loadImageIndex != getPageCount()) {
					imageLoader.prefetchToCache(pages.get(loadImageIndex).toString());
				}
				
				loadImageIndex = index - 1;
				if(loadImageIndex != -1) {
					imageLoader.prefetchToCache(pages.get(loadImageIndex).toString());
				}
			}
			
			Drawable backgroundDrawable = new BitmapDrawable(contentBitmap);
			int offset = CommonUtils.dpToPx(context, 3);
			Rect contentBounds = new Rect(offset, offset, width-offset, height-offset);
			
			int offsetX = 0, offsetY = 0;

			// Fit to the width first, then clamp to the height. Example: a 600x1000 bitmap with a
			// 9 px inset gives 582x982 bounds. A 640x960 image then gets width 582 and height
			// 960*582/640 = 873, which fits, so the clamp is skipped.
			int imageWidth = contentBounds.width() + offsetX;
			int imageHeight = backgroundDrawable.getIntrinsicHeight() * imageWidth / backgroundDrawable.getIntrinsicWidth();
			
			// For an image wider than tall, the height-first branch never runs. For a very tall
			// image, the height is capped at the box height and the width is derived from it.
			if(imageHeight > contentBounds.height() + offsetY){
				imageHeight = contentBounds.height() + offsetY;
				imageWidth = backgroundDrawable.getIntrinsicWidth() * imageHeight / backgroundDrawable.getIntrinsicHeight();
			}

			// offsetX is taken before left and right change, so width() still measures the inset
			// box. With the numbers above, offsetX is (582-582)/2 = 0 and offsetY is (982-873)/2 =
			// 54, giving top 63 and bottom 936.
			offsetX += (contentBounds.width() - imageWidth)/2;
			contentBounds.left = contentBounds.left + offsetX;
			contentBounds.right = contentBounds.left + imageWidth + 0 + 0 ;
			offsetY += (contentBounds.height() - imageHeight)/2;
			contentBounds.top = contentBounds.top + offsetY;
			contentBounds.bottom = contentBounds.top + imageHeight + 0 + 0;

			
			backgroundDrawable.setBounds(contentBounds);
			backgroundDrawable.draw(canvas);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	@Override
	public final void updatePage(CurlPage page, int width, int height, int index) {
		
		// Rendering, including the loader call, runs synchronously on whatever thread CurlView
		// calls updatePage from.
		page.setBitmap(renderPage(width, height, index));
		// Every page gets the same half-transparent white (alpha 127 of 255), applied after its
		// bitmap.
		page.setColor(Color.argb(127, 255, 255, 255));
	}
}
