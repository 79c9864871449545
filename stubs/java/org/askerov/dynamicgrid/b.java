// Stand-in: the dynamic grid's adapter base (org.askerov.dynamicgrid, not served by any registry),
// under the called names. It keeps the items in one list that the grid reorders in place.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class b extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<>();

    protected b(Context context, List<?> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    protected final Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The items in their current order. */
    public List<Object> getFinalList() {
        return items;
    }

    public void addImage(Object item) {
        items.add(item);
    }

    public void removeItem(Object item) {
        items.remove(item);
    }

    public void setImagePaths(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** Moves the item at from to position to. */
    final void reorderItems(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
