/*
 * Lays out a bookshelf grid three columns wide, with each cover sized from the screen width in a
 * 640 by 960 ratio. Each cell shows the cover from the book's share image URL, a like counter and
 * a comment counter capped at 99+, and the owner's photo. Three hide switches turn off the photo
 * or either counter. Rows reuse holders stored in the view tag.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiebook.R;

import java.util.List;

/**
 * 书架Adapter
 */
public final class ShelfAdapter extends BaseAdapter {

    private List<Book> books;
    private Context context;
    private ImageLoaderWrapper imageLoader;
    private int columnWidth;
    private int columnHeight;
    private Drawable placeholder;

    private boolean showUserPhoto = true;
    private boolean showFirstCounter = true;
    private boolean showSecondCounter = true;

    /**
     * context must be an Activity because it is cast for the screen-width lookup. Any other
     * Context throws ClassCastException here.
     */
    public ShelfAdapter(Context context, List<Book> books) {
        AppLog.info(getClass(), "context:" + context);
        this.context = context;
        int padding = CommonUtils.dpToPx(context, 15.0f);
        // Subtracts six 15 dp paddings and three 1 dp gaps, then splits the rest three ways. At
        // 1080 px wide, with dpToPx giving 45 px and 3 px, 1080 − 270 − 9 = 801. Each column is
        // then 267 px wide and (int)(267 × 960 / 640.0) = 400 px high.
        columnWidth = DeviceInfo.getActivityScreenWidth((Activity) context) - 6 * padding - 3 * CommonUtils.dpToPx(context, 1.0f);
        columnWidth = columnWidth / 3;
        columnHeight = (int) (columnWidth * 960 / 640.0f);
        // One light-gray drawable is the loader's placeholder and also the cover for books without
        // an image URL.
        placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.books = books;
        imageLoader = new ImageLoaderWrapper(placeholder);
    }

    /**
     * Read when a row is inflated, so it must be called before the list builds rows. Rows that
     * already exist keep their photo visible.
     */
    public final void hideUserPhoto() {
        this.showUserPhoto = false;
    }

    /**
     * Takes effect for the top badge and the like counter at each row's next getView.
     */
    public final void hideFirstCounter() {
        this.showFirstCounter = false;
    }

    /**
     * Takes effect for the bottom badge and the comment counter at each row's next getView.
     */
    public final void hideSecondCounter() {
        this.showSecondCounter = false;
    }

    @Override
    public final int getCount() {
        if (books != null) {
            return books.size();
        }

        return 0;
    }

    @Override
    public final Object getItem(int position) {
        if (books != null) {
            return books.get(position);
        }

        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	ShelfViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.d.r, null);

            holder = new ShelfViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.c.W);
            // The cover's size is set once, at inflate time. Recycled rows keep the computed width
            // and height.
            android.view.ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
            params.width = columnWidth;
            params.height = columnHeight;
            holder.topBadge = (ImageView) convertView.findViewById(R.c.ac);
            holder.bottomBadge = (ImageView) convertView.findViewById(R.c.V);
            holder.userPhoto = (UserPhotoView) convertView.findViewById(R.c.as);
            if (!showUserPhoto)
                holder.userPhoto.setVisibility(View.GONE);
            holder.topCounter = (TextView) convertView.findViewById(R.c.bR);
            holder.bottomCounter = (TextView) convertView.findViewById(R.c.bJ);

            convertView.setTag(holder);
        } else {
            holder = (ShelfViewHolder) convertView.getTag();
        }

        Book book = books.get(position);
        BookCounter counter = book.getCounter();
        if (counter != null) {
            // Counts above 99 show as "99+": 150 comments show "99+", while 99 shows "99". The
            // bottom counter holds comments and the top counter holds likes.
            String num = counter.getCommentCount() > 99 ? "99+" : "" + counter.getCommentCount();
            holder.bottomCounter.setText(num);

            num = counter.getLikeCount() > 99 ? "99+" : "" + counter.getLikeCount();
            holder.topCounter.setText(num);
        } else {
            // Books without counter data show 0 in both counters, which also clears numbers left
            // from a recycled row.
            holder.bottomCounter.setText("0");
            holder.topCounter.setText("0");
        }
        String imageUrl = book.getShareImageUrl();
        // A missing URL or loader sets the placeholder directly, so a recycled row never keeps the
        // previous book's cover.
        if (imageLoader != null && !TextUtils.isEmpty(imageUrl)) {
        	imageLoader.display(imageUrl, holder.cover);
        } else {
            holder.cover.setImageDrawable(placeholder);
        }

        // When photos are hidden the view was removed at inflate time, so setting the owner is
        // skipped.
        if (showUserPhoto)
            holder.userPhoto.setUser(book.getOwner());
        if (showFirstCounter) {
            holder.topBadge.setVisibility(View.VISIBLE);
            holder.topCounter.setVisibility(View.VISIBLE);
        } else {
            holder.topBadge.setVisibility(View.GONE);
            holder.topCounter.setVisibility(View.GONE);
        }
        if (showSecondCounter) {
            holder.bottomBadge.setVisibility(View.VISIBLE);
            holder.bottomCounter.setVisibility(View.VISIBLE);
        } else {
            holder.bottomBadge.setVisibility(View.GONE);
            holder.bottomCounter.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    final class ShelfViewHolder {
    	
    	ImageView cover;
        ImageView topBadge;
        ImageView bottomBadge;
        TextView topCounter;
        TextView bottomCounter;
        UserPhotoView userPhoto;
        
    }
}
