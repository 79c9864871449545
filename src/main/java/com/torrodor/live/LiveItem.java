package com.torrodor.live;

/**
 * One reaction to a live video: who reacted, and the reaction type the screen shows.
 */
public final class LiveItem {
    public String id;
    public String name;
    public String type;

    public LiveItem(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * The reaction type, the key of the bubble the screen shows.
     */
    public final String getType() {
        return type;
    }
}
