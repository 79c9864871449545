/*
 * Runs two self-scheduling loops while live mode is on. Message 101 asks liveStreamer for chat and
 * reactions; LiveChatCallback then schedules the next 101. Message 102 takes the first entry of
 * liveEntries, emits its type on the comment bar, and reposts itself every 1.5 s.
 */
package com.torrodor.integration;

import android.os.Handler;
import android.os.Message;

import com.torrodor.live.LiveItem;

final class LiveHandler extends Handler {
    final Main main;

    // 101 fetches new comments, 102 shows the next queued comment
    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);

        // Messages are dropped unless liveActive and connecting are both set. A dropped 101 or 102
        // ends that loop, because only handled messages schedule the next one.
        if (main.liveActive && main.connecting) {
            switch (message.what) {
                case 101: {
                    if (main.liveStreamer != null && main.commentAdapter != null) {
                        // Only LiveChatCallback schedules the next 101. If liveStreamer or
                        // commentAdapter is null here, the chat loop stops.
                        main.liveStreamer.fetchChat(new LiveChatCallback(this));
                    }
                    if (main.liveStreamer != null) {
                        // liveEntries is passed here and is also the list the 102 branch drains.
                        main.liveStreamer.fetchReactions(main.liveEntries);
                    }

                    break;
                }
                case 102: {
                    // The size check, read and removal run under the list's lock, so they act as
                    // one step for any other code that also synchronizes on liveEntries.
                    synchronized (main.liveEntries) {
                        if (main.liveEntries.size() != 0) {
                            String shown = ((LiveItem) main.liveEntries.get(0)).getType();
                            // An entry with a null type is still removed; it is just not emitted.
                            if (shown != null) {
                                main.commentBarController.emit(shown);
                            }

                            main.liveEntries.remove(0);
                        }
                    }

                    // 102 reposts itself even when the list is empty, so it keeps checking every
                    // 1.5 s.
                    main.liveHandler.sendEmptyMessageDelayed(102, 1500L);
                    break;
                }
                default:
                    break;
            }
        }
    }

    LiveHandler(Main main) {
        this.main = main;
    }
}
