/*
 * Binds a list of scene templates to grid cells; each cell shows an 80x120 dp thumbnail plus a
 * download button with a progress bar. Every getView builds a fresh TemplateDownloadButton for the
 * scene and wires the thumbnail tap to it. When a download finishes, the template is saved through
 * SceneTemplateProvider and a refresh broadcast is sent. Using a template returns it as the
 * "selectedBg" parcelable to the host activity and finishes that activity. The list is held by
 * reference, so the owner refreshes items by changing it and calling notifyDataSetChanged.
 */
package com.galnovio.wonderfie.source.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.storage.SceneTemplateProvider;
import com.galnovio.wonderfie.template.download.DownloadManager;
import com.galnovio.wonderfie.template.download.TemplateDownloadButton;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiesource.R;

import java.util.List;

public final class SceneAdapter extends BaseAdapter {

    private int thumbWidth;
    private int thumbHeight;
    private LayoutInflater inflater;
    /**
     * Held by reference from the caller; getCount and getItem treat null as an empty list.
     */
    private List<TemplateObject> templates;
    private Drawable placeholder;

    //template
    private SceneTemplateProvider templateManager;
    private int templateType;

    private ImageLoaderWrapper imageLoader;
    private Context context;

    /**
     * context must be an Activity, because onUseTemplate casts it to set a result and finish.
     */
    public SceneAdapter(Context context, List<TemplateObject> templateObjectList, int type) {
        try {
            this.context = context;
            this.templates = templateObjectList;
            inflater = LayoutInflater.from(context);
            placeholder = new ColorDrawable(Color.GRAY);
            thumbWidth = CommonUtils.dpToPx(context, 80.0F);
            thumbHeight = CommonUtils.dpToPx(context, 120.0F);
            templateManager = new SceneTemplateProvider();

            templateType = type;

            imageLoader = new ImageLoaderWrapper(placeholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int getCount() {
        return templates != null ? templates.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return templates != null ? templates.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int layoutResource;

        // Inflates the layout and looks up the three views only for new rows; recycled rows reuse
        // the holder stored in their tag.
        if (convertView == null) {
            layoutResource = R.layout.item_scene;
            convertView = inflater.inflate(layoutResource, null);
            holder = new ViewHolder();

            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            // Forces the thumbnail to the sizes computed from dp in the constructor, for example
            // 80 dp becomes 240 px on a display with density 3.
            holder.thumb.getLayoutParams().width = thumbWidth;
            holder.thumb.getLayoutParams().height = thumbHeight;

            holder.downloadButton = (Button) convertView.findViewById(R.id.download_button);

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each item is cast to Scene, so the list must hold only Scene objects.
        final Scene scene = (Scene) templates.get(position);

        // thumb is an Object; toString gives the string value, or the decimal id for type 1
        // scenes.
        imageLoader.display(scene.getThumb().toString(), holder.thumb);

        // A new wrapper is created on every bind, including for recycled rows, and the thumb click
        // listener below captures it.
        final TemplateDownloadButton button = new TemplateDownloadButton(templateManager, holder.downloadButton, holder.progressBar);
        button.bind(scene, new TemplateDownloadButton.DownloadCallback() {
            @Override
            public void onUseTemplate(TemplateObject template) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Scene is Parcelable, so the chosen template travels inside the result intent.
                bundle.putParcelable("selectedBg", template);
                intent.putExtras(bundle);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }

            @Override
            public DownloadManager.DetailHolder getQueue() {
                // The queue gets the declared file size plus the background and front images from
                // getDownloadImages.
                DownloadManager.DetailHolder queue = new DownloadManager.DetailHolder();
                queue.fileSize = scene.getFsize();
                queue.files = scene.getDownloadImages();
                return queue;
            }

            @Override
            public boolean isDownloaded() {
                return false;
            }

            @Override
            public void onDownloadFinished(TemplateObject template) {
                // Saves the template first, then broadcasts, so receivers of the refresh action
                // run after the save call.
                templateManager.save(template);
                //broadcast for refresh
                WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.scene.temp.refresh", null);
            }
        });

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the thumbnail triggers the same click handling as the download button.
                button.handleClick();
            }
        });
        return convertView;
    }

    /**
     * One per row, stored in the row view's tag.
     */
    final class ViewHolder {
        ImageView thumb;
        Button downloadButton;
        ProgressBar progressBar;
    }

}
