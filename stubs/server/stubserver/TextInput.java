// Stand-in for the app's server: text input from a PC (Fun=album op=textInput). The answer names the page
// the PC opens (TextUrl), the WebSocket the phone joins (TextWebSocket: its own loopback port, served by
// Java-WebSocket, started on the first call) and what a scanned code must hold (UrlFilter). The PC's page
// shows a QR code of TextUrl?code=<n>: /admin/textinput op=open stands for opening it (answers the code's
// text, Code); the phone sends {op:login, Code, Text(Base64)} and gets {stat:1, sid}; op=send (Code, Text)
// stands for the PC typing: {stat:2, Text(Base64)} goes to the phone logged in with that code; op=read
// (Code) answers the text the phone sent.
package stubserver;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class TextInput {
    private final Map<String, String> texts = new ConcurrentHashMap<>();   // code -> text the phone sent
    private final Map<String, WebSocket> phones = new ConcurrentHashMap<>(); // code -> the phone's socket
    private WebSocketServer socket;
    private int codes;
    String base = "";

    synchronized String answer() {
        if (socket == null) {
            CountDownLatch started = new CountDownLatch(1);
            socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
                @Override public void onStart() { started.countDown(); }
                @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
                @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                    phones.values().remove(conn);
                }
                @Override public void onError(WebSocket conn, Exception ex) { started.countDown(); }
                @Override public void onMessage(WebSocket conn, String message) { login(conn, message); }
            };
            socket.start();
            try {
                started.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return Json.ret(1).put("TextUrl", base + "text").put("TextWebSocket", "127.0.0.1:" + socket.getPort() + "/")
                .put("UrlFilter", base + "text?code=").toString();
    }

    private void login(WebSocket conn, String message) {
        Map<String, String> m = Json.parseFlat(message);
        String code = m.getOrDefault("Code", "");
        if (!"login".equals(m.get("op")) || !texts.containsKey(code)) return;
        texts.put(code, new String(Base64.getMimeDecoder().decode(m.getOrDefault("Text", "")), StandardCharsets.UTF_8));
        phones.put(code, conn);
        conn.send(Json.obj().put("stat", 1).put("sid", code).toString());
    }

    String admin(Map<String, String> p) {
        String code = p.getOrDefault("Code", ""), op = p.getOrDefault("op", "");
        if (op.equals("open")) {
            synchronized (this) {
                code = base + "text?code=" + (++codes);
            }
            texts.put(code, "");
            return Json.ret(1).put("Code", code).toString();
        }
        if (op.equals("read")) return Json.ret(texts.containsKey(code) ? 1 : 0).put("Text", texts.getOrDefault(code, "")).toString();
        WebSocket phone = phones.get(code);
        if (!op.equals("send") || phone == null) return Json.ret(0).put("Msg", "no phone on this code").toString();
        texts.put(code, p.getOrDefault("Text", ""));
        phone.send(Json.obj().put("stat", 2).put("Text", Base64.getEncoder().encodeToString(
                p.getOrDefault("Text", "").getBytes(StandardCharsets.UTF_8))).toString());
        return Json.ret(1).toString();
    }

    synchronized void stop() throws InterruptedException {
        if (socket != null) socket.stop();
    }
}
