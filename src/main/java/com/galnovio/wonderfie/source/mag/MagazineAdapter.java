/*
 * Fills a three-column grid of page thumbnails, one ImageView per MagDetailItem, loaded from each
 * item's first field. The image loader works out of the magazine temp directory. Cells are reused
 * through the view tag, and only the first cell loads with callbacks that track whether its load
 * is still pending.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;

import java.util.List;

public final class MagazineAdapter extends BaseAdapter {

	private Context c;
	private int columnWidth;
	private int padding;
	private int imageHeight;
	private Drawable placeholder;
	private List<MagDetailItem> items;
	private ImageLoaderWrapper imageLoader;
	private boolean loadingFirst = false;
	private ImageView firstView;
	
	public MagazineAdapter(Context context, List<MagDetailItem> items) {
		this.c = context;
		this.items = items;
		// Column width is the screen width minus 35dp on each side, split three ways, and the
		// image height keeps a 640:960 ratio. Example: a 1080px screen at 3x density gives (1080 −
		// 210) / 3 = 290px wide and 290 × 960 / 640 = 435px high.
		this.columnWidth = DeviceInfo.getScreenWidth((Activity) this.c) - CommonUtils.dpToPx(this.c, 35) * 2;
		this.columnWidth = this.columnWidth / 3; // 3 columns
		this.imageHeight = (int) (960.0f * this.columnWidth / 640.0f);
		this.padding = CommonUtils.dpToPx(this.c, 2);
		this.placeholder = new ColorDrawable(Color.GRAY);
		this.imageLoader = new ImageLoaderWrapper(FileStorage.getMagTempDirPath(), this.placeholder, (byte) 0);
	}
	
	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.items != null ? this.items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imgView;
		if(convertView == null) {
			convertView = new LinearLayout(this.c);
			LinearLayout llayout = (LinearLayout) convertView;
			llayout.setGravity(Gravity.CENTER);
			imgView = new ImageView(this.c);
			imgView.setBackgroundColor(Color.GRAY);
			imgView.setPadding(padding, padding, padding, padding);
			imgView.setAdjustViewBounds(true);
			llayout.addView(imgView, this.columnWidth, this.imageHeight);
			convertView.setTag(imgView);
		} else {
			imgView = (ImageView) convertView.getTag();
		}
		// The placeholder is reset first, so a reused cell does not show its previous image while
		// the new one loads.
		imgView.setImageDrawable(this.placeholder);
		
		MagDetailItem i = this.items.get(position);
		// first holds a drawable resource id for catalog pages and a path or URL string for stored
		// ones. toString hands either form to the loader.
		String path = i.first.toString();
		
		// Position 0 starts a new load unless an earlier load for it is pending into the same
		// view. The flag clears on either callback, so repeated getView calls for that cell do
		// not stack requests.
		if(position == 0 && (!this.loadingFirst || this.firstView != imgView)) {
			this.loadingFirst = true;
			this.firstView = imgView;
			MessageHandler imgCallback = new MessageHandler() {

				@Override
				public final void handle(Message msg) {
					loadingFirst = false;
				}
				
			};
			imageLoader.displayWithCallbacks(path, imgView, imgCallback, imgCallback);
		}
		
		if(position != 0) {
			imageLoader.displayDefault(path, imgView);
		}
	
		return convertView;
	}

}
