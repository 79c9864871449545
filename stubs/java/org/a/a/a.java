// Stand-in: the WebSocket client under its obfuscated name; hands on to the served Java-WebSocket
// client (org.java-websocket:Java-WebSocket). Callbacks: a() = opened, a(String) = text message,
// b() = closed, c() = error. Calls: c(String) = send, j() = connect, k() = close, l() = is open,
// m() = is connecting.
package org.a.a;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

public abstract class a {
    private final WebSocketClient client;
    private volatile boolean connectStarted;

    public a(URI serverUri, org.a.b.a draft) {
        client = new WebSocketClient(serverUri, draft.draft()) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                a.this.a();
            }

            @Override
            public void onMessage(String message) {
                a.this.a(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                a.this.b();
            }

            @Override
            public void onError(Exception ex) {
                a.this.c();
            }
        };
    }

    public abstract void a();

    public abstract void a(String message);

    public abstract void b();

    public abstract void c();

    public void c(String text) {
        client.send(text);
    }

    public void j() {
        connectStarted = true;
        client.connect();
    }

    public void k() {
        client.close();
    }

    public boolean l() {
        return client.isOpen();
    }

    public boolean m() {
        return connectStarted && client.getReadyState() == ReadyState.NOT_YET_CONNECTED;
    }
}
