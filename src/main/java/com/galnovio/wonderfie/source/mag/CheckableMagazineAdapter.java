/*
 * Shows template items as rows with a title, a cover image and a check box, and tracks which items
 * the user has picked in a selection list that is created only when first needed. Tapping a row's
 * image toggles its check box and adds or removes that item; checked rows show the image at full
 * opacity and unchecked rows at half. selectAll copies every item into the selection and refreshes
 * the view. clearSelection drops the list, so getSelected returns null until the next pick.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class CheckableMagazineAdapter extends BaseAdapter {

    private Context context;

    private ImageLoaderWrapper imageLoader;

    private List<TemplateObject> items;

    /**
     * Holds the picked items. It is null until the first tap or selectAll and is set back to null
     * by clearSelection, so callers of getSelected must handle null.
     */
    private List<TemplateObject> selected;

    public CheckableMagazineAdapter(Context context, List<TemplateObject> items) {
        this.context = context;
        this.items = items;

        android.graphics.drawable.ColorDrawable colorDrawable = new ColorDrawable(Color.GRAY);

        imageLoader = new ImageLoaderWrapper(colorDrawable);
    }

    public final List<TemplateObject> getSelected() {
        return selected;
    }

    /**
     * Unlike selectAll, this does not refresh the view, so rows show the cleared state only when
     * they are next bound.
     */
    public final void clearSelection() {
        if (selected != null) {
            selected.clear();
            selected = null;
        }
    }

    /**
     * An existing list is reused but cleared first, so items are not added twice.
     */
    public final void selectAll() {
        if (selected == null) {
            selected = new ArrayList<TemplateObject>();
        } else {
            selected.clear();
        }
        selected.addAll(items);
        notifyDataSetChanged();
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // 如果没有可以复用的ConvertView，去构建新的ConvertView和ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mag_select_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
        }
        // 有可以复用的ConvertView
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every entry is cast to Magazine, so any other TemplateObject subclass in the list throws
        // ClassCastException here.
        final Magazine item = (Magazine) items.get(position);

        holder.title.setText(item.getName());

        imageLoader.display(item.getImg(), holder.image);

        // Check state and opacity are reset on every bind because convertView may be a recycled
        // row that showed another item.
        if (selected != null && selected.contains(item)) {
            holder.checkBox.setChecked(true);
            holder.image.setAlpha(1F);
        } else {
            holder.checkBox.setChecked(false);
            holder.image.setAlpha(0.5F);
        }

        // Captured as a final local so the listener toggles this row's box. The listener is
        // replaced on each bind, so a recycled view always acts on its current item.
        final CheckBox checkBox = holder.checkBox;
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
                // The selection is created on the first tap, so it starts from this item.
                if (selected == null) {
                    selected = new ArrayList<TemplateObject>();
                }
                if (checkBox.isChecked()) {
                    selected.add(item);
                    v.setAlpha(1F);
                } else {
                    selected.remove(item);
                    v.setAlpha(0.5F);
                }
            }
        });

        return convertView;
    }

    final class ViewHolder {
        ImageView image;
        TextView title;
        CheckBox checkBox;
    }

}
