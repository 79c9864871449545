/*
 * Turns a list of stored push messages into list rows, reusing recycled row views through a
 * ViewHolder kept in each view's tag. Rows for messages of type Main show the system-notification
 * icon and title, the relative time and the alert rendered as HTML. All other rows show the
 * book-message icon and title, no time and the plain alert text.
 */
package com.galnovio.wonderfie.apn.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.data.ApnMessage;
import com.galnovio.wonderfieapn.R;

import java.util.Date;
import java.util.List;

public final class MessageAdapter extends BaseAdapter {
    final class ViewHolder {
        ImageView icon;
        View unreadDot;
        TextView title, content, time;
    }

    private LayoutInflater inflater;
    private List<ApnMessage> messages;

    public MessageAdapter(Activity activity, List<ApnMessage> messages) {
        inflater = LayoutInflater.from(activity);
        this.messages = messages;
    }

    @Override
    public final int getCount() {
        // A null list gives zero rows rather than failing.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its child views; a recycled one brings its
        // ViewHolder back from the tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(R.b.b, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.a.a);
            holder.title = (TextView) convertView.findViewById(R.a.f);
            holder.time = (TextView) convertView.findViewById(R.a.e);
            holder.content = (TextView) convertView.findViewById(R.a.d);
            holder.unreadDot = convertView.findViewById(R.a.g);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every view in the holder is set in both branches below, because a recycled row still
        // carries the previous message's dot, icon, title, time and text.
        ApnMessage message = messages.get(position);
        if (message.isRead()) {
            holder.unreadDot.setVisibility(View.GONE);
        } else {
            holder.unreadDot.setVisibility(View.VISIBLE);
        }
        if (message.getType().equals("Main")) {
            holder.icon.setImageResource(R.drawable.apn_ic_notify_system);
            holder.title.setText(R.string.wf_apn_sys_notification);
            holder.time.setText(WFApp.formatRelativeTime(new Date(message.getTime())));
            holder.content.setText(Html.fromHtml(message.getAlert()));
        } else {
            holder.icon.setImageResource(R.drawable.apn_ic_notify_bookmsg);
            holder.title.setText(R.string.wf_book_newmsg);
            // Cleared explicitly so a recycled row that last showed a Main message does not keep
            // that message's time.
            holder.time.setText("");
            holder.content.setText(message.getAlert());
        }
        return convertView;
    }

}
