/*
 * Lets the user select and delete downloaded magazine templates. initViews issues a forced load
 * handled by ManagerLoadCallback, and showTemplates refills the shared templates list, creating a
 * CheckableMagazineAdapter on its first call. The menu is inflated only when SceneTemplateProvider
 * counts more than zero downloaded type-4 rows. The delete item sends the adapter's selection as a
 * new request, then clears the selection, broadcasts ACTION_REFRESH, and either closes the screen
 * or shows the list that comes back.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class MagazineTemplateManagerActivity extends BaseActivity {

    List<TemplateObject> templates;
    CheckableMagazineAdapter adapter;
    GridView gridView;

    @Override
    protected final int getLayoutId() {
        return R.b.g;
    }

    @Override
    protected final String getTitleText() {
        return this.getString(R.string.wf_source_manage);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {

        gridView = (GridView) this.findViewById(R.a.j);
        // This empty view is shown until showTemplates sets an adapter, and whenever the list is
        // empty.
        gridView.setEmptyView(this.findViewById(R.a.q));

        ((TextView) this.findViewById(R.a.y)).setTextColor(Color.WHITE);

        LoadRequest loadRequest = new LoadRequest();
        loadRequest.setForce(true);

        new MagazineRequestHandler(this).load(2015052301, loadRequest,
                new ManagerLoadCallback(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SceneTemplateProvider provider = new SceneTemplateProvider();
        // Counts rows of "downloaded_mstr" matching "downloaded_type=4"; with none, the menu is
        // not inflated, so select all and delete are not offered.
        if (provider.count2("downloaded_mstr", "downloaded_type=4", null) > 0)
            getMenuInflater().inflate(R.c.b, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.a.d) {
            reportResourceEvent(R.string.ga_select_all);
            if (null != adapter)
                adapter.selectAll();
        } else if (id == R.a.a) {
            // With no adapter or an empty selection, delete does nothing; false is returned either
            // way.
            List<TemplateObject> delTemps = null == adapter ? null : adapter.getSelected();
            if (null == delTemps || delTemps.size() == 0)
                return false;
            // delete the selected templates
            LoadRequest loadRequest = new LoadRequest(delTemps);
            loadRequest.setForce(true);
            loadRequest.setShowProgress(true);

            new MagazineRequestHandler(this).load(2015052302, loadRequest,
                    new ResponseCallback() {
                        @Override
                        public void onResult(LoadResult result) {
                            // The broadcast lets MagazineTemplateActivity reload its local list
                            // after the deletion.
                            adapter.clearSelection();
                            reportResourceEvent(R.string.ga_delete);
                            WFApp.getInstance().sendAppBroadcast(
                                    MagazineTemplateActivity.ACTION_REFRESH, null);

                            @SuppressWarnings("unchecked")
                            List<TemplateObject> _t = (List<TemplateObject>) result.getData();
                            // A null or empty remaining list closes the screen, since nothing is
                            // left to manage.
                            if (null == _t || _t.size() == 0) {
                                finish();
                            } else {
                                showTemplates(_t);
                            }
                        }
                    });
        }
        return false;
    }

    @Override
    protected final String getPageName() {
        return this.getString(R.string.ga_template_magazine_manager);
    }

    void showTemplates(List<TemplateObject> list) {
        // The same list instance is kept so that the adapter built on it sees the new contents
        // after notifyDataSetChanged; a null argument just leaves it empty.
        if (null == templates) {
            templates = new ArrayList<TemplateObject>();
        } else {
            templates.clear();
        }
        if (null != list) {
            templates.addAll(list);
        }
        if (null == adapter) {
            adapter = new CheckableMagazineAdapter(this, templates);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

}
