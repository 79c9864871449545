package com.galnovio.wonderfie.util;

import android.os.Message;

/**
 * Receives one result or event as a Message; what, arg1, arg2 and obj are set by the sender.
 */
public interface MessageHandler {
    void handle(Message message);
}
