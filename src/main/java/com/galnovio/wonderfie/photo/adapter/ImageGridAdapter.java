/*
 * Drives a date-sectioned grid of photos and videos. Each cell shows a square thumbnail, a video
 * icon and duration for videos, and a checkbox in multi-select mode; each header shows a section's
 * date, weekday and item count. Cell size comes from the screen width and column count in
 * setColumns. A long press switches selectionMode from 0 to 1 and starts selectedPaths with that
 * item, and later clicks toggle paths in and out of that list. Every click reports the path, plus
 * a bitmap when a loader is set, to the listener.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader.DateSection;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ImageGridAdapter extends BaseAdapter implements
        com.tonicartos.widget.stickygridheaders.a {
    /**
     * Child views of one grid cell, stored in the cell's tag for reuse.
     */
    final class ItemHolder {
        ImageView thumbnail; // 缩略图

        ImageView videoIcon; // 视频图标

        TextView durationText; // 视频时长

        CheckBox checkBox;
    }

    /**
     * Child views of one section header, stored in the header's tag for reuse.
     */
    final class HeaderHolder {
        TextView dateText;

        TextView dayText;

        TextView countText;
    }

    private LayoutInflater inflater;

    private List<DateSection> sections;

    private List<ImageItem> images;

    /**
     * Stays null until the first long press or selectAll; items are matched by path, so two items
     * with the same path are selected together.
     */
    private List<String> selectedPaths;

    /**
     * Caches whether the duration text fits a cell; setColumns clears it because a new cell size
     * can change the answer.
     */
    private boolean durationMeasured = false;

    private boolean showDuration = false;

    protected Activity activity;

    private OnImageActionListener callback;

    private ImageLoader imageLoader;

    /**
     * 0 is normal mode and 1 is multi-select mode; the checkbox is shown only in mode 1.
     */
    private int selectionMode = 0; // 默认为普通模式，1为多选模式

    private int columnCount = 4; // 默认为4列

    private int itemSize;

    /**
     * The current year as a string, taken once at construction and compared with each section's
     * year to decide whether headers print the year.
     */
    private String year;


    /**
     * onImageClick receives the tapped path and a bitmap that is null when no loader is set;
     * onSelectionChanged fires when a long press enters multi-select mode.
     */
    public interface OnImageActionListener {
        void onImageClick(Bitmap bm, String path);

        void onSelectionChanged();
    }

    public ImageGridAdapter(Activity activity, List<DateSection> sections,
            List<ImageItem> images, int columnCount, ImageLoader imageLoader) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.sections = sections;
        this.images = images;
        this.imageLoader = imageLoader;
        Calendar calender = Calendar.getInstance();
        int yearInt = calender.get(Calendar.YEAR);
        year = String.valueOf(yearInt);
        AppLog.info(getClass(), "year:" + year);


        setColumns(columnCount);
    }

    /**
     * Subtracts 1dp on each side of every column from the screen width and splits the rest evenly.
     * At 1080px wide with 1dp = 3px and 4 columns, margin is 3*4*2 = 24 and itemSize is
     * (1080-24)/4 = 264; integer division drops any remainder pixels.
     */
    public void setColumns(int count) {
        this.columnCount = count;
        int screenWidth = DeviceInfo.getActivityScreenWidth(activity);
        int margin = CommonUtils.dpToPx(activity, 1) * columnCount * 2;
        itemSize = (screenWidth - margin) / columnCount;
        durationMeasured = false;
    }

    public void setCallback(final OnImageActionListener callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        int count = 0;

        if (sections != null) {
            count = sections.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.d.f, parent, false);

            holder = new ItemHolder();

            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.c.j);
            holder.videoIcon = (ImageView) convertView
                    .findViewById(R.c.q);
            holder.durationText = (TextView) convertView
                    .findViewById(R.c.R);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.c.g);
            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Width and height are written on every bind so a recycled cell picks up a changed
        // itemSize.
        ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
        layoutParams.width = itemSize;
        layoutParams.height = itemSize;

        final ImageItem item = images.get(position);
        final CheckBox checkBox = holder.checkBox;
        final ImageView thumbnail = holder.thumbnail;
        final String path = item.getPath();

        // The checkbox state is recomputed from selectedPaths on every bind, since a recycled cell
        // may have shown another item.
        if (selectionMode == 1) {
            checkBox.setVisibility(View.VISIBLE);
            if (selectedPaths.contains(path)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // Listeners are reattached on each bind so the captured item, path and checkbox belong to
        // the current position.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode == 1) {
                    // In multi-select mode the checkbox drives the list: checked adds the path,
                    // unchecked removes it.
                    checkBox.toggle();
                    if (checkBox.isChecked()) {
                        selectedPaths.add(path);
                    } else {
                        selectedPaths.remove(path);
                    }
                }
                if (callback != null) {
                    Bitmap bitmap = imageLoader != null ? imageLoader.loadBitmap(item) : null;
                    callback.onImageClick(bitmap, path);
                    AppLog.error(getClass(), "path:" + path);
                }
            }
        });
        thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press only acts in normal mode; in multi-select mode it returns false and
                // leaves the event unconsumed.
                if (selectionMode != 0) {
                    return false;
                }
                // Starts a fresh selection holding just this item, and notifyDataSetChanged
                // rebinds all cells so their checkboxes appear.
                selectionMode = 1;
                if (selectedPaths == null) {
                    selectedPaths = new ArrayList<String>();
                } else {
                    selectedPaths.clear();
                }
                selectedPaths.add(path);
                notifyDataSetChanged();

                if (callback != null) {
                    callback.onSelectionChanged();
                }

                return true;
            }
        });
        // 如果为视频，则给出时长和图标
        if (item.isVideo()) {
            holder.videoIcon.setVisibility(View.VISIBLE);

            // Measures "00:00" plus 25dp only once. If that is wider than itemSize, the duration
            // stays hidden for every video until setColumns resets the flag.
            if (!durationMeasured) {
                float width = holder.durationText.getPaint()
                        .measureText("00:00");
                width = CommonUtils.dpToPx(activity, 25) + width;
                if (width > itemSize) {
                    showDuration = false;
                } else {
                    showDuration = true;
                }
                durationMeasured = true;
            }

            if (showDuration) {
                holder.durationText.setVisibility(View.VISIBLE);
                // Duration is in milliseconds, so 125000 gives minute 2 and second 5, shown as
                // "2:05". Minutes are not padded or capped, so 3725000 shows "62:05".
                int minute = (int) (item.getDuration() / (60 * 1000));
                int second = (int) (item.getDuration() % (60 * 1000) / 1000);
                holder.durationText.setText(minute + ":"
                        + String.format("%02d", second));
            } else {
                holder.durationText.setVisibility(View.GONE);

            }
        } else {
            holder.videoIcon.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);

        }

        if (imageLoader != null) {
            imageLoader.display(thumbnail,item);
        }

        return convertView;
    }

    /**
     * Returns the live list, which is null before any selection has started.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public int getSelectedCount() {
        int count = 0;
        if (selectedPaths != null) {
            count = selectedPaths.size();
        }
        return count;
    }

    /**
     * Leaves selectedPaths as they are; the next long press clears them.
     */
    public void exitSelectionMode() {
        selectionMode = 0;
        notifyDataSetChanged();
    }

    /**
     * Fills selectedPaths with every image path in list order and redraws, without changing
     * selectionMode.
     */
    public void selectAll() {
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        } else {
            selectedPaths.clear();
        }

        int count = images.size();
        for (int i = 0; i < count; i++) {
            ImageItem item = images.get(i);
            selectedPaths.add(item.getPath());
        }
        notifyDataSetChanged();
    }

    /**
     * Does not redraw, so checkboxes already on screen stay as they are until the next
     * notifyDataSetChanged.
     */
    public void clearSelection() {
        if (selectedPaths != null) {
            selectedPaths.clear();
        }
    }

    @Override
    public int b(int position) {
        int count = 0;
        if (sections != null) {
            DateSection section = sections.get(position);
            count = section.getCount();
        }
        return count;
    }

    @Override
    public int f() {
        int count = 0;
        if (sections != null) {
            count = sections.size();
        }
        return count;
    }

    @Override
    public View a(int position, View convertView) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.d.g,
                    null);

            holder = new HeaderHolder();
            holder.dateText = (TextView) convertView
                    .findViewById(R.c.N);
            holder.dayText = (TextView) convertView
                    .findViewById(R.c.S);
            holder.countText = (TextView) convertView
                    .findViewById(R.c.M);

            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        DateSection section = sections.get(position);
        // A section from the current year shows month and day only; a section from any other year
        // also shows the year.
        if (year.equals(section.getYear())) {
            holder.dateText.setText(activity.getString(R.string.wf_myphoto_date_month_day,section.getMonth(), section.getDay()));
        }else{
            holder.dateText.setText(activity.getString(R.string.wf_myphoto_date_year_month_day,section.getYear(),section.getMonth(), section.getDay()));
        }



        holder.dayText.setText(section.getWeekday());

        // Fills the app-level count string resource with the section's item count.
        String countText = String.format(
                WFApp.getInstance().getString(
                        R.string.wf_myphoto_photo_group_count),
                section.getCount());
        holder.countText.setText(countText);

        return convertView;
    }
}
