// Stand-in: xUtils 2 response of HttpUtils.sendSync (status code and body); xUtils 2 is not served by a registry.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;

public class ResponseStream {
    private final int statusCode;
    private final byte[] body;
    private final String charset;

    public ResponseStream(int statusCode, byte[] body, String charset) {
        this.statusCode = statusCode;
        this.body = body;
        this.charset = charset;
    }

    /** HTTP status code. */
    public final int a() {
        return statusCode;
    }

    /** Body as text, in the charset the server named (UTF-8 when none). */
    public final String b() throws UnsupportedEncodingException {
        return new String(body, charset);
    }
}
