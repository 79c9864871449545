/*
 * Shows a grid of online templates for one operation and template type, loaded through a loader
 * backed by PluginHandler. On first display, a posted runnable starts the refresh spinner and
 * issues a forced load. A pull-to-refresh first clears the TemplateCache entry for the same
 * operation, plugin and type, then issues the same forced load. Both callbacks refill the shared
 * templates list in place, and either create the adapter once or notify it, so the adapter keeps
 * the same list instance. setOperation and resetTemplateType must be called before the view is
 * created, since every request reads those fields.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d_2;
import com.c.a.b.f.c;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.storage.TemplateCache;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.plugin.PluginHandler;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineTemplateFragment extends BaseFragment {

    //View
    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;

    //data

    List<TemplateObject> templates;
    /**
     * Created lazily on the first result and bound to the templates list, which is why results
     * clear and refill that list rather than replacing it.
     */
    SceneAdapter adapter;
    /**
     * Stays 0 unless resetTemplateType sets it to 1; it is sent as "type" in every request and is
     * also part of the cache key cleared on refresh.
     */
    int templateType;

    //op
    private String operation;
    /**
     * Created lazily by whichever load runs first, then reused by every later refresh.
     */
    private AsyncLoader requester;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_online_template;
    }

    public final void resetTemplateType() {
        // Sets the value 1, which matches what Scene.getTempType returns.
        this.templateType = 1;
    }

    public final void setOperation(String op) {
        this.operation = op;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.refresh_layout);
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid_view);


        // Load-more is turned off, so the grid only fills through full reloads.
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setGridView(gridView);
        refreshLayout.setScrollListener(new c(d_2.a()));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                reportResourceEvent(R.string.ga_pulltorefresh);
                // Drops the cached entry keyed by operation, Scene.plugin and type before
                // reloading; the first load in the posted runnable does not do this.
                new TemplateCache(operation, Scene.plugin, templateType).clear();

                Bundle data = new Bundle();
                data.putString("op", operation);
                data.putInt("type", templateType);

                LoadRequest request = new LoadRequest(data);
                // Both the first load and every refresh mark their request as forced.
                request.setForce(true);

                if (requester == null) {
                    requester = new PluginHandler(getActivity());
                }

                // Uses the same load id and request fields as the initial load in the posted
                // runnable below, so both paths fill the grid the same way.
                requester.load(20141171, request, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        }
                        // The spinner stops whatever the outcome, since this line runs for every
                        // result.
                        refreshLayout.setRefreshing(false);
                        // templates is null on the first result or after onDestroy; otherwise it
                        // is cleared in place so the existing adapter keeps seeing the same list.
                        if (templates == null) {
                            templates = new ArrayList<>();
                        } else {
                            templates.clear();
                        }
                        //noinspection unchecked
                        List<TemplateObject> list = (List<TemplateObject>) result.getData();
                        // A null payload leaves the list empty, so the grid shows no items.
                        if (list != null)
                            templates.addAll(list);
                        // The first result binds a new adapter that carries templateType; later
                        // results only tell it that the list changed.
                        if (adapter == null) {
                            adapter = new SceneAdapter(getActivity(), templates, templateType);
                            gridView.setAdapter(adapter);
                        } else
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        //first time
        refreshLayout.post(new Runnable() {
            @Override
            public final void run() {
                // Runs from the post so the layout has been processed before the spinner is turned
                // on and the first load starts.
                refreshLayout.setRefreshing(true);
                Bundle data = new Bundle();
                data.putString("op", operation);
                data.putInt("type", templateType);

                LoadRequest request = new LoadRequest(data);
                request.setForce(true);

                if (requester == null) {
                    requester = new PluginHandler(getActivity());
                }
                requester.load(20141171, request, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                        }
                        refreshLayout.setRefreshing(false);
                        if (templates == null)
                            templates = new ArrayList<>();
                        else
                            templates.clear();
                        //noinspection unchecked
                        List<TemplateObject> list = (List<TemplateObject>) result.getData();
                        if (list != null)
                            templates.addAll(list);
                        if (adapter == null) {
                            adapter = new SceneAdapter(getActivity(), templates, templateType);
                            gridView.setAdapter(adapter);
                        } else
                            adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen calls pauseAll on the shared DownloadManager instance, not on
        // anything owned by this fragment.
        DownloadManager.getInstance().pauseAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view and list references; adapter and requester are left as they are.
        refreshLayout = null;
        gridView = null;
        templates = null;
    }
}
