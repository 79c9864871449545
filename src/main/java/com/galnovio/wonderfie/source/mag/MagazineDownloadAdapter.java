/*
 * Builds rows for magazine templates, each with a cover, a title, and a download button with a
 * progress bar wired through TemplateDownloadButton. The button's callbacks fetch the magazine's
 * detail file list through MagazineRequestHandler request 2015052201. They also launch an activity
 * by class name with the template in the extras. When a download finishes, they merge the detail
 * record's properties into the template, save the template and its details, and broadcast a
 * refresh. Tapping the cover shows an app download dialog when a config flag is "true", and
 * otherwise opens the detail screen. The context must be a BaseActivity, since the callbacks cast
 * it to Activity and BaseActivity.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton.DownloadCallback;
import com.galnovio.wonderfie.template.download.DownloadManager.DetailHolder;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 杂志列表自定义适配器
 *
 */
public final class MagazineDownloadAdapter extends BaseAdapter {

    private Context context;

    private ImageLoaderWrapper imageLoader;

    private List<TemplateObject> items;

    /**
     * One provider per adapter, shared by every TemplateDownloadButton this adapter creates.
     */
    private SceneTemplateProvider templateStore;

    public MagazineDownloadAdapter(Context context, List<TemplateObject> items, ImageLoaderWrapper imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.items = items;

        templateStore = new SceneTemplateProvider();
    }

    @Override
    public final int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // 如果没有可以复用的ConvertView，去构建新的ConvertView和ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mag_download_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.downloadButton = (Button) convertView.findViewById(R.id.download);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
        }
        // 有可以复用的ConvertView
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Magazine item = (Magazine) items.get(position);
        holder.title.setText(item.getName());
        if (imageLoader != null) {
            imageLoader.display(item.getImg(), holder.image);
        }

        // 模板下载
        TemplateDownloadButton downloadButton = new TemplateDownloadButton(templateStore, holder.downloadButton, holder.progressBar);
        downloadButton.bind(item, new DownloadCallback() {
            @Override
            public DetailHolder getQueue() {
                // The returned holder is the same object the load callback writes files and
                // fileSize into.
                final DetailHolder detailHolder = new DetailHolder();

                LoadRequest request = new LoadRequest(item);
                request.setForce(false);
                // Request id 2015052201 selects the detail lookup in MagazineRequestHandler.fetch.
                // Its data map holds either "detail" (a fetched MagazineRecord) or "detailList"
                // read from local storage.
                new MagazineRequestHandler(((Activity) context)).load(2015052201, request, new ResponseCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(LoadResult result) {
                        Map<String, Object> data = (Map<String, Object>) result.getData();
                        MagazineRecord record = (MagazineRecord) data.get("detail");
                        List<MagDetailItem> detailList = null;
                        // A fetched record carries its own detail list; without one, the locally
                        // stored list is used.
                        if (record != null) {
                            detailList = record.details;
                        } else {
                            detailList = (List<MagDetailItem>) data.get("detailList");
                        }
                        // Flattens each detail into three strings in the order second, third,
                        // first, so two details yield six entries.
                        List<String> items = new ArrayList<String>();
                        int len = detailList.size();
                        for (int i = 0; i < len; i++) {
                            MagDetailItem item = detailList.get(i);
                            items.add((String) item.second);
                            items.add((String) item.third);
                            items.add((String) item.first);
                        }
                        detailHolder.files = items;
                        // fileSize is set only from a fetched record; the local-detail path leaves
                        // the holder's default.
                        if (record != null) {
                            detailHolder.fileSize = record.fileSize;
                        }
                    }
                });

                return detailHolder;
            }

            @Override
            public boolean isDownloaded() {
                // Always reports false, whatever the item's stored state.
                return false;
            }

            @Override
            public void onUseTemplate(TemplateObject template) {
                // Reuses the current intent's extras so its existing arguments travel to the next
                // screen with the template under "magTemp". A new Bundle is made when the intent
                // has none.
                Bundle extras = ((BaseActivity) context).getIntent().getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putParcelable("magTemp", template);
                LaunchRequest launchRequest = new LaunchRequest();
                launchRequest.setExtras(extras);
                ((BaseActivity) context).startWithOptionsName(launchRequest, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
            }

            @Override
            public void onDownloadFinished(TemplateObject template) {
                // Looks up the record for the downloaded template's seq with a null activity
                // argument.
                MagazineRecord record = MagDetailStore.fetchInfo(null, template.getSeq());

                List<MagDetailItem> detailList = record != null ? record.details : null;

                // When a record is found, all of its props except "Rows" are merged into the
                // template's row data before the template is saved.
                if (record != null) {
                    record.props.remove("Rows");
                    template.getRowData().putAll(record.props);
                }

                // 保存模板
                new SceneTemplateProvider().save(template);

                // Details are saved even when no record was found, in which case detailList is
                // null.
                new MagDetailStore().saveDetails(template.getSeq(), detailList);

                // 刷新列表
                WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.mag.temp.refresh", null);
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Config value read as a string. Only the exact string "true" shows the download
                // dialog instead of the detail screen.
                String isDisableDownload = ConfigManager.getInstance().getString("WonderfieSource", "disableDownloadForPaiDuoLa");
                if ("true".equals(isDisableDownload)) {
                    // 屏蔽下载，提示
                    AppDownloadDialog dialog = new AppDownloadDialog((Activity) context);
                    dialog.show();
                } else {
                    // 到详情页面
                    Bundle extras = ((BaseActivity) context).getIntent().getExtras();
                    if (extras == null) {
                        extras = new Bundle();
                    }
                    // The clicked magazine goes under the same "magTemp" key that onUseTemplate
                    // uses.
                    extras.putParcelable("magTemp", item);
                    LaunchRequest request = new LaunchRequest();
                    request.setExtras(extras);
                    ((BaseActivity) context).startWithOptionsClass(request, MagazineTemplateDetailActivity.class);
                }
            }
        });

        return convertView;
    }

    final class ViewHolder {
        ImageView image;
        TextView title;
        Button downloadButton;
        ProgressBar progressBar;
    }

}
