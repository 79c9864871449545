/*
 * Shows a fixed set of six share targets as icons. Each ShareOption pairs a drawable name with an
 * app package name, and an icon is drawn faded when the device lacks that package.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.photo.object.ShareOption;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public final class ShareAppAdapter extends BaseAdapter {

	Context context;

	/**
	 * Filled in the constructor in display order, and positions index this list directly.
	 */
	List<ShareOption> shareApps = new ArrayList<ShareOption>();
	public ShareAppAdapter(Context context) {
		shareApps.add(new ShareOption("twitter", "com.twitter.android"));
		shareApps.add(new ShareOption("google", "com.google.android.apps.plus"));
		shareApps.add(new ShareOption("pinterest", "com.pinterest"));
		shareApps.add(new ShareOption("instagram", "com.instagram.android"));
		shareApps.add(new ShareOption("facebook", "com.facebook.katana"));
		shareApps.add(new ShareOption("whatapp", "com.whatsapp"));
		this.context = context;
	}

	@Override
	public int getCount() {
		return shareApps.size();
	}

	@Override
	public Object getItem(int position) {
		return shareApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call and convertView is not reused, so no state carries
		// over between positions.
		View view = View.inflate(parent.getContext(), R.d.k, null);
		ImageView image = (ImageView) view.findViewById(R.c.J);

		// Looks up the drawable by name at run time in this app's package; getIdentifier returns 0
		// when no such drawable exists.
		int img = context.getResources().getIdentifier(shareApps.get(position).iconName, "drawable", context.getPackageName());

		image.setImageResource(img);

		// The app is looked up by packageName. A missing app drops to 40% opacity, and the other
		// branch restores full opacity.
		if (!DeviceInfo.isPackageInstalled(context, shareApps.get(position).packageName)) {
			image.setAlpha((float) 0.4);
		}else{
			image.setAlpha((float) 1.0);
		}

		return view;
	}



}
