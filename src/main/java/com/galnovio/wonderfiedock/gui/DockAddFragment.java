/*
 * Shows every dock model known to DockManager in a grid and marks the ones already in the user's
 * list; tapping a cell adds that model and finishes the host activity. The grid's adapter and the
 * fragment share one list instance, which onResume clears, refills and then announces with
 * notifyDataSetChanged. Fragment arguments decide the title bar ("isTitle") and whether a manage
 * button leads on to DockManageActivity ("isEnd").
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.util.ResourceIds;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

public class DockAddFragment extends BaseFragment {
    private final List<DockAddItem> dockItems = new ArrayList<>();
    private DockAddAdapter adapter;
    @Override protected final int getContentLayoutId() {
        return R.b.b;
    }
    @Override protected final boolean hasTitleBar() {
        // The title bar shows when there are no arguments or "isTitle" is absent or true.
        return getArguments() == null || getArguments().getBoolean("isTitle", true);
    }
    @Override protected final String getTitle() {
        return getString(R.string.wf_dock_add);
    }
    @Override public final void initState() {
        // The manage button needs arguments with "isEnd" false; when this page was opened from the
        // manage page, "isEnd" is true and the button is left out.
        if (getArguments() != null && !getArguments().getBoolean("isEnd", false)) {
            addTitleButton(new TitleButton(1, getString(R.string.wf_dock_manage), 0));
        }
    }
    @Override public final void onTitleButtonClick(int id) {
        // Id 1 matches the TitleButton added in initState.
        if (id == 1) {
            LaunchRequest request = new LaunchRequest();
            // Opens the manage page as an end page so it does not offer an add button leading back
            // here.
            request.setExtras(DockManageActivity.getEndPageExtras());
            openPage(request, DockManageActivity.class);
            reportResourceEvent(R.string.ga_dock_mine);
        }
    }
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GridView gridView = (GridView) getView().findViewById(R.a.c);
        // The adapter keeps a reference to dockItems rather than a copy, so the refill in onResume
        // is what the grid displays.
        adapter = new DockAddAdapter(getContext(), dockItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DockAddItem dockItem = (DockAddItem) parent.getItemAtPosition(position);
                // Adds the tapped model's key to the user's list and closes the page, returning to
                // whichever page launched it.
                DockManager.getInstance().addMyModel(dockItem.dockId);
                getActivity().finish();
            }
        });
    }
    /**
     * Runs after onActivityCreated, so the adapter already exists; rebuilding on every resume
     * keeps the added marks current after changes made on other pages.
     */
    @Override public void onResume() {
        super.onResume();
        synchronized (dockItems) {
            dockItems.clear();
            for (String key : DockManager.getInstance().getKeyList()) {
                com.galnovio.wonderfiedock.model.DockItem item = DockManager
                        .getInstance().getItem(key);
                dockItems.add(new DockAddItem(key, item,
                        DockManager.getInstance().getMyModels().contains(key)));
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Snapshot of one grid cell: the model key, its DockManager entry and whether it was in the
     * user's list at refresh time.
     */
    private static final class DockAddItem {
        String dockId;
        com.galnovio.wonderfiedock.model.DockItem dockInfo;
        boolean added;
        DockAddItem(String dockId, com.galnovio.wonderfiedock.model.DockItem dockInfo, boolean added) {
            this.dockId = dockId;
            this.dockInfo = dockInfo;
            this.added = added;
        }
    }
    private static final class DockAddAdapter extends BaseAdapter {
        private Context context;
        private List<DockAddItem> items;
        private DockAddAdapter(Context context, List<DockAddItem> items) {
            this.context = context;
            this.items = items;
        }
        @Override public final int getCount() {
            return items.size();
        }
        @Override public final Object getItem(int position) {
            return items.get(position);
        }
        @Override public final long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across refreshes.
            return position;
        }
        @Override public final View getView(int position, View convertView, ViewGroup parent) {
            View view;
            DockItemViewHolder viewHolder;
            // Inflates a cell and caches its child views in a holder stored as the tag only when
            // there is no recycled view; recycled views reuse that holder.
            if (convertView == null) {
                viewHolder = new DockItemViewHolder();
                view = LayoutInflater.from(context).inflate(R.b.c, parent, false);
                viewHolder.icon = (ImageView) view.findViewById(android.R.id.icon);
                viewHolder.title = (TextView) view.findViewById(android.R.id.title);
                viewHolder.check = view.findViewById(R.a.e);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (DockItemViewHolder) view.getTag();
            }
            DockAddItem dockItem = (DockAddItem) getItem(position);
            // Name and icon are stored as resource names and resolved to ids through ResourceIds
            // each time a cell is bound.
            viewHolder.title.setText(
                    ResourceIds.getStringId(context, dockItem.dockInfo.getName())
            );
            viewHolder.icon.setImageResource(
                    ResourceIds.getDrawableId(context, dockItem.dockInfo.getIcon())
            );
            // Sets visibility in both directions because a recycled cell may still carry the
            // previous item's mark.
            viewHolder.check.setVisibility(dockItem.added ? View.VISIBLE : View.GONE);
            return view;
        }
    }
    private static final class DockItemViewHolder {
        ImageView icon;
        TextView title;
        View check;
    }
}
