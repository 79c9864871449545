package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.List;

/**
 * Shows the downloaded magazine templates on the manager screen once the first load returns.
 */
final class ManagerLoadCallback implements ResponseCallback {

    final MagazineTemplateManagerActivity activity;

    ManagerLoadCallback(MagazineTemplateManagerActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(LoadResult result) {
        activity.showTemplates((List<TemplateObject>) result.getData());
    }
}
