package com.galnovio.wonderfie.apn;

import org.json.JSONObject;

/**
 * Told of each push message of the type it is registered for in ApnDelegate. Created by
 * reflection through its no-argument constructor.
 */
public interface IApnTrigger {
    void receiveMessage(JSONObject message);
}
