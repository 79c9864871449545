// Stand-in: Weibo SDK message (no registry serves the Weibo SDK).
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
