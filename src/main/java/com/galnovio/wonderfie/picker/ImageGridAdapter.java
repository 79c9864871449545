/*
 * Grid adapter that shows image files as square thumbnails four to a row, with check boxes in
 * multi-select mode. Selection is kept as a list of path strings rather than positions. getView
 * reads both the mode and that list on every bind, so the mutators call notifyDataSetChanged to
 * redraw. clearSelection is the one exception and does not notify.
 */
package com.galnovio.wonderfie.picker;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ImageGridAdapter extends BaseAdapter {
	private List<File> files;
	private Context context;
	/**
	 * -1 leaves each cell's rotation untouched; any other value is applied to every cell in
	 * getView.
	 */
	private int rotation = -1;
	private int itemSize;
	private int horizontalPadding;
	private int verticalPadding;
	private int checkMargin;
	// 2015012201 is the multi-select mode, which shows the check boxes
	private int mode = 2015012200;
	private List<String> selectedPaths;
	private ImageLoaderWrapper imageLoader;

	public ImageGridAdapter (Context context) {
		this.context = context;
		int columns = 4;
		int screenWidth = DeviceInfo.getActivityScreenWidth((Activity)context);
		// Cells are square at a quarter of the screen width; for example, 1080 px wide gives 270
		// px cells.
		this.itemSize = screenWidth / columns;
		this.horizontalPadding = CommonUtils.dpToPx(context, 5.0F);
		this.verticalPadding = CommonUtils.dpToPx(context, 3.0F);
		this.checkMargin = CommonUtils.dpToPx(context, 10.0F);
		this.selectedPaths = new ArrayList<String>();

		imageLoader = new ImageLoaderWrapper((byte) 0);
	}

	public void setFiles (List<File> files) {
		this.files = files;
	}

	@Override
	public int getCount () {
		return this.files == null ? 0 : this.files.size();
	}

	@Override
	public Object getItem (int position) {
		// Returns null when no list is set; an out-of-range position throws from List.get.
		return this.files == null ? null : this.files.get(position);
	}

	@Override
	public long getItemId (int position) {
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// A new cell is a RelativeLayout holding the padded square thumbnail and a hidden
			// check box aligned to the right. The holder is stored as a tag so recycled cells can
			// skip building their views again.
			holder = new ViewHolder();
			convertView = new RelativeLayout(this.context);
			convertView.setTag(holder);

			holder.thumbnail = new ImageView(this.context);
			holder.thumbnail.setPadding(this.horizontalPadding, this.verticalPadding, this.horizontalPadding, this.verticalPadding);
			((RelativeLayout)(RelativeLayout)convertView).addView(holder.thumbnail, this.itemSize, this.itemSize);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp.leftMargin = this.checkMargin;
			rlp.topMargin = this.checkMargin;

			holder.checkBox = new CheckBox(this.context);
			holder.checkBox.setButtonDrawable(R.drawable.basic_checkbox_style_blank);
			// The check box takes no clicks or focus itself; its checked state is set only from
			// selectedPaths during binding.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			holder.checkBox.setFocusableInTouchMode(false);
			holder.checkBox.setVisibility(View.GONE);
			((RelativeLayout)(RelativeLayout)convertView).addView(holder.checkBox, rlp);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		if (this.rotation != -1) {
			convertView.setRotation(this.rotation);
		}

		// files is not null-checked here; getCount returns 0 while it is null, so no rows are
		// requested.
		File f = this.files.get(position);
		String path = f.getPath();

		// In multi-select mode a cell is checked exactly when its path is in selectedPaths; in any
		// other mode the box is hidden.
		if (this.mode == 2015012201) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (this.selectedPaths.contains(path)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		imageLoader.display(path, holder.thumbnail);
		return convertView;
	}

	public String getPathAt (int position) {
		// Returns "" when no list is set, and the selection methods would then store that empty
		// string.
		return this.files == null ? "" : this.files.get(position).getPath();
	}

	public void setMode (int mode) {
		this.mode = mode;
		this.notifyDataSetChanged();
	}

	public boolean isSelectMode () {
		return this.mode == 2015012201;
	}

	public void toggleSelection (int position) {
		String path = this.getPathAt(position);
		// Adds the path if absent and removes it if present, so two toggles restore the previous
		// state.
		if (this.selectedPaths.contains(path)) {
			this.selectedPaths.remove(path);
		} else {
			this.selectedPaths.add(path);
		}
		this.notifyDataSetChanged();
	}

	public void selectItem (int position) {
		String path = this.getPathAt(position);
		// Paths already selected are not added twice.
		if (!this.selectedPaths.contains(path)) {
			this.selectedPaths.add(path);
		}
		this.notifyDataSetChanged();
	}

	public void selectAll () {
		// Clearing first keeps the list free of duplicates, so afterwards the selected count
		// equals getCount.
		this.selectedPaths.clear();
		if (this.files != null) {
			for (int i = 0, count = this.files.size(); i < count; i++) {
				String path = this.getPathAt(i);
				this.selectedPaths.add(path);
			}
		}
		this.notifyDataSetChanged();
	}

	public void clearSelection () {
		if (this.selectedPaths != null) {
			// No notifyDataSetChanged here, so visible check boxes keep their old state until the
			// next refresh.
			this.selectedPaths.clear();
		}
	}

	public List<String> getSelectedPaths () {
		// Returns the live list, so changes made by the caller change the adapter's selection.
		return selectedPaths;
	}

	public int getSelectedCount () {
		return this.selectedPaths == null ? 0 : this.selectedPaths.size();
	}

	public final class ViewHolder {
		ImageView thumbnail;
		CheckBox checkBox;
	}
}
