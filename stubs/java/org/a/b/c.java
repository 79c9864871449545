// Stand-in: the RFC 6455 draft under its obfuscated name (served Java-WebSocket's Draft_6455).
package org.a.b;

import org.java_websocket.drafts.Draft_6455;

public class c extends a {
    public c() {
        super(new Draft_6455());
    }
}
