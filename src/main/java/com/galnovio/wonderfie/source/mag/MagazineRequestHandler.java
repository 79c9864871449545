/*
 * Runs magazine-related loads for AsyncLoader by dispatching on the numeric request id in fetch.
 * The branches locate a detail's position in a list, list built-in plus stored magazines, sync the
 * template cache, fetch a magazine's details locally or through MagDetailStore, reload the stored
 * list, and delete stored templates. Each known id produces a LoadResult, and an unknown id
 * returns null. Branches that fetch remote data cast the loader's activity to BaseActivity, so the
 * handler must be built with one.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.storage.TemplateCache;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 杂志模板相关异步请求操作
 *
 */
public final class MagazineRequestHandler extends AsyncLoader {

    public MagazineRequestHandler(Activity activity) {
        super(activity);
    }

    @Override
    public final LoadResult fetch(int requestId, LoadRequest request) {
        LoadResult result = null;
        switch (requestId) {
            // 在msg列表和主内容列表中获取当前内容在msg列表中的索引
            case 2015031201:
                result = findMagazineIndex(request);
                break;

            // 杂志列表
            case 2015052101:
                result = new LoadResult();
                List<TemplateObject> items = new ArrayList<TemplateObject>();
                // Built-in catalog magazines come first, followed by stored templates found by
                // type 4.
                items.addAll(MagazineCatalog.getMagazines());
                items.addAll(new SceneTemplateProvider().findByType(4));
                result.setData(items);
                break;

            // 同步模板列表
            case 2015052102:
                result = new LoadResult();
                TemplateCache cache = new TemplateCache(Magazine.op, Magazine.plugin, 4);
                // When executeOn returns false, the result is still marked success, with the
                // network error string as its message. The cache's sorted list is returned in
                // either case.
                if (!cache.executeOn((BaseActivity) getActivity())) {
                    result.setSuccess(true);
                    result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                }
                result.setData(cache.listSorted(Magazine.kSeq));
                break;

            // 获取杂志详情
            case 2015052201:
                result = new LoadResult();
                Map<String, Object> data = new HashMap<String, Object>();
                Magazine item = (Magazine) request.getPayload();
                SceneTemplateProvider templateStore = new SceneTemplateProvider();
                // Type 1 items and already downloaded ones use locally saved details with "isdl"
                // true; all others fetch a record.
                if (item.getType() == 1 || templateStore.isDownloaded(item)) {
                    // 使用本地保存的详情
                    MagDetailStore store = new MagDetailStore();
                    data.put("detailList", store.getDetails(item.getSeq()));
                    data.put("isdl", true);
                } else {
                    data.put("isdl", false);
                    MagazineRecord record = MagDetailStore.fetchInfo((BaseActivity) getActivity(), item.getSeq());
                    if (record == null) {
                        result.setSuccess(true);
                        result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                    } else if (item.getDetailTick() > record.detailTick) {
                        MagDetailStore.clearCache();
                        record = MagDetailStore.fetchInfo((BaseActivity) getActivity(), item.getSeq());
                        if (record == null) {
                            result.setSuccess(true);
                            result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                        }
                    }
                    // Only a non-null record is stored under "detail"; after a failed fetch the
                    // map holds just "isdl".
                    if (record != null) {
                        data.put("detail", record);
                    }
                }

                result.setData(data);
                break;

            // 下载列表的刷新
            case 2015052301:
                result = loadMagazineList();
                break;

            // 删除已下载的模板
            case 2015052302:
                result = deleteDownloaded(request);
                break;

            default:
                break;
        }
        return result;
    }

    private static LoadResult deleteDownloaded(LoadRequest request) {
        @SuppressWarnings("unchecked")
        List<TemplateObject> items = (List<TemplateObject>) request.getPayload();
        // A null payload deletes nothing, and null entries in the list are skipped.
        if (items != null) {
            new SceneTemplateProvider();
            int len = items.size();
            for (int i = 0; i < len; i++) {
                TemplateObject item = items.get(i);
                if (item != null) {
                    int seq = item.getSeq();
                    // Rows are deleted by template seq; seq 12, for example, gives the clause
                    // "downloaded_temp_seq=12". Only Magazine entries also have their stored
                    // details removed.
                    String where = "downloaded_temp_seq=".concat(String.valueOf(seq));
                    SceneTemplateProvider.delete2("downloaded_mstr", where, null);
                    if (item instanceof Magazine) {
                        MagDetailStore store = new MagDetailStore();
                        store.deleteDetails(seq);
                    }
                }
            }
        }
        // Returns the reloaded stored list, so the caller can redraw without making a second
        // request.
        return loadMagazineList();
    }

    private static LoadResult loadMagazineList() {
        List<TemplateObject> data = new ArrayList<TemplateObject>();
        data.addAll(new SceneTemplateProvider().findByType(4));
        return new LoadResult(data);
    }

    @SuppressWarnings("unchecked")
    private static LoadResult findMagazineIndex(LoadRequest request) {
        Map<String, Object> payload = (Map<String, Object>) request.getPayload();
        List<MagDetailItem> magazines = (List<MagDetailItem>) payload.get("magTempList");
        MagDetailItem detail = (MagDetailItem) payload.get("magDetail");
        // -1 means no detail was supplied. When a detail is given the default becomes 0, so a
        // detail not found in the list also reports 0.
        int index = -1;
        if (detail != null) {
            index = 0;
            // Matches on the MagDetailItem index field and the first match wins; detail.index 7
            // found at list position 2 gives 2.
            for (int i = 0; i < magazines.size(); i++) {
                MagDetailItem item = magazines.get(i);
                if (detail.index == item.index) {
                    index = i;
                    break;
                }
            }
        }
        return new LoadResult(index);
    }

}
