/*
 * Binds a grid of image paths and loads each thumbnail by its path. Depending on mode, it shows a
 * check mark on every cell or highlights one selected cell. Mode and selected position are set
 * from outside and read on each bind, so a change shows the next time cells are bound.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiebook.R;

import org.askerov.dynamicgrid.b;

import java.util.List;

public final class ImageGridAdapter extends b {
    private LayoutInflater inflater;

    /**
     * Starts at 0, so the first cell is highlighted until another position is set.
     */
    private int selectedPosition = 0;
    private int mode = 0;
    private ImageLoaderWrapper imageLoader;

    public ImageGridAdapter(Context context, List<String> imagePathList) {
        super(context, imagePathList);
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = new ImageLoaderWrapper((byte) 0);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.book_image_grid_item, null);

            holder = new ViewHolder();
            holder.thumb = (ImageView) view.findViewById(R.id.iv_image);
            holder.checkMark = (ImageView) view.findViewById(R.id.iv_mark);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Any nonzero mode shows the check mark on every cell.
        if (this.mode == 0) {
            holder.checkMark.setVisibility(View.GONE);
        } else {
            holder.checkMark.setVisibility(View.VISIBLE);
        }

        // The white background marks the selected cell only in mode 0; in any other mode every
        // cell is grey.
        if (this.selectedPosition == position && mode == 0) {
            holder.thumb.setBackgroundColor(Color.WHITE);
        } else {
            holder.thumb.setBackgroundColor(Color.GRAY);
        }

        if (imageLoader != null) {
            // The item at this position is cast to a String and used as the image path.
            String item = (String) getItem(position);
            imageLoader.display(item, holder.thumb);
        }

        return view;
    }

    final class ViewHolder {
        ImageView thumb;
        ImageView checkMark;
    }
}
