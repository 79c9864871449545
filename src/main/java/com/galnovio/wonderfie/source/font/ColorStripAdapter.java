/*
 * Supplies square 30dp views for an AbsListView, each filled with one color string from the array
 * given at construction.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;

public final class ColorStripAdapter extends BaseAdapter {
  private Context context;
  private String[] colors;

  public ColorStripAdapter(Context context, String[] colors) {
    this.context = context;
    this.colors = colors;
    // Reading colors.length here means the constructor needs a non-null array.
    AppLog.info(getClass(), "m_colors:" + this.colors.length);
  }

  @Override
  public final int getCount() {
    return colors != null ? colors.length : 0;
  }

  @Override
  public final Object getItem(int position) {
    return colors != null ? colors[position] : null;
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = new LinearLayout(context);
      int dp30 = CommonUtils.dpToPx(context, 30.0F);
      convertView.setLayoutParams(new AbsListView.LayoutParams(dp30, dp30));
    }
    // The background is set on every bind because a recycled view still shows its previous color.
    convertView.setBackgroundColor(Color.parseColor(colors[position]));
    return convertView;
  }

}
