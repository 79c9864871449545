/*
 * Feeds an expandable list from a map of group labels to lists of section headers. Each label
 * becomes a group row and each header's text becomes a child row. The map's keys are copied into
 * groupKeys in the map's iteration order, and every position lookup goes through that list, so
 * group position n means the n-th key. Whoever changes the map must call notifyDataSetChanged so
 * the key list is rebuilt before the list asks for rows.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.object.AlbumLoader.SectionHeader;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class AlbumGroupAdapter extends BaseExpandableListAdapter {
    /**
     * Maps group positions to keys; it is rebuilt whenever notifyDataSetChanged runs, and its
     * order decides the on-screen order of groups.
     */
    private List<String> groupKeys;

    /**
     * Held by reference, so edits the caller makes to this map show up after the next
     * notifyDataSetChanged.
     */
    private Map<String, List<SectionHeader>> groups;

    private Context context;

    public AlbumGroupAdapter(Context context,
            Map<String, List<SectionHeader>> groups) {
        this.context = context;
        this.groups = groups;
        buildGroupKeys();
    }

    /**
     * Replaces the key list with a fresh one and takes keys in whatever order the map's entry set
     * yields them, for example insertion order for a LinkedHashMap.
     */
    private void buildGroupKeys() {
        groupKeys = new ArrayList<String>();
        Iterator<Entry<String, List<SectionHeader>>> iter = groups.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Entry<String, List<SectionHeader>> entry = iter.next();
            String key = entry.getKey();
            groupKeys.add(key);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Keys must be rebuilt before super notifies observers, since the list then calls back
        // into getGroupCount and getGroupView.
        buildGroupKeys();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groups != null) {
            String key = groupKeys.get(groupPosition);
            List<SectionHeader> headers = groups.get(key);

            // childPosition indexes straight into the header list for the group's key, so it must
            // stay below getChildrenCount for that group.
            return headers.get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        TextView textView;
        // The colour and 10dp padding are set only when the TextView is created; recycled views
        // keep them, so only the text is rebound below.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#333333"));
            int px = CommonUtils.dpToPx(context, 10);
            textView.setPadding(px, px, px, px);
        } else {
            textView = (TextView) convertView;
        }

        SectionHeader header = (SectionHeader) getChild(groupPosition,
                childPosition);
        textView.setText(header.getText());

        return textView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groups != null) {
            String key = groupKeys.get(groupPosition);
            List<SectionHeader> headers = groups.get(key);
            return headers.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groups != null) {
            String key = groupKeys.get(groupPosition);
            List<SectionHeader> headers = groups.get(key);
            return headers;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        if (groups != null) {
            // Counts the map's entries, which agrees with groupKeys only while the key list is
            // current.
            return groups.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        TextView header;
        if (convertView == null) {
            header = new TextView(context);
            header.setTextColor(Color.BLACK);
            int px = CommonUtils.dpToPx(context, 5);
            int bottomPx = CommonUtils.dpToPx(context, 10);
            // Uses 5dp on the left and 10dp on the top, right and bottom.
            header.setPadding(px, bottomPx, bottomPx, bottomPx);
        } else {
            header = (TextView) convertView;
        }

        header.setText(String.valueOf(groupKeys.get(groupPosition)));

        return header;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
