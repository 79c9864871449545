/*
 * Supplies a list widget with one row per StorageItem. Each row shows the item's size and a
 * monthly or yearly price line, and the row whose index equals the stored selection is
 * highlighted. A row view is built once and reused later through a ViewHolder kept in its tag.
 */
package com.galnovio.wonderfie.payment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.payment.request.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.List;

public final class PaymentAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private List<StorageItem> items;
	/**
	 * The default of -1 matches no row, so no row is highlighted at first. Setting this field does
	 * not redraw existing rows by itself.
	 */
	private int selectedPosition = -1;
	
	public PaymentAdapter(Context context, List<StorageItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	public int getSelectedPosition() {
		return this.selectedPosition;
	}
	
	@Override
	public int getCount() {
		if (this.items != null)
			return this.items.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		if (this.items != null)
			return this.items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.c.a, null);
			holder = new ViewHolder();
			holder.sizeView = (TextView) convertView.findViewById(R.b.g);
			holder.priceView = (TextView) convertView.findViewById(R.b.f);
			holder.checkView = (ImageView) convertView.findViewById(R.b.b);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set the text color and the check visibility, so a reused row never keeps
		// the previous item's highlight.
		if (selectedPosition == position) {
			int color = this.context.getResources().getColor(R.a.a);
			holder.sizeView.setTextColor(color);
			holder.priceView.setTextColor(color);
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			holder.sizeView.setTextColor(Color.BLACK);
			holder.priceView.setTextColor(Color.BLACK);
			holder.checkView.setVisibility(View.INVISIBLE);
		}
		
		// Unlike getCount, this line assumes a non-null list.
		StorageItem selected = this.items.get(position);
		if (selected != null) {
			holder.sizeView.setText(selected.getUnitLabel() + "GB");
			String price = selected.getCurrency() + " " + selected.getPrice();
			String format;
			// Any unit other than "m", in any case, picks the yearly string. For example, currency
			// "USD" and price 1.5 put "USD 1.5" into the format.
			if ("m".equalsIgnoreCase(selected.getUnit()))
				format = context.getString(R.string.wf_payment_space_per_month, price);
			else
				format = context.getString(R.string.wf_payment_space_per_year, price);
			holder.priceView.setText(format);
		}
		return convertView;
	}
	
	final class ViewHolder {
		TextView sizeView;
		TextView priceView;
		ImageView checkView;
	}

}
