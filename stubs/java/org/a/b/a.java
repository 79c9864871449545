// Stand-in: the WebSocket client's draft (protocol version) under its obfuscated name; hands on to
// the served Java-WebSocket (org.java-websocket:Java-WebSocket) draft it wraps.
package org.a.b;

import org.java_websocket.drafts.Draft;

public abstract class a {
    private final Draft draft;

    protected a(Draft draft) {
        this.draft = draft;
    }

    /** The served library's draft. */
    public final Draft draft() {
        return draft;
    }
}
