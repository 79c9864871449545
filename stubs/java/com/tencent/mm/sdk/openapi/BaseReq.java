// Stand-in: WeChat SDK request (no registry serves the WeChat SDK).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
