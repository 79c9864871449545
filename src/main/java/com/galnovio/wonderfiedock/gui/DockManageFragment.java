/*
 * Lists the user's saved docks, each row with a delete button, and swaps to an empty message when
 * there are none. onActivityCreated finds the views, and each onResume reloads the saved keys from
 * DockManager into dockItems and rebuilds the rows from that snapshot. A delete removes the key in
 * DockManager and repeats the same reload and rebuild. Unless the page was opened as an end page,
 * a title button opens DockAddActivity.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.util.ResourceIds;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

public class DockManageFragment extends BaseFragment {
    private ScrollView scrollView;
    private LinearLayout dockContainer;
    private TextView emptyView;
    /**
     * Snapshot of the saved docks, refilled from DockManager on each refresh.
     */
    private final List<DockManageItem> dockItems = new ArrayList<>();
    @Override protected final int getContentLayoutId() {
        return R.b.d;
    }
    @Override protected final boolean hasTitleBar() {
        return true;
    }
    @Override protected final boolean hasLeftIcon() {
        return true;
    }
    @Override protected final String getTitle() {
        return getString(R.string.wf_dock_mine);
    }
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emptyView = (TextView) getView().findViewById(R.a.p);
        scrollView = (ScrollView) getView().findViewById(R.a.m);
        dockContainer = (LinearLayout) getView().findViewById(R.a.f);
    }
    @Override public final void initState() {
        // The add button needs arguments with "isEnd" false; the add page opens this page with
        // "isEnd" true, so the two cannot chain back and forth.
        if (getArguments() != null && !getArguments().getBoolean("isEnd", false)) {
            addTitleButton(new TitleButton(1, getString(R.string.wf_dock_add), R.drawable.wf_dock_ic_menu_add));
        }
    }
    @Override public final void onTitleButtonClick(int id) {
        if (id == 1) {
            LaunchRequest request = new LaunchRequest();
            // Opens the add page as an end page so it does not offer a manage button leading back
            // here.
            request.setExtras(DockAddActivity.getEndPageExtras());
            openPage(request, DockAddActivity.class);
            reportResourceEvent(R.string.ga_dock_add);
        }
    }
    @Override public void onResume() {
        // Reloads on resume so docks added on the add page appear on return.
        super.onResume();
        refreshAll();
    }
    /**
     * Loads before populating, because populateDockViews reads only the snapshot in dockItems.
     */
    private void refreshAll() {
        loadDockItems();
        populateDockViews();
    }
    private void loadDockItems() {
        synchronized (dockItems) {
            dockItems.clear();
            List<String> myModels = DockManager.getInstance().getMyModels();
            for (String key : myModels) {
                DockItem dockItem = DockManager.getInstance().getItem(key);
                dockItems.add(new DockManageItem(key, dockItem));
            }
        }
    }
    private void populateDockViews() {
        synchronized (dockItems) {
            dockContainer.removeAllViews();
            // With one or more items the scrolling list shows and the empty text hides; with zero
            // items it is the other way round.
            if (dockItems.size() > 0) {
                for (DockManageItem item : dockItems) {
                    dockContainer.addView(createDockRow(item));
                }
                scrollView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    private View createDockRow(final DockManageItem item) {
        // Name and icon are resource names resolved through ResourceIds.
        View view = LayoutInflater.from(getContext()).inflate(R.b.e, dockContainer, false);
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(
                ResourceIds.getDrawableId(getContext(), item.dockInfo.getIcon())
        );
        ((TextView) view.findViewById(android.R.id.title)).setText(
                ResourceIds.getStringId(getContext(), item.dockInfo.getName())
        );
        View deleteBtn = view.findViewById(R.a.n);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View view) {
                // Removes the key from DockManager first, so the refresh that follows reads the
                // list without it.
                DockManager.getInstance().removeMyModel(item.dockId);
                refreshAll();
            }
        });
        return view;
    }
    private static final class DockManageItem {
        String dockId;
        com.galnovio.wonderfiedock.model.DockItem dockInfo;
        DockManageItem(String dockId, com.galnovio.wonderfiedock.model.DockItem dockInfo) {
            this.dockId = dockId;
            this.dockInfo = dockInfo;
        }
        /**
         * Two items are equal when their dockId strings match, whatever dockInfo they hold; any
         * object that is not a DockManageItem, null included, is unequal.
         */
        @Override public final boolean equals(Object o) {
            if (o instanceof DockManageItem) {
                DockManageItem other = (DockManageItem) o;
                return dockId.equals(other.dockId);
            }
            return false;
        }
    }
}
