/*
 * Shows book comments as message rows: the body text with emoji drawn as images, a relative
 * timestamp, and the author's name and photo. Rows reuse holders stored in the view tag, and
 * setLayoutId can swap the row layout.
 */
package com.galnovio.wonderfie.book.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.BookComment;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.Date;
import java.util.List;

/**
 * 消息列表Adapter
 */
public final class MsgAdapter extends BaseAdapter {

    private List<BookComment> items;
    private int layoutId;

    public MsgAdapter(List<BookComment> items) {
        this.layoutId = R.d.n;
        this.items = items;
    }

    @Override
    public final int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    /**
     * Only rows inflated after this call use the new layout; recycled views keep theirs. The
     * holder lookups expect the same view ids in either layout.
     */
    public final void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	MsgViewHolder holder = null;
        if (convertView == null) {
            holder = new MsgViewHolder();
            LayoutInflater inflater = LayoutInflater.from(WFApp.getInstance());
            convertView = inflater.inflate(layoutId, null);

            holder.photo = (UserPhotoView) convertView.findViewById(R.c.at);
            holder.content = (TextView) convertView.findViewById(R.c.bI);
            holder.name = (TextView) convertView.findViewById(R.c.bT);
            holder.date = (TextView) convertView.findViewById(R.c.bL);

            convertView.setTag(holder);
        } else {
            holder = (MsgViewHolder) convertView.getTag();
        }

        BookComment comment = items.get(position);
        holder.content.setText(comment.getContent());
        // 将文字中的表情替换为图片，表情大小为字号的1.2倍
        TextView content = holder.content;
        // getTextSize is in pixels, so a 30 px font gives emoji of (int)(30 × 1.2) = 36 px. The
        // plain text size is passed as the last argument.
        double textSize = content.getTextSize();
        int emojiSize = (int) (textSize * 1.2);
        CharSequence text = content.getText();
        // The raw text is set first and read back, so empty content skips emoji building and stays
        // as set.
        if (!TextUtils.isEmpty(text)) {
            content.setText(EmojiUtils.buildEmojiText(content.getContext(), text, emojiSize, (int) content.getTextSize()));
        }
        // createTime is treated as milliseconds since the epoch by the Date constructor.
        String date = WFApp.formatRelativeTime(new Date(comment.getCreateTime()));
        holder.date.setText(date);

        // With no user the name is blanked, so a recycled row does not keep the previous author.
        // The photo view still receives the null user.
        User user = comment.getUser();
        if (user != null) {
            holder.name.setText(user.getUserName());
        } else {
            holder.name.setText("");
        }

        holder.photo.setUser(user);
        return convertView;
    }
    
    final class MsgViewHolder {
    	
    	UserPhotoView photo;
        TextView content;
        TextView name;
        TextView date;
        
    }
}
