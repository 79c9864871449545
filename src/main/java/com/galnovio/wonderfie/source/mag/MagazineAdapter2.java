/*
 * Binds a list of template items, each cast to Magazine, to rows that show the magazine name and
 * its cover image. Row views are recycled through a ViewHolder kept in the row's tag. The image
 * loader is supplied by the caller and may be null, in which case no image is loaded.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiesource.R;

import java.util.List;

/**
 * 杂志列表自定义适配器
 */
public final class MagazineAdapter2 extends BaseAdapter {

    private Context context;

    private ImageLoaderWrapper imageLoader;

    private List<TemplateObject> items;

    /**
     * The loader comes from the caller, so one instance can serve several adapters; passing null
     * turns off image display.
     */
    public MagazineAdapter2(Context context, List<TemplateObject> items, ImageLoaderWrapper imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // 如果没有可以复用的ConvertView，去构建新的ConvertView和ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mag_list_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
        }
        // 有可以复用的ConvertView
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Magazine item = (Magazine) items.get(position);

        holder.title.setText(item.getName());

        // With a null loader, a recycled row's ImageView keeps whatever drawable it showed before.
        if (imageLoader != null) {
            imageLoader.display(item.getImg(), holder.image);
        }

        return convertView;
    }

    /**
     * Inner holder for the child views, which are looked up once when the row is inflated.
     */
    final class ViewHolder {
        ImageView image;
        TextView title;
    }

}
