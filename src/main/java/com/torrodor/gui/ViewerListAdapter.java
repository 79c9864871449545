/*
 * Backs a list view of FbComment rows, each showing a user name, a message and a round photo.
 * setItems replaces the contents under a lock on the internal list and notifies observers, and
 * getView reuses row views through a ViewHolder kept as the view's tag.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.live.FbComment;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

public final class ViewerListAdapter extends BaseAdapter {
	private Context context;
	private List<FbComment> items;
    private ImageLoaderWrapper imageLoader;
	private int photoSize;

	public ViewerListAdapter(Context context) {
		super();
		this.context = context;
        items = new ArrayList<>();
        imageLoader = new ImageLoaderWrapper();
		// 100 dp converted to pixels once; every row photo uses it as its corner radius.
		photoSize = CommonUtils.dpToPx(this.context, 100.0F);
	}

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FbComment item = items.get(position);
        ViewHolder holder;
        // New rows get a holder stored as their tag; recycled rows take it back from the tag and
        // skip the view lookups.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.d.C, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null or empty user name shows the anonymous label instead.
        if (TextUtils.isEmpty(item.getUserName())) {
            holder.nameView.setText(R.string.gw_live_user_anonymous);
        }
        else {
            holder.nameView.setText(item.getUserName());
        }
        holder.titleView.setText(item.getMessage());
        if (TextUtils.isEmpty(item.getPhotoUrl())) {
            // Setting the default image is needed because a recycled row would otherwise keep the
            // previous comment's photo.
            holder.photoView.setImageResource(R.drawable.basic_ic_user_default_photo);
        }
        else {
            imageLoader.display(item.getPhotoUrl(), holder.photoView);
        }

		return convertView;
	}

	/**
	 * Copies the entries into the adapter's own list, so later changes to the passed list don't
	 * show; null just empties it.
	 */
	public final void setItems(List<FbComment> items) {
		synchronized (this.items) {
			this.items.clear();
            if (null != items) {
                this.items.addAll(items);
            }
		}

		this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    private final class ViewHolder {
        TextView titleView;
		TextView nameView;
        MyImageView photoView;

        public ViewHolder(View view) {
            super();
            titleView = (TextView) view.findViewById(R.c.cP);
            nameView = (TextView) view.findViewById(R.c.db);
            photoView = (MyImageView) view.findViewById(R.c.af);
            // All four corners use the 100 dp pixel value as radius.
            photoView.setCornerRadii(photoSize, photoSize, photoSize, photoSize);
        }
    }
}
