/*
 * Receives chat results for LiveHandler's message-101 loop. New comments go into commentAdapter
 * and the next 101 is scheduled after 5 s. An empty result only schedules the next 101 after 15 s.
 */
package com.torrodor.integration;

import com.torrodor.live.FbComment;
import com.torrodor.live.LiveAction;

import java.util.List;

final class LiveChatCallback implements LiveAction.ChatCallback {
    final LiveHandler handler;

    @Override
    public final void onMessages(List<FbComment> list) {
        handler.main.commentAdapter.setItems(list);
        handler.main.liveHandler.sendEmptyMessageDelayed(101, 5000L);
    }

    @Override
    public final void onEmpty() {
        handler.main.liveHandler.sendEmptyMessageDelayed(101, 15000L);
    }

    LiveChatCallback(LiveHandler handler) {
        this.handler = handler;
    }
}
