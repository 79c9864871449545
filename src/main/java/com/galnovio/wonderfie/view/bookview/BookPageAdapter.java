/*
 * Supplies FlipView with one image page for each entry of a JSONArray whose items are image paths
 * or URLs. getView reuses recycled rows through a ViewHolder, then asks ImageLoaderWrapper to show
 * the entry's string, passing both the adapter's page callback and a completion handler for that
 * row. The completion handler shares selectedPosition and checkedMap with the adapter, so the
 * first finished URL load while a given position is selected refreshes the whole list once.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebasic.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Render a list of {@link android.widget.ImageView}
 * @see com.galnovio.wonderfie.view.filpview.FlipView
 */
public final class BookPageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ImageLoaderWrapper loader;
	private JSONArray pages;
	private MessageHandler callback;
	private int selectedPosition;
	/**
	 * Positions that have already triggered a refresh. Entries are only ever added, so each
	 * selected position refreshes the list at most once for the adapter's lifetime.
	 */
	private Map<Integer, Boolean> checkedMap = new HashMap<>();
	
	public BookPageAdapter(Activity activity, JSONArray pages, ImageLoaderWrapper loader){
		inflater = LayoutInflater.from(activity);
		this.pages = pages;
		this.loader = loader;
	}

	public final void setCallback(MessageHandler callback) {
		this.callback = callback;
	}
	
	/**
     * 根据位置设置选中
     * @param position 位置
     */
	public final void setSelectedPosition(int position) {
		// Only load-completion handlers read this, and they read it when they fire, so a change
		// affects completions that arrive afterwards.
		this.selectedPosition = position;
	}
	
	@Override
	public final int getCount() {
		return pages != null ? pages.length() : 0;
	}

	@Override
	public final Object getItem(int position) {
		// Returns null when there are no pages, or when pages.get throws JSONException for an
		// index outside the array.
		if(pages != null)
			try {
				return pages.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup container) {
		ViewHolder holder = null;
		// A null view means there is no recycled row to reuse; the holder is stored as the tag so
		// later calls skip findViewById.
		if(view == null){
			view = inflater.inflate(R.layout.book_page_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.book_page_image);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		// set data to view
		if(loader != null){
			try {
				ImageView imageView = holder.imageView;
				final String url = pages.get(position).toString();
				MessageHandler loadFinishCallback = new MessageHandler() {
					
					@Override
					public void handle(Message msg) {	
						// Entries that are not valid URLs, such as local paths, never trigger a
						// refresh.
						if(!URLUtil.isValidUrl(url)){
							return;
						}
						
						// Stops the refresh from feeding itself: notifyDataSetChanged leads to
						// getView running again, and the completion of that load finds the key
						// already present and returns.
						if(checkedMap.containsKey(selectedPosition)){
							return;
						}

						checkedMap.put(selectedPosition, true);
						BookPageAdapter.this.notifyDataSetChanged();
					}
				};
				
				// Both the adapter-wide callback and this row's handler go to the loader; when
				// each one fires is decided by ImageLoaderWrapper.
				loader.displayImage(url, imageView, callback, loadFinishCallback, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return view;
	}

	final class ViewHolder{
		ImageView imageView;
	}
}
