package com.galnovio.wonderfie.template.strip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of thumbnails. Only the selected position shows the arrow above its thumbnail.
 */
public final class StripAdapter extends BaseAdapter {

	/**
	 * Returns what to load for a position. A null return leaves the thumbnail untouched.
	 */
	public interface ItemImageProvider {
		Object getImage(int position);
	}

	private List<Object> items;
	private Context context;
	private ItemImageProvider imageProvider;
	private ImageLoaderWrapper imageLoader;
	private int selectedPosition = 0;
	private int arrowPadding;
	private int horizontalPadding;
	private int itemWidth;

	public StripAdapter(Context context, List<Object> items, ImageLoaderWrapper loader, ItemImageProvider imageProvider) {
		super();
		this.context = context;
		itemWidth = CommonUtils.dpToPx(this.context, 57.0F);
		// Paddings are fixed here from dp values: 8dp under the arrow and 5dp on each side of an
		// item.
		arrowPadding = CommonUtils.dpToPx(this.context, 8.0F);
		horizontalPadding = CommonUtils.dpToPx(this.context, 5.0F);
		this.items = items;
		this.imageLoader = loader;
		this.imageProvider = imageProvider;
	}

	/**
	 * Clears and refills the held list in place, so a list handed to the constructor is modified.
	 * Neither setter calls notifyDataSetChanged, so callers must call it.
	 */
	public void setItems(List<Object> items) {
		if (this.items != null) {
			this.items.clear();
		} else {
			this.items = new ArrayList<Object>();
		}
		this.items.addAll(items);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0..getCount()-1 throw from List.get.
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are built in code, and the holder kept in the tag lets recycled rows skip
		// rebuilding.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = new LinearLayout(context);
			convertView.setTag(viewHolder);

			LinearLayout l = (LinearLayout) convertView;
			l.setOrientation(LinearLayout.VERTICAL);
			l.setGravity(Gravity.CENTER);
			l.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			// The parent is an AbsHListView, so the root takes that list's LayoutParams type.
			l.setLayoutParams(new AbsHListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			viewHolder.arrow = new ImageView(context);
			viewHolder.arrow.setAdjustViewBounds(true);
			viewHolder.arrow.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
			viewHolder.arrow.setPadding(0, 0, 0, arrowPadding);
			l.addView(viewHolder.arrow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			viewHolder.thumbnail = new ImageView(context);
			viewHolder.thumbnail.setAdjustViewBounds(true);
			l.addView(viewHolder.thumbnail, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// INVISIBLE rather than GONE keeps the arrow's space, so thumbnails line up whether
		// selected or not.
		if (position == selectedPosition) {
			viewHolder.arrow.setVisibility(View.VISIBLE);
		} else {
			viewHolder.arrow.setVisibility(View.INVISIBLE);
		}

		Object imagePath = imageProvider != null ? imageProvider.getImage(position) : null;
		if (imagePath != null && imageLoader != null) {
			imageLoader.display(imagePath, viewHolder.thumbnail);
		}
		return convertView;
	}

	public final class ViewHolder {
		ImageView thumbnail, arrow;
	}
}
