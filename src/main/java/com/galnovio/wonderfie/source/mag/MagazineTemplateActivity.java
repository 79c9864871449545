/*
 * Shows magazine templates in two places: a horizontal list of local templates filled by
 * loadTemplates, and a grid of downloadable ones whose load starts 300 ms after initViews through
 * DelayedTemplateLoader. Clicking an item reuses the activity's intent extras, adds the clicked
 * Magazine under "magTemp", and starts either the detail activity or the image selection activity
 * named by a string. Both adapters share the one ImageLoaderWrapper held in imageLoader. An
 * ACTION_REFRESH broadcast reloads the local list and redraws the grid, while onPause calls
 * d_2.a().e() and DownloadManager.pauseAll.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class MagazineTemplateActivity extends BaseActivity {

    private HListView templateList;
    /**
     * Package-private, like gridAdapter and imageLoader, so that GridLoadCallback in this package
     * can assign them.
     */
    GridView templateGrid;
    private TextView localTitleView;

    private List<TemplateObject> templates;
    private MagazineAdapter2 templateAdapter;
    MagazineDownloadAdapter gridAdapter;
    ImageLoaderWrapper imageLoader;

    @Override
    protected final int getLayoutId() {
        return R.b.d;
    }

    @Override
    protected final String getTitleText() {
        return this.getString(R.string.wf_source_magazine_title);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {

        localTitleView = (TextView) this.findViewById(R.a.w);
        templateList = (HListView) this.findViewById(R.a.r);
        templateGrid = (GridView) this.findViewById(R.a.h);

        templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, int position) {
                // The horizontal list's items must be Magazine instances; any other item type
                // throws ClassCastException here.
                Magazine magazine = (Magazine) parent.getAdapter().getItem(position);

                // Reuses the extras of the launching intent so that values passed to this screen
                // travel on to the next one; a fresh Bundle is made only when there are none.
                Bundle extras = MagazineTemplateActivity.this.getIntent().getExtras();
                if (null == extras) {
                    extras = new Bundle();
                }

                extras.putParcelable("magTemp", magazine);

                LaunchRequest launchRequest = new LaunchRequest();
                launchRequest.setExtras(extras);

                // A magazine whose sequence is -9999 skips the detail screen and opens the image
                // selection activity directly by class name; every other magazine goes to
                // MagazineTemplateDetailActivity.
                if (magazine.getSeq() == -9999) {
                    startWithOptionsName(launchRequest, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                } else {
                    startWithOptionsClass(launchRequest, MagazineTemplateDetailActivity.class);
                }
            }
        });
        // The local list load is started before the grid click listener and the delayed grid load
        // are set up.
        loadTemplates();

        templateGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
                    long id) {
                // When the config value under "WonderfieSource" / "disableDownloadForPaiDuoLa" is
                // exactly the string "true", a grid click only shows AppDownloadDialog and never
                // opens the detail screen.
                if ("true".equals(ConfigManager.getInstance().getString(
                        "WonderfieSource", "disableDownloadForPaiDuoLa"))) {
                    AppDownloadDialog dialog = new AppDownloadDialog(MagazineTemplateActivity.this);
                    dialog.show();
                } else {
                    Magazine magazine = (Magazine) parent.getAdapter().getItem(position);

                    Bundle extras = MagazineTemplateActivity.this.getIntent().getExtras();
                    if (null == extras) {
                        extras = new Bundle();
                    }

                    extras.putParcelable("magTemp", magazine);

                    LaunchRequest launchRequest = new LaunchRequest();
                    launchRequest.setExtras(extras);

                    startWithOptionsClass(launchRequest, MagazineTemplateDetailActivity.class);
                }
            }
        });
        // The grid shows the view found by R.a.q whenever its adapter is empty or not yet set.
        templateGrid.setEmptyView(this.findViewById(R.a.q));

        // The grid load is deferred by 300 ms through a Handler created on the calling thread's
        // looper; GridLoadCallback later reads templateGrid, which is assigned above.
        new Handler().postDelayed(new DelayedTemplateLoader(this), 300);
    }

    /*
     * Loads the local templates into the horizontal list.
     */
    private void loadTemplates() {
        LoadRequest loadRequest = new LoadRequest();
        loadRequest.setForce(true);
        new MagazineRequestHandler(this).load(2015052101, loadRequest,
                new ResponseCallback() {

                    @Override
                    public void onResult(LoadResult result) {
                        // templates keeps the same list instance across reloads, so the existing
                        // adapter, which was given this list, sees the new contents after
                        // notifyDataSetChanged.
                        if (null == templates)
                            templates = new ArrayList<TemplateObject>();
                        else
                            templates.clear();
                        @SuppressWarnings("unchecked")
                        List<TemplateObject> _t = (List<TemplateObject>) result.getData();
                        // A null data list leaves templates empty and, further down, leaves the
                        // title text unchanged.
                        if (null != _t)
                            templates.addAll(_t);
                        // The first result creates the adapter; later results, such as those after
                        // ACTION_REFRESH, only notify it and select the last item (5 templates
                        // select position 4, an empty list selects -1).
                        if (null == templateAdapter) {
                            if (imageLoader == null) {
                                imageLoader = new ImageLoaderWrapper(
                                        FileStorage.getMagTempDirPath(), new ColorDrawable(
                                                Color.GRAY));
                            }
                            templateAdapter = new MagazineAdapter2(MagazineTemplateActivity.this,
                                    templates, imageLoader);
                            templateList.setAdapter(templateAdapter);
                        } else {
                            templateAdapter.notifyDataSetChanged();
                            templateList.setSelection(templates.size() - 1);
                        }

                        if (null != _t) {
                            // The title reads the local label followed by the count in
                            // parentheses, for example "(3)" for three templates.
                            localTitleView.setText(getString(R.string.wf_source_local) + "("
                                    + templates.size() + ")");
                        }
                    }
                });
    }

    @Override
    protected final void onIntentReceived(Context context, Intent intent) {

        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            loadTemplates();
            // The grid adapter may still be absent if the delayed load has not answered; the cast
            // assumes that any adapter set on the grid is a MagazineDownloadAdapter.
            if (null != templateGrid && null != templateGrid.getAdapter()) {
                ((MagazineDownloadAdapter) templateGrid.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * The detail and manager activities broadcast this action after a download finishes or after
     * templates are deleted.
     */
    static final String ACTION_REFRESH = "com.galnovio.wonderfie.action.mag.temp.refresh";

    @Override
    protected final void onRegisterActions(IntentFilter intentFilter) {
        this.addAction(ACTION_REFRESH, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.c.c, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the item with id R.a.b opens the manager screen, and false is returned for every
        // item.
        if (id == R.a.b) {
            this.startActivity2(MagazineTemplateManagerActivity.class);
        }
        return false;
    }

    @Override
    protected final String getPageName() {
        return this.getString(R.string.ga_template_magazine);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both adapters are redrawn on return to this screen so that changes made while another
        // screen was in front are shown; either one may still be null if its load has not
        // answered.
        if (null != templateAdapter) {
            templateAdapter.notifyDataSetChanged();
        }
        if (null != gridAdapter) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        d_2.a().e();
        // Because this runs in onPause, downloads are also paused when this screen opens the
        // detail or manager screen.
        DownloadManager.getInstance().pauseAll();
    }
}
