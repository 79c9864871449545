// Stand-in: xUtils 2 HttpUtils, synchronous requests (multipart/form-data POST) over HttpURLConnection; xUtils 2 is not served by a registry.
package com.lidroid.xutils;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class HttpUtils {
    /** Method numbers as the callers pass them. */
    private static final int GET = 1;
    private static final int POST = 2;
    private static final int DELETE = 3;

    private static final int TIMEOUT = 15 * 1000;
    private static final String LINE_END = "\r\n";

    /**
     * Sends the request and waits for the answer. A status of 300 or more throws IOException.
     * Parameters go into the body of a POST only: multipart/form-data when a file is among them,
     * otherwise url-encoded.
     */
    public ResponseStream sendSync(int method, String url, RequestParams params) throws IOException {
        String methodName;
        if (method == GET) {
            methodName = "GET";
        } else if (method == POST) {
            methodName = "POST";
        } else if (method == DELETE) {
            methodName = "DELETE";
        } else {
            throw new IllegalArgumentException("unknown method " + method);
        }

        // HttpURLConnection sends the request here, where xUtils 2 goes through Apache HttpClient.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(methodName);
            if (method == POST && params != null && params.size() > 0) {
                if (params.hasFiles()) {
                    writeMultipart(conn, params);
                } else {
                    writeForm(conn, params);
                }
            }

            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The whole body is read into memory before returning, whereas the xUtils
            // ResponseStream keeps the open response stream for the caller to read.
            byte[] body = in == null ? new byte[0] : readAll(in);
            if (status >= 300) {
                // xUtils reports such a status as its own HttpException, which is not an
                // IOException, so callers catching only that type miss this failure.
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            }
            return new ResponseStream(status, body, charsetOf(conn.getContentType()));
        } finally {
            conn.disconnect();
        }
    }

    private static void writeForm(HttpURLConnection conn, RequestParams params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(params.nameAt(i), "UTF-8"));
            form.append('=');
            form.append(URLEncoder.encode(String.valueOf(params.valueAt(i)), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static void writeMultipart(HttpURLConnection conn, RequestParams params) throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        int count = params.size();
        byte[][] heads = new byte[count][];
        long length = 0;
        for (int i = 0; i < count; i++) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(quote(params.nameAt(i))).append('"');
            Object value = params.valueAt(i);
            if (value instanceof File) {
                head.append("; filename=\"").append(quote(((File) value).getName())).append('"').append(LINE_END);
                head.append("Content-Type: application/octet-stream").append(LINE_END);
                head.append("Content-Transfer-Encoding: binary").append(LINE_END);
                length += ((File) value).length();
            } else {
                head.append(LINE_END);
                head.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
                head.append("Content-Transfer-Encoding: 8bit").append(LINE_END);
                length += String.valueOf(value).getBytes("UTF-8").length;
            }
            head.append(LINE_END);
            heads[i] = head.toString().getBytes("UTF-8");
            length += heads[i].length + LINE_END.length();
        }
        byte[] tail = ("--" + boundary + "--" + LINE_END).getBytes("UTF-8");
        length += tail.length;

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < count; i++) {
                out.write(heads[i]);
                Object value = params.valueAt(i);
                if (value instanceof File) {
                    InputStream in = new FileInputStream((File) value);
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    out.write(String.valueOf(value).getBytes("UTF-8"));
                }
                out.write(LINE_END.getBytes("UTF-8"));
            }
            out.write(tail);
        } finally {
            out.close();
        }
    }

    private static String quote(String text) {
        return text.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The charset named in a Content-Type header, UTF-8 when it names none. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).trim().replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }
}
