// Stand-in: WeChat SDK login request (no registry serves the WeChat SDK).
package com.tencent.mm.sdk.openapi;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
