/*
 * Supplies filter previews of one source photo and tracks which filter is selected. Each row
 * renders the source with one filter and caches the preview under a key built from the source and
 * the filter name. The selected row gets a gray filter and a visible mark.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.c.a.b.d_2;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.effect.EffectFilters;
import com.galnovio.graphlibray.effect.filter.FilterType;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import java.util.List;

/**
 * 照片滤镜效果Adapter
 */
public final class EffectAdapter extends BaseAdapter {

    private List<FilterType> effects;
    private int selectedIndex;
    private EffectProcessor effectProcessor;
    private Bitmap source;

    /**
     * The selection starts at the first filter. The processor receives the source once and reuses
     * it for every preview.
     */
    public EffectAdapter(Bitmap source) {
    	effects = EffectFilters.getFilterTypes();
        this.selectedIndex = 0;

        effectProcessor = new EffectProcessor();
        effectProcessor.setSource(source);
        this.source = source;
    }

    @Override
    public final int getCount() {
        if (effects != null) {
            return effects.size();
        }

        return 0;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public final Object getItem(int position) {
        if (effects != null) {
            return effects.get(position);
        }

        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are unused; every row reports 0.
        return 0;
    }

    /**
     * An empty or null name resets the selection to 0. A matching name moves the selection to that
     * filter's position, and the first match wins. A name that matches nothing leaves the current
     * selection unchanged. The list is not notified, so visible rows keep their old marks until
     * they are redrawn.
     */
    public final void selectByName(String sign) {
        if (effects == null)
            return;

        if (TextUtils.isEmpty(sign))
            selectedIndex = 0;

        int size = effects.size();
        for (int i = 0; i < size; i++) {
            FilterType effect = effects.get(i);
            if (effect.name().equals(sign)) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Not range-checked: an index outside 0 to count − 1 leaves no row marked.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	EffectViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(WFApp.getInstance());
            convertView = inflater.inflate(R.d.u, null);

            holder = new EffectViewHolder();
            holder.effectImage = (ImageView) convertView.findViewById(R.c.ab);
            holder.selectedMark = (ImageView) convertView.findViewById(R.c.T);

            convertView.setTag(holder);
        } else {
            holder = (EffectViewHolder) convertView.getTag();
        }

        FilterType effect = effects.get(position);
        // The key joins the source's string form and the filter name with an underscore, so each
        // filter gets its own entry for a given source key.
        String key = source + "_" + effect.name();
        Bitmap image = d_2.a().b().a(key);
        if (image == null) {
            // On a miss, the preview is rendered by passing the filter's ordinal to the processor.
            // It is then stored under the same key through the two-argument a.
            image = effectProcessor.render(effect.ordinal());
            d_2.a().b().a(key, image);
        }
        holder.effectImage.setImageBitmap(image);
        // Both branches run on every call because recycled views keep the previous row's filter
        // and mark.
        if (selectedIndex == position) {
            CommonUtils.setGrayFilter(holder.effectImage);
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            CommonUtils.resetColorFilter(holder.effectImage);
            holder.selectedMark.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    final class EffectViewHolder {
    	
    	ImageView effectImage;
        ImageView selectedMark;
        
    }
}
