/*
 * Shows the logged-in member's stored push messages in a list, asking for login first when needed
 * and loading the list once login succeeds. Showing a non-empty list marks the member's unread
 * Main messages as read and broadcasts a refresh. Tapping a wfAlbum message opens the book message
 * screen and remembers that message, so a later book-message broadcast can mark it read.
 */
package com.galnovio.wonderfie.apn.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.adapter.MessageAdapter;
import com.galnovio.wonderfie.apn.data.ApnMessage;
import com.galnovio.wonderfie.apn.data.MessageStore;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfieapn.R;

import java.util.List;

public class ApnListActivity extends MemberLoginBaseActivity {

    private ListView listView;

    private ApnMessage selectedMessage;

    @Override
    protected final int getLayoutId() {
        return R.b.a;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_apn_center);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_apn_list);
    }

    @Override
    protected final boolean wantsAccountEvents() {
        return true;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.a.c);
        // The empty view stays visible while no adapter is set, which is the case when not logged
        // in or when there are no messages.
        listView.setEmptyView(findViewById(R.a.b));
        if (!MemberSession.getInstance().isLoggedIn()) {
            showLoginDialog();
        } else {
            showMessages();
        }
    }

    @Override
    protected final void onIntentReceived(Context context, Intent intent) {
        // Marks only the in-memory message and redraws the rows; the stored apn_isread is not
        // changed here.
        if ("com.galnovio.wonderfie.action.book.msg".equals(intent.getAction())) {/** 当列表显示时收到消息 **/
            if (selectedMessage != null) {
                selectedMessage.markRead();
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onRegisterActions(IntentFilter intentFilter) {
        addAction("com.galnovio.wonderfie.action.book.msg", intentFilter);
    }

    @Override
    public final void onLoggedIn() {
        showMessages();
    }

    private void showMessages() {
        MessageStore store = new MessageStore();
        final List<ApnMessage> messages = store.loadMessages();
        // Only a non-empty result installs the adapter and click handler and marks Main messages
        // read; a null or empty one leaves any earlier adapter and listener in place.
        if (messages != null && messages.size() != 0) {
            MessageAdapter adapter = new MessageAdapter(this, messages);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only wfAlbum rows react to taps; the remembered selection is what the
                    // book-message broadcast later marks read.
                    ApnMessage message = messages.get(position);
                    if (message.getType().equals("wfAlbum")) {
                        selectedMessage = message;
                        startWithOptionsName(null, "com.galnovio.wonderfie.book.gui.BookMsgListActivity");
                    }
                }
            });

            // 标记成已读
            MessageStore.markMainRead();
            WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.apn.notifymsg.refresh", (Bundle) null);
        }
    }
}
