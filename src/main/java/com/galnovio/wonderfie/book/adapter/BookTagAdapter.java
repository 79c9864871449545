/*
 * Lists book tags as "name(count)" rows in one of two modes: a pick mode that marks one selected
 * row, or an edit mode that adds edit and delete icons. The selection is only a position set from
 * outside through setSelectedPosition, and the adapter never changes it. Edit clicks call editTag
 * on the hosting activity directly, while delete clicks go to the MessageHandler from setListener,
 * carrying the tag and its position.
 */
package com.galnovio.wonderfie.book.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

import java.util.List;

public final class BookTagAdapter extends BaseAdapter {
    private List<BookMeta> tags;

    /**
     * Must be a BookTagActivity, since edit clicks cast it to call editTag.
     */
    private Context context;
    private LayoutInflater inflater;

    private MessageHandler listener;

    private int mode = 0;  // 0:default; 1:edit
    /**
     * Position that shows the selected mark in mode 0; -1 marks none.
     */
    private int selectedPosition = -1;

    public BookTagAdapter(Context context, List<BookMeta> tags) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tags = tags;
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        if (tags != null) {
            return tags.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (tags != null) {
            return tags.get(i);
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
            view = inflater.inflate(R.layout.book_tag_item, null);

            holder = new BookTagAdapter.ViewHolder();
            holder.tagName = (TextView) view.findViewById(R.id.tv_name);
            holder.selectedMark = (ImageView) view.findViewById(R.id.iv_selected);
            holder.editIcon = (MyImageView) view.findViewById(R.id.iv_edit);
            holder.deleteIcon = (MyImageView) view.findViewById(R.id.iv_mark);

            view.setTag(holder);
        } else {
            holder = (BookTagAdapter.ViewHolder) view.getTag();
        }

        // The selected mark appears only in mode 0, so switching to edit mode hides it without
        // changing selectedPosition.
        if (mode == 0 && selectedPosition == i) {
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            holder.selectedMark.setVisibility(View.GONE);
        }

        final BookMeta meta = tags.get(i);

        final int position = i;
        // Only tags with a positive sequence number get the edit and delete icons; tags with
        // sequence 0 or below get neither.
        if (mode == 1 && meta.getTagSeq() > 0) {
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.VISIBLE);

            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BookTagActivity) context).editTag(meta);
                }
            });

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                // The position is captured per bind and the tag is read from the list again at
                // click time. The message carries the tag in obj and its index in arg1.
                @Override
                public void onClick(View view) {
                    BookMeta tag = tags.get(position);
                    if (tag != null && listener != null) {
                        Message msg = new Message();
                        msg.obj = tag;
                        msg.arg1 = position;
                        listener.handle(msg);
                    }
                }
            });
        } else {
            holder.editIcon.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
        }

        // For example, a tag named Fiction holding 3 books shows "Fiction(3)".
        holder.tagName.setText(meta.getTagName() + "(" + meta.getBookCount() + ")");
        // Tags with a negative sequence turn grey in edit mode, matching their missing edit icons,
        // and are black otherwise.
        if (meta.getTagSeq() < 0) {
            if (this.mode == 1) {
                holder.tagName.setTextColor(Color.GRAY);
            } else {
                holder.tagName.setTextColor(Color.BLACK);
            }
        } else {
            holder.tagName.setTextColor(Color.BLACK);
        }

        return view;
    }

    final class ViewHolder {
        TextView tagName;
        ImageView selectedMark;
        MyImageView editIcon;
        MyImageView deleteIcon;
    }
}
