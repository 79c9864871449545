package com.galnovio.wonderfie.source.mag;

import android.widget.TextView;

import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfiesource.R;

/**
 * Posted by MagazineTemplateActivity 300 ms after start: syncs the downloadable template list and
 * hands the result to GridLoadCallback.
 */
final class DelayedTemplateLoader implements Runnable {

    final MagazineTemplateActivity activity;

    DelayedTemplateLoader(MagazineTemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        LoadRequest request = new LoadRequest();
        request.setForce(true);
        // 同步模板列表
        new MagazineRequestHandler(activity).load(2015052102, request,
                new GridLoadCallback(this, (TextView) activity.findViewById(R.a.y)));
    }
}
