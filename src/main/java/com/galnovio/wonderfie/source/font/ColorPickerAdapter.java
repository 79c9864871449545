/*
 * Adapter for a horizontal list of color swatches. It draws one view per palette string and keeps
 * one selected index, which it marks by shrinking that swatch's top padding. A click stores the
 * index, redraws through notifyDataSetChanged and passes the color string to the optional
 * listener. selectColor and selectByColor set the index from outside, for example when an existing
 * text color is restored.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;

public final class ColorPickerAdapter extends BaseAdapter {
  /**
   * There are 18 entries. Each one is passed to Color.parseColor in getView and selectByColor, so
   * every entry must be a string that method accepts.
   */
  private static final String[] PALETTE = {
      "#333333", "#ffffff", "#888888", "#dddddd",
      "#703800", "#f23327", "#ff852b", "#ffbf00",
      "#fff52f", "#95ed31", "#2cc542", "#3fddc1",
      "#00b4fe", "#436cff", "#7c19c9", "#c11cb4",
      "#ff4fad", "#ffa6bf"
  };

  /**
   * Starts at 0, so the first palette entry is selected until something else is chosen.
   */
  private int selectedIndex;
  private Context context;
  private int selectedPadding, unselectedPadding;
  private int itemWidth, itemHeight;
  private String[] colors;

  public ColorPickerAdapter(Context context) {
    this(context, PALETTE);
  }

  private ColorPickerAdapter(Context context, String[] colors) {
    this.context = context;
    this.colors = colors;

    // Pixel sizes are worked out once from dp values, using the context's display density.
    selectedPadding = CommonUtils.dpToPx(context, 2.0F);
    itemWidth = CommonUtils.dpToPx(context, 25.0F);
    itemHeight = CommonUtils.dpToPx(context, 49.0F);
    unselectedPadding = CommonUtils.dpToPx(context, 11.0F);
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Matching uses exact string equality, so case matters: "#FFFFFF" does not match "#ffffff". A
   * null or empty color resets the selection to 0, and a color with no match keeps the previous
   * selection.
   */
  public final void selectColor(String color) {
    if (TextUtils.isEmpty(color)) {
      selectedIndex = 0;
      return;
    }

    int length = colors.length;
    for (int i = 0; i < length; i++) {
      if (colors[i].equals(color)) {
        selectedIndex = i;
        return;
      }
    }
  }

  /**
   * Unlike selectColor, this resets to 0 first, so an unmatched color falls back to the first
   * swatch. The comparison uses parsed ints, and six-digit entries parse fully opaque; for example
   * 0xFFFFFFFF matches "#ffffff" at index 1.
   */
  public final void selectByColor(int color) {
    selectedIndex = 0;

    int length = colors.length;
    for (int i = 0; i < length; i++) {
      if (Color.parseColor(colors[i]) == color) {
        selectedIndex = i;
        return;
      }
    }
  }

  public interface OnColorSelectListener {
    void onColorSelected(String color);
  }

  private OnColorSelectListener listener;

  public final void setOnColorSelectListener(OnColorSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public final int getCount() {
    return colors == null ? 0 : colors.length;
  }

  @Override
  public final Object getItem(int position) {
    // A position at or past the end returns null instead of indexing the array.
    if (colors == null || position >= colors.length) {
      return null;
    }
    return colors[position];
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      FrameLayout layout = new FrameLayout(context);
      holder.swatch = new View(context);
      layout.addView(holder.swatch, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
      ));

      layout.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, itemHeight));
      layout.setTag(holder);
      convertView = layout;
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final String color = (String) getItem(position);
    // The selected swatch gets 2dp of top padding instead of 11dp, so its colored area is 9dp
    // taller than the others. The other three sides always use 2dp.
    int paddingTop = position == selectedIndex ? selectedPadding : unselectedPadding;
    convertView.setPadding(selectedPadding, paddingTop, selectedPadding, selectedPadding);
    holder.swatch.setBackgroundColor(Color.parseColor(getItem(position).toString()));

    // A new listener is attached on every bind because recycled views must capture the current
    // position and color.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        selectedIndex = position;
        // Redrawing moves the taller swatch to the newly clicked position.
        notifyDataSetChanged();
        if (listener != null) {
          listener.onColorSelected(color);
        }
      }
    });
    return convertView;
  }

  private static final class ViewHolder {
    View swatch;
  }
}
