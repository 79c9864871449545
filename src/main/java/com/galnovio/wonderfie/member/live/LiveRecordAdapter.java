/*
 * Binds LiveRecord items to list rows showing thumbnail, title, date, hh:mm:ss duration, platform
 * icon, a copy-URL button and a checkbox. It keeps its own copy of the items and owns the
 * selection map that both screens take through getSelected, and reads from it when drawing
 * checkboxes in selection mode. Callers change the selection or mode and then call
 * notifyDataSetChanged to redraw.
 */
package com.galnovio.wonderfie.member.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

public final class LiveRecordAdapter extends BaseAdapter {

    private final List<LiveRecord> items = new ArrayList<>();

    private Context context;
    private Drawable placeholder;
    private ImageLoaderWrapper imageLoader;

    private boolean selectionMode;
    /**
     * Keyed by record id, the same value getItemId returns; the screens edit this instance
     * directly.
     */
    private LongSparseArray<LiveRecord> selected;

    public LiveRecordAdapter(Context context) {
        this.context = context;
        placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.imageLoader = new ImageLoaderWrapper(placeholder);

        selected = new LongSparseArray<>();
    }

    public final List<LiveRecord> getItems() {
        return items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The record id becomes the ListView item id, so click handlers get it as their id
        // argument.
        return items.get(position).getRecordId();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse their ViewHolder from the tag; new rows are inflated and tagged
        // once.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.d.c, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        LiveRecord item = (LiveRecord) getItem(position);

        String imageUrl = item.getImageUrl();
        if (imageLoader != null && !TextUtils.isEmpty(imageUrl)) {
            imageLoader.display(imageUrl, holder.thumbnail);
        } else {
            // Rows with no image URL show the placeholder, so a recycled row does not keep the
            // previous row's thumbnail.
            holder.thumbnail.setImageDrawable(placeholder);
        }
        // Empty titles fall back to a fixed string.
        if (TextUtils.isEmpty(item.getTitle())) {
            holder.titleText.setText(R.string.wf_live_mylive);
        } else {
            holder.titleText.setText(item.getTitle());
        }
        holder.dateText.setText(item.getCreatedAt());
        // duration is in seconds, shown as hh:mm:ss
        long time = item.getDuration();
        // Example: 3725 seconds gives hour 1, min 2, sec 5 and shows 01:02:05; 100 hours or more
        // shows as three or more hour digits.
        long hour = time / 3600;
        long min = (time % 3600) / 60;
        long sec = time % 60;
        holder.durationText.setText((hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour)) + ":"
                + (min < 10 ? "0" + String.valueOf(min) : String.valueOf(min))
                + ":" + (sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec)));
        // Platform 0 gets one icon and any other value the second.
        if (items.get(position).getPlatform() == 0) { // fb 0, else yt
            holder.platformIcon.setImageResource(R.drawable.member_live_fb);
        } else {
            holder.platformIcon.setImageResource(R.drawable.member_live_yt);
        }
        // The copy listener is set once per holder, so the tag is refreshed on every bind to hold
        // this row's play URL.
        holder.copyButton.setTag(item.getPlayUrl());
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // A selected entry under the record id checks the box; outside selection mode the box
            // is hidden whatever the map holds.
            if (selected.get(item.getRecordId()) != null) {
                holder.checkBox.setSelected(true);
            } else {
                holder.checkBox.setSelected(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Copies the given list into the adapter's own, so later changes to the caller's list need
     * another setItems; null just empties the adapter.
     */
    public final void setItems(List<LiveRecord> items) {
        synchronized (this.items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    public final LongSparseArray<LiveRecord> getSelected() {
        return selected;
    }

    /**
     * Takes effect only at the next redraw; callers follow it with notifyDataSetChanged.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    private static final class ViewHolder {
        ImageView thumbnail;
        TextView dateText;
        TextView durationText;
        TextView titleText;
        ImageView platformIcon;
        TextView copyButton;
        ImageView checkBox;

        ViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.c.I);
            dateText = (TextView) view.findViewById(R.c.as);
            durationText = (TextView) view.findViewById(R.c.at);
            titleText = (TextView) view.findViewById(R.c.aq);
            platformIcon = (ImageView) view.findViewById(R.c.K);
            copyButton = (TextView) view.findViewById(R.c.ar);
            checkBox = (ImageView) view.findViewById(R.c.J);

            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the play URL stored in the tag by getView.
                    CommonUtils.copyToClipboard(v.getContext(), String.valueOf(v.getTag()));
                    Toast.makeText(v.getContext(), R.string.wf_live_copyed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
