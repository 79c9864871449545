/*
 * Shows the user's recorded live videos fetched from LiveApi, newest first, in a list that plays a
 * video on tap and enters a multi-select delete mode on long press. A pull-to-refresh, and one
 * automatic refresh after layout, reset the paging fields and call loadRecords, which chains
 * itself page after page until the server reports the last page. The activity and its
 * LiveRecordAdapter share one LongSparseArray of selected records keyed by record id, so a tap,
 * select-all or delete here shows up in the adapter's checkboxes on the next redraw. The
 * needsReload flag lets only one load chain run at a time.
 */
package com.galnovio.wonderfie.member.live;

import android.graphics.Color;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.social.LiveApi;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BroadcastLiveRecordActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    ListView listView;
    SwipeRefreshLayout refreshLayout;
    LinearLayout bottomBar;
    TextView deleteButton;
    ImageView cancelButton;
    TextView selectAllButton;

    private final List<LiveRecord> records = new ArrayList<>();
    private TextView emptyView;
    private LiveRecordAdapter adapter;
    private boolean selectionMode = false;
    /**
     * Replaced in initViews by the adapter's own array, so this starting instance is never used
     * for selection.
     */
    private LongSparseArray<LiveRecord> selected = new LongSparseArray<>();

    /**
     * Page index sent to LiveApi; advanced by loadRecords after each page that is not the last.
     */
    private int page = 0;
    private int offset = 0;
    /**
     * False while a load chain is running; set back to true when the last page arrives or a fetch
     * fails, so refreshes during a load do nothing.
     */
    private boolean needsReload = true;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.d;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        listView = (ListView) findViewById(R.c.Q);
        emptyView = (TextView) findViewById(R.c.aI);
        bottomBar = (LinearLayout) findViewById(R.c.U);
        selectAllButton = (TextView) findViewById(R.c.au);
        cancelButton = (ImageView) findViewById(R.c.ap);
        deleteButton = (TextView) findViewById(R.c.av);

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);

        adapter = new LiveRecordAdapter(this);
        // Shares the adapter's selection map, so getView draws checkboxes from the same entries
        // the click handlers edit.
        selected = adapter.getSelected();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof LiveRecord) {
                    if (selectionMode) {
                        View checkbox = view.findViewById(R.c.J);
                        if (checkbox.isSelected()) {
                            checkbox.setSelected(false);
                            // The id argument is the adapter's getItemId, which is the record id,
                            // so this matches the key used by the long-press and select-all paths.
                            selected.remove(id);
                        } else {
                            checkbox.setSelected(true);
                            selected.put(id, (LiveRecord) adapter.getItem(position));
                        }
                    } else {
                        LiveRecord liveRecord = (LiveRecord) object;

                        // Outside selection mode a tap opens the record's play URL.
                        ImagePicker.openVideo(BroadcastLiveRecordActivity.this, liveRecord.getPlayUrl());
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof LiveRecord) {
                    if (!selectionMode) {
                        View checkbox = view.findViewById(R.c.J);
                        // The pressed row becomes the first selected entry; the bottom bar
                        // replaces the action bar until cancel is pressed.
                        selected.put(((LiveRecord) object).getRecordId(), (LiveRecord) adapter.getItem(position));
                        checkbox.setSelected(true);
                        bottomBar.setVisibility(View.VISIBLE);
                        getActionBar().hide();
                        adapter.setSelectionMode(true);
                        selectionMode = true;
                        adapter.notifyDataSetChanged();
                        // Returning true consumes the long press, so the same gesture does not
                        // also reach the item click handler.
                        return true;
                    }
                }
                return false;
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.c.ao);
        refreshLayout.setColorSchemeColors(
                Color.parseColor("#679c00"));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                // Without this guard a second swipe during a load would clear records and start a
                // second page chain alongside the first.
                if (needsReload) {
                    needsReload = false;
                    page = 0;
                    offset = 0;
                    records.clear();
                    loadRecords();
                }
            }
        });

        // Posting defers the first load until the layout has run, so the refresh spinner can
        // appear; it runs the same steps as a pull-to-refresh.
        refreshLayout.post(new Runnable() {
            @Override
            public final void run() {
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                if (needsReload) {
                    needsReload = false;
                    page = 0;
                    offset = 0;
                    records.clear();
                    loadRecords();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cancel leaves selection mode, clears every selection and shows the action bar again.
        if (v.getId() == R.c.ap) {
            bottomBar.setVisibility(View.GONE);
            adapter.setSelectionMode(false);
            getActionBar().show();
            selectionMode = false;
            selected.clear();
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.c.au) {
            // Select-all marks every listed record; since the map is keyed by record id, records
            // already selected are just overwritten.
            for (LiveRecord item : adapter.getItems()) {
                selected.put(item.getRecordId(), item);
            }
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.c.av) {
            List<LiveRecord> delList = new ArrayList<>();
            // Copies the selected records out of the sparse array by walking its keys in order.
            for (int i = 0; i < selected.size(); i++) {
                delList.add(selected.get(selected.keyAt(i)));
            }
            deleteRecords(delList);
        }
    }

    /**
     * Sends the record ids to LiveApi and, only on success, removes the records locally; on
     * failure the list and selection stay unchanged.
     */
    private void deleteRecords(final List<LiveRecord> selectedRecords) {
        WFApp.getInstance().showProgress(this, "", true);

        List<Integer> recordIds = new ArrayList<>();
        for (LiveRecord record : selectedRecords) {
            recordIds.add(record.getRecordId());
        }

        LiveApi.deleteLives(recordIds, new LiveApi.DeleteCallback() {
            @Override
            public final void onSuccess() {
                WFApp.getInstance().dismissProgress();
                synchronized (records) {
                    // removeAll matches by LiveRecord.equals, which compares only the record id.
                    records.removeAll(selectedRecords);
                    if (records.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // sort by createTime
                    Collections.sort(records, new Comparator<LiveRecord>() {
                        @Override
                        public int compare(LiveRecord lhs, LiveRecord rhs) {
                            // Descending string order of createdAt, so the list is sorted newest
                            // first as long as the strings sort the way the dates do.
                            return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                        }
                    });
                    // The selection is cleared and the list redrawn, but selection mode and the
                    // bottom bar stay as they are.
                    selected.clear();
                    adapter.setItems(records);
                }
            }

            @Override
            public final void onFailure() {
                WFApp.getInstance().dismissProgress();
                Toast.makeText(BroadcastLiveRecordActivity.this, R.string.wf_live_delete_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches one page and appends it; each callback re-sorts and redraws the whole accumulated
     * list, so rows appear while later pages are still loading.
     */
    private void loadRecords() {
        LiveApi.fetchLives(this.page, this.offset, new LiveApi.LiveListCallback() {
            @Override
            public final void onSuccess(List<LiveRecord> fetched, boolean isLastPage) {
                if (fetched.size() > 0) {
                    synchronized (records) {
                        records.addAll(fetched);
                    }
                }

                synchronized (records) {
                    if (records.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    Collections.sort(records, new Comparator<LiveRecord>() {
                        @Override
                        public int compare(LiveRecord lhs, LiveRecord rhs) {
                            return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                        }
                    });

                    selected.clear();
                    adapter.setItems(records);
                }

                // On the last page the chain stops; otherwise page goes 0, 1, 2 and so on and the
                // next page is requested at once.
                if (isLastPage) {
                    needsReload = true;
                    refreshLayout.setRefreshing(false);
                } else {
                    page++;
                    loadRecords();
                }
            }

            @Override
            public final void onFailure() {
                // Skipped when the activity is closing, so no views are touched or toasts shown
                // after it goes away.
                if (!isFinishing()) {
                    needsReload = true;
                    refreshLayout.setRefreshing(false);
                    // The empty view is shown only if nothing has been loaded; records from
                    // earlier pages stay visible after a failure.
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(BroadcastLiveRecordActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the rows on return, so the checkboxes again follow the shared selection map.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        d_2.a().e();
    }

}
