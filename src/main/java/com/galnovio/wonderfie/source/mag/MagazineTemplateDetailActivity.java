/*
 * Shows the pages of one magazine and a button that downloads or uses it. initViews reads the
 * Magazine from the "magTemp" extra, sends a forced load for it, and the callback fills detailGrid
 * with a MagazineAdapter over the MagDetailItem list. If the result map marks the magazine as
 * downloaded, the button opens the image selection activity. Otherwise, unless login is disabled,
 * a TemplateDownloadButton drives the download, and when it finishes the template and its pages
 * are saved and ACTION_REFRESH is broadcast. The items and detail fields are shared between the
 * load callback and the button callbacks, which are bound only inside that load callback.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazineTemplateDetailActivity extends BaseActivity {

    GridView detailGrid;
    Button downloadButton;

    TextView headerText;

    List<MagDetailItem> items;

    Magazine magazine;
    /**
     * Holds the "detail" entry of the load result; when it is null, the page list comes from
     * "detailList" and no download button is bound.
     */
    MagazineRecord detail;// may be null
    
    @Override
    protected final int getLayoutId() {
        return R.b.e;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {

        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras holding a "magTemp" Magazine; if getExtras
        // returns null, this line throws NullPointerException.
        magazine = extras.getParcelable("magTemp");

        // A "title" extra, when present, overrides the magazine name as the screen title.
        if (extras.containsKey("title")) {
            setTitle2(extras.getString("title"));
        } else {
            setTitle2(magazine.getName());
        }
        
        downloadButton = (Button) this.findViewById(R.a.e);

        detailGrid = (GridView) this.findViewById(R.a.j);
        headerText = (TextView) this.findViewById(R.a.y);
        headerText.setTextColor(Color.WHITE);

        LoadRequest request = new LoadRequest(magazine);
        request.setForce(true);

        new MagazineRequestHandler(this).load(2015052201, request,
                new ResponseCallback() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(LoadResult result) {
                        // Hides the view found by R.a.p and shows R.a.n once any result arrives,
                        // whatever isSuccess reports.
                        findViewById(R.a.p).setVisibility(View.GONE);
                        findViewById(R.a.n).setVisibility(View.VISIBLE);
                        // When isSuccess reports true, only the message goes into the header; the
                        // result map is read only in the other branch.
                        if (result.isSuccess()) {
                            headerText.setText(result.getMessage());
                        } else {
                            detailGrid.setEmptyView(findViewById(R.a.q));

                            // The map is expected to hold "isdl" as a Boolean plus either "detail"
                            // or "detailList"; a missing "isdl" throws NullPointerException on
                            // unboxing.
                            Map<String, Object> map = (Map<String, Object>) result.getData();

                            boolean downloaded = (Boolean) map.get("isdl");

                            detail = (MagazineRecord) map.get("detail");
                            if (null != detail) {
                                // A magazine passed in without a name takes its name from the
                                // loaded record.
                                if (magazine.getName() == null) {
                                    magazine.setName(detail.name);
                                }
                                items = detail.details;
                            } else {
                                items = (List<MagDetailItem>) map.get("detailList");
                            }

                            MagazineAdapter adapter = new MagazineAdapter(
                                    MagazineTemplateDetailActivity.this, items);
                            detailGrid.setAdapter(adapter);

                            // Already downloaded: the button gets the downloaded background and
                            // the "use" text, and it opens the image selection screen with this
                            // magazine, doing nothing when the page list is null or empty.
                            if (downloaded) {
                                downloadButton.setBackgroundResource(R.drawable.template_dl_bg);
                                downloadButton.setText(R.string.wf_source_magazine_use);
                                downloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (null == items || items.size() == 0) {
                                            return;
                                        } else {
                                            Bundle extras = MagazineTemplateDetailActivity.this
                                                    .getIntent().getExtras();
                                            if (null == extras) {
                                                extras = new Bundle();
                                            }

                                            extras.putParcelable("magTemp", magazine);

                                            LaunchRequest launchRequest = new LaunchRequest();
                                            launchRequest.setExtras(extras);

                                            startWithOptionsName(launchRequest,
                                                    "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                                        }
                                    }
                                });
                            } else {
                                // When login is disabled, the dialog is shown at once and the
                                // button is left without a click handler.
                                if (MemberUtils.isLoginDisabled()) {
                                    final AppDownloadDialog dialog = new AppDownloadDialog(
                                            MagazineTemplateDetailActivity.this);
                                    dialog.show();
                                } else if (null != detail) {
                                    ProgressBar dslProgress = (ProgressBar) findViewById(R.a.s);
                                    TemplateDownloadButton dsButton = new TemplateDownloadButton(
                                            new SceneTemplateProvider(), downloadButton,
                                            dslProgress);
                                    dsButton.setUseText(getString(R.string.wf_source_magazine_use));
                                    dsButton.setStyle(R.drawable.template_undl_bg,
                                            R.drawable.template_undl_bg,
                                            R.drawable.template_dl_bg);
                                    dsButton.bind(magazine, new TemplateDownloadButton.DownloadCallback() {

                                        @Override
                                        public DownloadManager.DetailHolder getQueue() {
                                            // Builds the download list from the pages, taking each
                                            // item's second, third and first values in that order,
                                            // so 4 pages give 12 entries; fileSize comes from the
                                            // record.
                                            DownloadManager.DetailHolder detailHolder = new DownloadManager.DetailHolder();
                                            detailHolder.fileSize = detail.fileSize;
                                            List<String> queue = new ArrayList<String>();
                                            int size = items.size();
                                            for (int i = 0; i < size; i++) {
                                                MagDetailItem item = items.get(i);
                                                queue.add((String) item.second);
                                                queue.add((String) item.third);
                                                queue.add((String) item.first);
                                            }
                                            detailHolder.files = queue;
                                            return detailHolder;
                                        }

                                        @Override
                                        public void onDownloadFinished(TemplateObject template) {
                                            // Record properties other than "Rows" are copied into
                                            // the downloaded template's row data before it is
                                            // saved; removing "Rows" also alters the shared detail
                                            // record.
                                            if (null != detail) {
                                                detail.props.remove("Rows");
                                                template.getRowData().putAll(detail.props);
                                            }
                                            SceneTemplateProvider provider = new SceneTemplateProvider();
                                            provider.save(template);
                                            MagDetailStore store = new MagDetailStore();
                                            // Page details are stored under the template's
                                            // sequence number, then ACTION_REFRESH makes
                                            // MagazineTemplateActivity reload its local list.
                                            store.saveDetails(template.getSeq(), items);
                                            WFApp.getInstance().sendAppBroadcast(
                                                    MagazineTemplateActivity.ACTION_REFRESH,
                                                    null);
                                        }

                                        @Override
                                        public void onUseTemplate(TemplateObject template) {
                                            Bundle extras = getIntent().getExtras();
                                            if (null == extras) {
                                                extras = new Bundle();
                                            }

                                            extras.putParcelable("magTemp", magazine);

                                            LaunchRequest launchRequest = new LaunchRequest();
                                            launchRequest.setExtras(extras);

                                            startWithOptionsName(
                                                    launchRequest,
                                                    "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                                        }

                                        @Override
                                        public boolean isDownloaded() {
                                            // Reports not downloaded; this branch is reached only
                                            // when the load result's "isdl" was false.
                                            return false;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected final String getPageName() {
        return this.getString(R.string.ga_template_magazine_detail);
    }

}
