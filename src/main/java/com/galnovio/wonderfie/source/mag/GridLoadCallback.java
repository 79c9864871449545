/*
 * Fills the magazine activity's download grid once a load request answers. The callback takes its
 * activity from the DelayedTemplateLoader it was built with and hides the view found by R.a.p. It
 * then either shows the result message in messageView, or builds a MagazineDownloadAdapter over
 * the returned list and sets the grid height. It writes the activity's shared imageLoader and
 * gridAdapter fields, and it reads templateGrid, so initViews must have assigned that grid before
 * this callback fires.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiesource.R;

import java.util.List;

final class GridLoadCallback implements ResponseCallback {

    final DelayedTemplateLoader loader;
    final TextView messageView;

    GridLoadCallback(DelayedTemplateLoader loader, TextView messageView) {
        this.loader = loader;
        this.messageView = messageView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(LoadResult result) {
        final MagazineTemplateActivity activity = loader.activity;
        activity.findViewById(R.a.p).setVisibility(View.GONE);
        if (result.isSuccess()) {
            messageView.setText(result.getMessage());
        } else {
            // Unchecked cast: the data must be a List of TemplateObject, because the adapter is
            // built directly from it.
            List<TemplateObject> magazines = (List<TemplateObject>) result.getData();
            // The image loader is created lazily and shared with the activity's horizontal list,
            // so whichever of the two loads answers first builds it, with the same temp directory
            // and gray placeholder.
            if (activity.imageLoader == null) {
                activity.imageLoader = new ImageLoaderWrapper(FileStorage.getMagTempDirPath(),
                        new ColorDrawable(Color.GRAY));
            }
            activity.gridAdapter = new MagazineDownloadAdapter(activity, magazines,
                    activity.imageLoader);
            activity.templateGrid.setAdapter(activity.gridAdapter);
            // 10 dp is converted to pixels for the current density (for example 20 px at density
            // 2.0) before it is handed to the grid height helper.
            final int dimen10 = CommonUtils.dpToPx(activity.getApplicationContext(), 10.0f);
            CommonUtils.setGridViewHeight(activity.templateGrid,
                    dimen10);
        }
    }
}
