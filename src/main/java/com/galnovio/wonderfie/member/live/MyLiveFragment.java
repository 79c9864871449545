/*
 * Lists live recordings held in a local LiveCache, with tap to play and a long-press selection
 * mode driven by a custom title bar. Each showing of the list reloads everything through
 * refreshList, which reads store.getLives into records, clears the selection and gives the list to
 * the adapter. At setup the cached list is shown at once, then a background thread calls
 * LiveCache.syncLives and refreshes again on the UI thread if it reports more than zero. Deleting
 * goes through LiveCache.deleteLives and refreshes from the cache on success.
 */
package com.galnovio.wonderfie.member.live;

import android.app.Activity;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.member.social.LiveCache;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

public class MyLiveFragment extends BaseFragment {

    LiveCache store;
    ListView listView;
    LiveRecordAdapter adapter;

    private TextView emptyView;
    private final List<LiveRecord> records = new ArrayList<>();

    boolean selectionMode = false;
    /**
     * Replaced in onActivityCreated by the adapter's map, so the selection is shared with the
     * drawn checkboxes.
     */
    LongSparseArray<LiveRecord> selected = new LongSparseArray<>();

    @Override
    protected final int getContentLayoutId() {
        return R.d.w;
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    protected final boolean hasLeftIcon() {
        return true;
    }

    @Override
    protected final boolean hasTitleBar() {
        return true;
    }

    @Override
    public final boolean canGoBack() {
        // A shown selection title bar is hidden and the back press consumed; otherwise the base
        // class decides.
        if (isTitleBarShown()) {
            hideTitleBar();
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        store = new LiveCache();

        listView = (ListView) getView().findViewById(android.R.id.list);
        emptyView = (TextView) getView().findViewById(R.c.aI);
        adapter = new LiveRecordAdapter(getActivity());
        selected = adapter.getSelected();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof LiveRecord) {
                    LiveRecord liveRecord = (LiveRecord) object;
                    if (selectionMode) {
                        View checkbox = view.findViewById(R.c.J);
                        if (checkbox.isSelected()) {
                            checkbox.setSelected(false);
                            // Keyed by record id, matching the adapter's getItemId and its
                            // checkbox lookup.
                            selected.remove(liveRecord.getRecordId());
                        } else {
                            checkbox.setSelected(true);
                            selected.put(liveRecord.getRecordId(), liveRecord);
                        }
                    } else {
                        ImagePicker.openVideo(getActivity(), liveRecord.getPlayUrl());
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
                        LiveRecord item = (LiveRecord) object;

                        BaseFragment.TitleBar titleBar = new BaseFragment.TitleBar() {
                            @Override
                            public final void buildButtons() {
                                // Button ids 100 and 101 are matched in onButtonClick below.
                                addTitleButton(new TitleButton(100, getString(R.string.wf_basic_select_all), 0));
                                addTitleButton(new TitleButton(101, getString(R.string.wf_basic_delete), 0));
                            }

                            @Override
                            public final void onButtonClick(int buttonId) {
                                if (buttonId == 100) {
                                    // Select-all overwrites any existing entries, since keys are
                                    // record ids.
                                    for (LiveRecord item : adapter.getItems()) {
                                        selected.put(item.getRecordId(), item);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else if (buttonId == 101) {
                                    List<LiveRecord> delList = new ArrayList<>();

                                    for (int i = 0; i < selected.size(); i++) {
                                        delList.add(selected.get(selected.keyAt(i)));
                                    }

                                    WFApp.getInstance().showProgress(getActivity(), "", true);
                                    List<Integer> recordIds = new ArrayList<>();
                                    for (LiveRecord record : delList) {
                                        recordIds.add(record.getRecordId());
                                    }
                                    // On success the list is rebuilt from the cache, which also
                                    // clears the selection; selection mode itself stays on.
                                    LiveCache.deleteLives(recordIds, new LiveCache.DeleteLiveCallback() {
                                        @Override
                                        public final void onSuccess() {
                                            WFApp.getInstance().dismissProgress();
                                            refreshList();
                                        }

                                        @Override
                                        public final void onFailure() {
                                            WFApp.getInstance().dismissProgress();
                                            Toast.makeText(getActivity(), R.string.wf_live_delete_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onBack() {
                                // Run when the title bar goes back: leaves selection mode and
                                // clears every checkbox.
                                adapter.setSelectionMode(false);
                                selectionMode = false;
                                selected.clear();
                                adapter.notifyDataSetChanged();
                            }
                        };
                        titleBar.setRightIcon(R.drawable.basic_ic_title_close);
                        showTitleBar(titleBar);

                        View checkbox = view.findViewById(R.c.J);
                        selected.put(item.getRecordId(), item);
                        checkbox.setSelected(true);
                        adapter.setSelectionMode(true);
                        selectionMode = true;
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return false;
            }
        });

        // Shows what is already cached before the background sync starts.
        refreshList();

        // Stops a second sync thread from starting while one is running for this fragment
        // instance.
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (LiveCache.syncLives() > 0) {
                        // The fragment may be detached when the sync finishes; then no refresh is
                        // posted.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                    // Reset after the sync whether or not anything changed, so the next
                    // onActivityCreated can start another.
                    loading = false;
                }
            }).start();
        }
    }

    boolean loading = false;

    /**
     * Must run on the UI thread, as it touches the empty view and the adapter; the background sync
     * posts to it through runOnUiThread.
     */
    final void refreshList() {
        synchronized (records) {
            records.clear();
            records.addAll(store.getLives());
            if (records.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // Clearing here drops any selection after every reload, including after a delete or
            // sync.
            selected.clear();
            adapter.setItems(records);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        d_2.a().e();
    }
}
