/*
 * Shows a feed of book activity, one row per BookItem: the acting user's photo and name, a
 * relative time, the book's title and cover, and either a comment with its text or a like. Cover
 * and user-photo loads report back through refreshListener. That listener redraws the whole list
 * at most once per second, so a burst of finished loads causes few full refreshes.
 */
package com.galnovio.wonderfie.book.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.BookItem;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

public final class MessageAdapter extends BaseAdapter {
    private List<BookItem> messages;

    private ImageLoaderWrapper imageLoader;
    private Drawable defaultCover;

    /**
     * Time in milliseconds of the last throttled refresh; 0 means none has happened yet.
     */
    long lastRefreshTime = 0;
    private MessageHandler refreshListener = new MessageHandler() {
        @Override
        public void handle(Message msg) {
            // A callback is dropped, not deferred, when the last refresh was under a second ago.
            // If a refresh ran at time T, a load finishing at T+500 ms redraws nothing, and the
            // next redraw waits for a callback after T+1000 ms.
            if (lastRefreshTime == 0 || System.currentTimeMillis() - lastRefreshTime > 1000) {
                MessageAdapter.this.notifyDataSetChanged();
                lastRefreshTime = System.currentTimeMillis();
            }
        }
    };

    public MessageAdapter(List<BookItem> messages) {
        this.messages = messages;

        // The same light grey drawable serves as the loader's placeholder and as the cover for
        // messages without a book.
        this.defaultCover = new ColorDrawable(Color.parseColor("#e7e7e7"));
        this.imageLoader = new ImageLoaderWrapper(BookDao.getDefaultBookDir(), defaultCover, (byte) 0);
    }

    @Override
    public int getCount() {
        if (messages != null) {
            return messages.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (messages != null) {
            return messages.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(WFApp.getInstance()).inflate(R.layout.book_message_item, null);

            holder.userPhoto = (UserPhotoView) view.findViewById(R.id.user_photo);
            holder.userName = (TextView) view.findViewById(R.id.tv_name);
            holder.time = (TextView) view.findViewById(R.id.tv_time);
            holder.actionLabel = (TextView) view.findViewById(R.id.tv_action);
            holder.bookName = (TextView) view.findViewById(R.id.tv_book_name);
            holder.content = (TextView) view.findViewById(R.id.tv_content);
            holder.bookCover = (ImageView) view.findViewById(R.id.iv_book_cover);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BookItem msg = messages.get(i);

        MyBook book = msg.getBook();
        if (book != null) {
            // Passing the refresh callback lets a finished cover load redraw the list.
            this.imageLoader.displayWithCallbacks(book.getFrontPic(), holder.bookCover, refreshListener, null);
        } else {
            holder.bookCover.setImageDrawable(this.defaultCover);
        }

        // getLastUpdated is read as a millisecond timestamp and shown relative to now.
        holder.time.setText(WFApp.formatRelativeTime(new Date(msg.getLastUpdated())));
        holder.bookName.setText(book != null ? book.getTitle() : "");

        // A title of "C" marks a comment, whose text comes from getCacheKey. Any other title is
        // shown as a like with empty content.
        if ("C".equals(msg.getTitle())) {
            holder.actionLabel.setText(R.string.wf_book_msg_comment);
            holder.content.setText(msg.getCacheKey());
        } else {
            holder.actionLabel.setText(R.string.wf_book_msg_like);
            holder.content.setText("");
        }

        // The owner is used without a null check, so every message must carry an owner.
        User user = msg.getOwner();
        holder.userName.setText(user.getUserName());

        // The photo view gets the same throttled refresh callback as the cover.
        holder.userPhoto.setUser(user, refreshListener);

        return view;

    }

    /**
     * Holds a message row's child views for reuse.
     */
    final class ViewHolder {
        UserPhotoView userPhoto;
        TextView userName;
        TextView time;
        TextView actionLabel;
        TextView bookName;
        TextView content;
        ImageView bookCover;
    }
}
