/*
 * Lists albums, each with a thumbnail and a "name(count)" title, and marks one position as
 * selected with a visible check image and a blue title. Rows are inflated once and recycled
 * through an AlbumHolder kept in the view tag. The thumbnail is drawn by the supplied ImageLoader
 * when one is given.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;

import java.util.List;

public final class AlbumListAdapter extends BaseAdapter {
    private List<AlbumItem> albums;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first album is marked until setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    private ImageLoader imageLoader;

    /**
     * Only stores the position; the list shows the change after the adapter's notifyDataSetChanged
     * runs.
     */
    public final void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    final class AlbumHolder {
        ImageView thumbnail; // 图片
        TextView title; // 相册名称
        ImageView check;
    }

    public AlbumListAdapter(Context context, List<AlbumItem> albums,
            ImageLoader imageLoader) {
        this.albums = albums;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        if (albums != null) {
            return albums.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (albums != null) {
            return albums.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumHolder holder;
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.d.d, null);
            holder = new AlbumHolder();
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.c.l);
            holder.title = (TextView) convertView
                    .findViewById(R.c.P);
            holder.check = (ImageView) convertView
                    .findViewById(R.c.m);
            convertView.setTag(holder);
        } else {
            holder = (AlbumHolder) convertView.getTag();
        }
        // Both branches set visibility and colour because a recycled row may carry the selected
        // look from another position.
        if (position == selectedPosition) {
            holder.check.setVisibility(View.VISIBLE);
            holder.title.setTextColor(Color.parseColor("#0170e1"));
        } else {
            holder.check.setVisibility(View.GONE);
            holder.title
                    .setTextColor(WFApp.getInstance().getResources()
                            .getColor(R.b.a));
        }
        AlbumItem item = albums.get(position);
        if (item != null) {
            // An album named "Camera" holding 12 images gives "Camera(12)".
            String title = item.getName() + "(" + item.getImages().size() + ")";
            holder.title.setText(title);

            // The loader is optional; with none, the thumbnail is not set here.
            if(imageLoader != null){
                imageLoader.display(holder.thumbnail,item);
            }
        }
        return convertView;
    }

}
