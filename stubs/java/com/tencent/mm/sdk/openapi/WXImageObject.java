// Stand-in: WeChat SDK image (no registry serves the WeChat SDK).
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
}
