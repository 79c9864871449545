// Stand-in: Weibo SDK web page card (no registry serves the Weibo SDK).
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
