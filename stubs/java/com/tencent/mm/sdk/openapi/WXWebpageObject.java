// Stand-in: WeChat SDK web page (no registry serves the WeChat SDK).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
